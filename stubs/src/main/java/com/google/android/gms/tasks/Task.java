package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/**
 * Stand-in for the push service's task (its library is not served here): a task that has already
 * succeeded with its result; a listener gets it through the executor given.
 */
public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(Executor executor, final OnSuccessListener<? super T> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }
}
