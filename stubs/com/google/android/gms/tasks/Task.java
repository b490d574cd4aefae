// Stand-in for the Play services Task (part of the Firebase SDK, not served): the result of a
// Firebase stand-in's call. It is complete when made; its listeners run on the main thread, after
// the caller's code, as the real ones do.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final boolean successful;

    private Task(T result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, true);
    }

    /** A task that failed, as a call the service refused. */
    public static <T> Task<T> failed() {
        return new Task<>(null, false);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (successful) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        }
        return this;
    }
}
