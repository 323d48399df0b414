// Stand-in for the TaskScheduler library's Task, written from the SDK's calls.
package com.silencedut.taskscheduler;

import android.os.Handler;
import android.os.Looper;

/**
 * Work for a background thread whose result is handed to {@link #onSuccess} on the main thread.
 * Run it through any executor, as it is a Runnable.
 */
public abstract class Task<R> implements Runnable {

    public abstract R doInBackground();

    public abstract void onSuccess(R result);

    @Override
    public final void run() {
        R result = doInBackground();
        new Handler(Looper.getMainLooper()).post(() -> onSuccess(result));
    }
}
