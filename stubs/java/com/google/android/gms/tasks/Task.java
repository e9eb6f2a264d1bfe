// Stand-in for Google Play services' Task (not the real library): an already finished task.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    private final T result;
    private final Exception error;

    public Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (type.isInstance(error)) {
            throw type.cast(error);
        }
        return result;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
