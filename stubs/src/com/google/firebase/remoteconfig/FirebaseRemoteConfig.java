// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig of Firebase Remote Config (not
// served here). There is no Firebase server: fetch reads a local JSON object file, named by system
// property singbus.remoteconfig.file, else remote_config.json in the app's files folder. Its keys,
// once activated, override the defaults; with no file, fetch succeeds with no values. Tasks are
// the real ones of play-services-tasks.
package com.google.firebase.remoteconfig;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Replaces the defaults; values are kept as strings, and null values are left out.
     */
    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            if (entry.getValue() != null) {
                this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return Tasks.forResult(null);
    }

    /**
     * Reads the file at once; a file that is there but is not a JSON object makes the task fail.
     */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        try {
            Map<String, String> values = new HashMap<>();
            File file = getFile();
            if (file != null && file.isFile()) {
                byte[] data = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(data);
                }
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, String.valueOf(json.get(key)));
                }
            }
            synchronized (this) {
                fetched = values;
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Makes the last fetched values the active ones, in place of those before.
     *
     * @return a task with true when there were fetched values to activate
     */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active = fetched;
        fetched = null;
        return Tasks.forResult(true);
    }

    /**
     * The active value, else the default, else "".
     */
    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value != null ? value : "";
    }

    private static File getFile() {
        String name = System.getProperty("singbus.remoteconfig.file");
        if (name != null) {
            return new File(name);
        }
        try {
            // getInstance takes no Context, so the application comes from the framework.
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app != null ? new File(app.getFilesDir(), "remote_config.json") : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
