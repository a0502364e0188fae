package com.lorvavex.singbus.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another on a background thread and hands each back to the main thread
 * when it is done, so results arrive in the order the tasks were started.
 */
public final class TaskHelper {

    private static final Executor executor = Executors.newSingleThreadExecutor();

    public interface Task {
        /**
         * Runs on the background thread.
         */
        void run();

        /**
         * Runs on the main thread after run has returned.
         */
        default void afterRun() { }
    }

    /**
     * A task whose run throws is logged and gets no afterRun.
     */
    public static void execute(final Task task) {
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                Logger.error(e);
                return;
            }
            handler.post(task::afterRun);
        });
    }
}
