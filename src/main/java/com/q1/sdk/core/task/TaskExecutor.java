/*
 * Wraps a bolts Task so the rest of the SDK builds chains through this class alone. submit starts
 * a callable on an executor, and continueWith and continueWithTask attach the next step; each
 * returns a new wrapper around the bolts task it produces. A continuation receives the finished
 * step wrapped again and reads its outcome through getResult. Passing backgroundExecutor or
 * uiExecutor chooses whether a step runs off or on the main thread.
 */
package com.q1.sdk.core.task;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import bolts.CancellationToken;
import bolts.Task;

/**
 * A background or main-thread task with continuations, on top of bolts tasks. A continuation given a
 * cancelled token is skipped.
 */
public class TaskExecutor<T> {
    public static final Executor backgroundExecutor = Task.BACKGROUND_EXECUTOR;
    public static final Executor uiExecutor = Task.UI_THREAD_EXECUTOR;

    private final Task<T> task;

    /**
     * Package-private, so wrappers come only from submit, forResult or the continue methods.
     */
    TaskExecutor(Task<T> task) {
        this.task = task;
    }

    public static void execute(Runnable runnable) {
        backgroundExecutor.execute(runnable);
    }

    public static <T> TaskExecutor<T> submit(Callable<T> callable) {
        return submit(callable, backgroundExecutor, null);
    }

    public static <T> TaskExecutor<T> submit(Callable<T> callable, Executor executor) {
        return submit(callable, executor, null);
    }

    public static <T> TaskExecutor<T> submit(Callable<T> callable, Executor executor, CancellationToken token) {
        return new TaskExecutor<>(Task.call(callable, executor, token));
    }

    public <R> TaskExecutor<R> continueWith(Continuation<T, R> continuation, Executor executor) {
        return continueWith(continuation, executor, null);
    }

    public <R> TaskExecutor<R> continueWith(final Continuation<T, R> continuation, Executor executor,
                                            CancellationToken token) {
        return new TaskExecutor<>(task.continueWith(new bolts.Continuation<T, R>() {
            @Override
            public R then(Task<T> done) throws Exception {
                // The finished bolts task is wrapped again so callers only ever see TaskExecutor.
                // As with bolts continueWith, this runs whether the prior step succeeded, failed
                // or was cancelled.
                return continuation.then(new TaskExecutor<>(done));
            }
        }, executor, token));
    }

    public <R> TaskExecutor<R> continueWithTask(final Continuation<T, TaskExecutor<R>> continuation) {
        return new TaskExecutor<>(task.continueWithTask(new bolts.Continuation<T, Task<R>>() {
            @Override
            public Task<R> then(Task<T> done) throws Exception {
                TaskExecutor<R> next = continuation.then(new TaskExecutor<>(done));
                // A continuation that returns null ends the chain with a finished null result
                // instead of handing bolts an absent task.
                return next == null ? Task.<R>forResult(null) : next.task;
            }
        }));
    }

    public T getResult() {
        return task.getResult();
    }

    public static TaskExecutor<Void> forResult() {
        // An already-completed task, so anything continued from it starts at once.
        return new TaskExecutor<>(Task.<Void>forResult(null));
    }
}
