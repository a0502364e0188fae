// Entry point of the stand-in servers for the services the app talks to and that can't be had here:
// ArrivalServer (LTA DataMall bus arrivals), SntpServer (network time) and DriveServer (Google Drive
// API v2). Tests and the start command call startAll(); main() starts them and keeps running.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServers {

    private StandInServers() { }

    public static void main(String[] args) throws InterruptedException {
        startAll();
        Thread.currentThread().join();
    }

    /**
     * Starts each server on 127.0.0.1, once per JVM: the flag is a system property, so Robolectric's
     * sandbox class loaders share it. A server whose port is taken (another JVM serves the same data)
     * or needs rights the run lacks is reported on stdout and left out.
     */
    public static void startAll() {
        if (System.getProperties().putIfAbsent("standin.servers.started", "true") != null) {
            return;
        }
        try {
            System.out.println("stand-in bus arrival server: " + ArrivalServer.start());
        } catch (Exception e) {
            System.out.println("stand-in bus arrival server not started: " + e);
        }
        try {
            System.out.println("stand-in time server: " + SntpServer.start());
        } catch (Exception e) {
            System.out.println("stand-in time server not started (" + e
                    + "); the app falls back to the phone's time unless another instance answers");
        }
        try {
            System.out.println("stand-in Drive server: " + DriveServer.start());
        } catch (Exception e) {
            System.out.println("stand-in Drive server not started: " + e);
        }
    }

    /** A file of the project, relative to the working directory (the project directory). */
    static File projectFile(String path) {
        return new File(System.getProperty("user.dir"), path);
    }

    /** The value of a string resource in src/main/res/values/strings.xml, as the app reads it. */
    static String appString(String name) throws IOException {
        String xml = Files.readString(projectFile("src/main/res/values/strings.xml").toPath());
        Matcher m = Pattern.compile("<string name=\"" + name + "\">([^<]*)</string>").matcher(xml);
        if (!m.find()) {
            throw new IOException("no string resource " + name);
        }
        return m.group(1).replace("&amp;", "&");
    }
}
