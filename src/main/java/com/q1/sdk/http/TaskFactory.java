/*
 * dispatch queues delivery of a finished reply on the UI executor, tied to the handler's cancel
 * token so a cancelled handler prevents delivery. The reply's result code decides between
 * onSuccess and onError.
 */
package com.q1.sdk.http;

import com.q1.sdk.core.task.RequestHandler;
import com.q1.sdk.core.task.TaskExecutor;
import com.q1.sdk.ui.DialogManager;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Starts the task chains of ServerApi and hands their replies to the callbacks on the main thread.
 */
public final class TaskFactory {

    private TaskFactory() {
    }

    public static TaskExecutor<Void> create(RequestHandler handler) {
        // Returns an already-finished task, so a chain built on it starts at once.
        return TaskExecutor.forResult();
    }

    public static TaskExecutor<Void> createChained(RequestHandler handler) {
        return create(handler);
    }

    /**
     * Skipped when the handler has been cancelled by then.
     */
    public static TaskExecutor<Void> dispatch(final JSONObject json, final int cmd, final ResponseCallback callback,
                                              RequestHandler handler) {
        return TaskExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() {
                // The loading dialog is dismissed before any callback, however the reply went, and
                // also when callback is null.
                DialogManager.dismissLoading();
                int code = ResponseParser.getCode(json);
                if (callback != null) {
                    if (ResultCodeChecker.getInstance().isSuccess(code)) {
                        callback.onSuccess(json);
                    } else {
                        // Any non-zero code goes to onError with the string id for this command
                        // and code. That includes NO_REPLY from a null reply.
                        callback.onError(code, ResultCodeChecker.getInstance().getResId(cmd, code));
                    }
                }
                return null;
            }
        }, TaskExecutor.uiExecutor, handler == null ? null : handler.getCancelToken());
    }
}
