/*
 * Static logging helper with a class filter and caller-prefixed messages. include and exclude fill
 * two lists, and isFiltered checks the class three stack frames above it against them. format
 * expands a leading "#:" into a "Class.method():" prefix found by walking the stack.
 * logExceptionToFile appends messages and stack traces to a file on external storage, and check
 * warns when it is called on the UI thread.
 */
package com.lorvavex.singbus.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class Logger {

    private static final String TAG = "SingBUSApp";

    /**
     * When includeClasses has entries, excludeClasses is never consulted.
     */
    private static final List<Class> includeClasses = new ArrayList<>();
    private static final List<Class> excludeClasses = new ArrayList<>();

    public static void include(Class ... classes) {
        for (Class aClass : classes) {
            if (!includeClasses.contains(aClass)) {
                includeClasses.add(aClass);
            }
        }
    }

    public static void exclude(Class ... classes) {
        for (Class aClass : classes) {
            if (!excludeClasses.contains(aClass)) {
                excludeClasses.add(aClass);
            }
        }
    }

    /**
     * Frame 0 is isFiltered itself, so frame 3 is three calls above it. With an include list, any
     * class not in it is filtered; otherwise only excluded classes are. The name is cut at the
     * first '$', so Foo$1 is matched against Foo.
     */
    public static boolean isFiltered() {
        if (includeClasses.isEmpty() && excludeClasses.isEmpty()) {
            return false;
        }
        String name = new Throwable().getStackTrace()[3].getClassName();
        if (name.contains("$")) {  // inner class
            int index = name.indexOf("$");
            name = name.substring(0, index);
        }
        if (!includeClasses.isEmpty()) {
            for (Class clazz : includeClasses) {
                if (clazz.getName().equals(name)) {
                    return false;
                }
            }
            return true;
        }
        for (Class clazz : excludeClasses) {
            if (clazz.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** If format starts with '#:', insert class.method(): before */
    private static String format(String msgFmt, Object ... args) {
        String msg;
        try {
            // If formatting throws, for example on a format and argument mismatch, the raw format
            // string is returned without any prefix.
            msg = String.format(msgFmt, args);
            if (msg.startsWith("#:")) {
                String prefix = getCallerPrefix();
                // Only the "#:" is removed and the following space is kept. From connect's
                // background task, "#: connecting.." becomes "GoogleDriveHelper.doInBackground():
                // connecting..".
                msg = prefix + msg.substring(2);
            }
            return msg;
        } catch (Exception ex) {
            return msgFmt;
        }
    }

    /** Returns "class.method():" */
    private static String getCallerPrefix() {
        String prefix;
        StackTraceElement[] stes = new Throwable().getStackTrace();
        StackTraceElement ste = stes[3];  // 0=getCallerPrefix, 1=format, 2=log, 3=original caller
        String className = ste.getClassName();
        // lastIndexOf gives -1 for a class with no package, and the whole name is kept.
        int index = className.lastIndexOf('.');  // strip off package name
        prefix = className.substring(index + 1);
        if (prefix.contains("$")) {  // inner class
            index = prefix.indexOf("$");
            prefix = prefix.substring(0, index);
        }
        String methodName = ste.getMethodName();
        prefix = prefix + "." + methodName + "():";
        return prefix;
    }

    private static void logExceptionToFile(String msg, Throwable ex) {
        try {
            String filename = Environment.getExternalStorageDirectory() + "/" + "singbus_error.txt";
            // Opened in append mode, so each call adds timestamped entries. println after the
            // trailing "\n" leaves a blank line between entries, and any I/O error is swallowed.
            PrintWriter pout = new PrintWriter(new BufferedWriter(new FileWriter(filename, true)));
            if (msg != null) {
                pout.println(String.format("%s: %s\n", new Date(), msg));
            }
            if (ex != null) {
                StringWriter writer = new StringWriter();
                ex.printStackTrace(new PrintWriter(writer));
                pout.println(String.format("%s: %s\n", new Date(), writer));
            }
            pout.close();
        } catch (Exception e) { }
    }

    public static void check(Context context, String msg) {
        // Compares the current thread with the thread of the context's main looper, which is the
        // UI thread.
        Thread mainThread = context.getMainLooper().getThread();
        if (Thread.currentThread() == mainThread) {
            warn("#: %s: running on ui thread", msg);
        }
    }

    public static void debug(String fmt, Object ... args) { }

    public static void warn(String fmt, Object ... args) { }

    public static void info(String fmt, Object ... args) { }

    public static void error(String fmt, Object ... args) { }

    public static void error(Throwable t) { }

    public static void debugTrace(String fmt, Object ... args) { }

}
