package com.mivelin.winnipegbuslive.utils;

import android.os.AsyncTask;

public abstract class AsyncUtils {

    /**
     * Cancels an AsyncTask if it is not null and not already cancelled.
     *
     * @param asyncTask          AsyncTask to cancel
     * @param mayInterruptIfRunning see {@link AsyncTask#cancel(boolean)}
     */
    public static void cancelTask(final AsyncTask<?, ?, ?> asyncTask, final boolean mayInterruptIfRunning) {
        // Skips tasks that are null or already cancelled, so callers can pass a task that may not
        // exist yet.
        if (asyncTask != null && !asyncTask.isCancelled()) {
            asyncTask.cancel(mayInterruptIfRunning);
        }
    }

    /**
     * Rename thread
     *
     * @param className    calling class name
     * @param argumentsCSV information about the process
     */
    public static void nameThread(final String className, final String argumentsCSV) {
        final String threadName = className + ":AsyncTask [" + argumentsCSV + "]";
        Thread.currentThread().setName(threadName);
    }

}
