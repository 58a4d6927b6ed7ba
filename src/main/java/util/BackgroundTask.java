package util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs onPreExecute on the calling (UI) thread, doInBackground on a worker thread, then
 * onPostExecute back on the UI thread. A cancelled task skips onPostExecute; doInBackground is
 * expected to check isCancelled itself and stop early.
 */
public abstract class BackgroundTask {

    /**
     * A cached pool gives each task an idle or new thread, so tasks run side by side and none
     * waits for another.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile, so a cancel from the UI thread is seen by isCancelled on the worker.
     */
    private volatile boolean cancelled;

    public abstract void onPreExecute();

    public abstract void doInBackground();

    public abstract void onPostExecute();

    public void execute() {
        onPreExecute();
        WORKERS.execute(() -> {
            doInBackground();
            // Posted after everything doInBackground posted, so it runs last on the UI thread.
            mainHandler.post(() -> {
                if (!cancelled) {
                    onPostExecute();
                }
            });
        });
    }

    /**
     * Does not interrupt the worker; it only suppresses onPostExecute and whatever doInBackground
     * checks.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
