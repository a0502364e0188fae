/*
 * Fetches Firebase Remote Config and passes the values to the app's update steps. performUpdates
 * sets a one-hour minimum fetch interval and defaults, fetches and activates, and on success
 * checks for a newer app version, then stores notices and no-estimate info, then applies
 * Configurations. All of this runs in a listener bound to the given activity. Failures are only
 * logged.
 */
package com.lorvavex.singbus.domain;

import android.app.Activity;
import android.content.Context;

import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.interfaces.OnUpgradeAvailableListener;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.VersionHelper;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

public class UpdateManager {

    /**
     * Returns at once; the work in the listener runs later, after the fetch completes.
     */
    public static void performUpdates(Activity activity, OnUpgradeAvailableListener onUpgradeAvailableListener,
                                      Runnable onNoticesAvailable) {
        try {

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build();

            // Empty defaults for notices and no_est_info make getString return "" when the server
            // has no value, which the update methods read as "keep what is stored".
            Map<String, Object> defaults = new HashMap<>();
            defaults.put("latest_version", "2.10.130");
            defaults.put("notices", "");
            defaults.put("no_est_info", "");

            Configurations.setRemoteConfigDefaults(defaults);

            Logger.debug("#: making a request to firebase remote config server..");
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            firebaseRemoteConfig.setDefaultsAsync(defaults);
            // Activation runs only when the fetch succeeds; otherwise the task fails and the
            // listener logs the failure.
            firebaseRemoteConfig.fetch(3600)
                    .onSuccessTask(unused -> firebaseRemoteConfig.activate())
                    .addOnCompleteListener(activity, task -> {
                        try {
                            if (task.isSuccessful()) {
                                Logger.debug("#: request succeeded, processing configurations..");

                                String latestVersion = firebaseRemoteConfig.getString("latest_version");
                                Logger.debug("#: latest app version: %s", latestVersion);
                                Logger.info("#: current version: %s", "2.10.130");
                                // Runs first; an exception in any step skips the steps after it in
                                // this block.
                                checkAppVersion(activity, latestVersion, onUpgradeAvailableListener);

                                NoticeManager.updateNoticesFromRemoteConfig(activity, firebaseRemoteConfig, onNoticesAvailable);
                                NoEstimationInfo.updateNoEstimationInfo(activity, firebaseRemoteConfig);

                                Configurations.readFromRemoteConfig(activity, firebaseRemoteConfig);
                            } else {
                                Logger.error("#: request failed.");
                            }

                        } catch (Exception ex) {
                            Logger.error(ex);
                        }
                    });
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Does nothing when Preferences already reports an upgrade as available; otherwise it only
     * calls the listener for a newer version and does not update that preference itself.
     */
    private static void checkAppVersion(Context context, String latestVersion,
                                        OnUpgradeAvailableListener onUpgradeAvailableListener) {
        if (!Preferences.isUpgradeAvailable(context)) {
            if (VersionHelper.isNewerVersion(latestVersion)) {
                Logger.info("#: upgrade available.");
                if (onUpgradeAvailableListener != null) {
                    onUpgradeAvailableListener.onUpgradeAvailable(latestVersion);
                }
            } else {
                Logger.info("#: no upgrade available.");
            }
        }
    }
}
