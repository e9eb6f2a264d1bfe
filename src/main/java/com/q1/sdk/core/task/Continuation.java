package com.q1.sdk.core.task;

/**
 * Work that runs once the task before it has finished, with that task in hand.
 */
public interface Continuation<T, R> {

    R then(TaskExecutor<T> task) throws Exception;
}
