// Stand-in for the Facebook SDK's GameRequestDialog (not the real SDK): show starts the Facebook game
// request screen (a web dialog, no app needed) for request code 64210 with the message and title. Its
// result Intent reaches the registered callback through the CallbackManager: RESULT_CANCELED is a
// cancel, no data or an "error" extra an error, else the extras "request" (id) and "to" (recipients).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    private static final int REQUEST_CODE = 64210;

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (data == null || data.hasExtra("error")) {
                    callback.onError(new FacebookException(data == null ? "No request result" : data.getStringExtra("error")));
                } else {
                    ArrayList<String> to = data.getStringArrayListExtra("to");
                    callback.onSuccess(new Result(data.getStringExtra("request"), to == null ? new ArrayList<String>() : to));
                }
            }
        });
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent("com.facebook.GAME_REQUEST")
                .putExtra("message", content.getMessage()).putExtra("title", content.getTitle());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
