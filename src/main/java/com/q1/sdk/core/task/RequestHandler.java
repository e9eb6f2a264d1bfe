package com.q1.sdk.core.task;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;

/**
 * Ties requests to their owner, such as a page: once cancelled, the tasks given its token do not run.
 */
public class RequestHandler {
    private final CancellationTokenSource source = new CancellationTokenSource();

    public void cancel() {
        source.cancel();
    }

    public void cancelAll() {
        cancel();
    }

    public boolean isCancelled() {
        return source.isCancellationRequested();
    }

    public CancellationToken getCancelToken() {
        return source.getToken();
    }
}
