/**
 * Stand-in for Google Play services tasks: the stand-ins here finish their work when they make
 * the Task, so a Task is born done, holding a result or an exception. Listeners are called on
 * the main thread, after the current message.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(@NonNull Exception exception) {
        return new Task<>(null, exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /**
     * A failed task throws IllegalStateException here, where Play services throws
     * RuntimeExecutionException.
     */
    public TResult getResult() {
        if (exception != null) {
            throw new IllegalStateException("Task failed", exception);
        }
        return result;
    }

    public <X extends Throwable> TResult getResult(@NonNull Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return getResult();
    }

    public Task<TResult> addOnCompleteListener(@NonNull final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /** As addOnCompleteListener, but not called once the activity is finishing. */
    public Task<TResult> addOnCompleteListener(@NonNull final Activity activity,
                                               @NonNull final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                // Checked only when the listener runs, whereas Play services drops the listener at
                // the activity's onStop.
                if (!activity.isFinishing()) {
                    listener.onComplete(Task.this);
                }
            }
        });
        return this;
    }
}
