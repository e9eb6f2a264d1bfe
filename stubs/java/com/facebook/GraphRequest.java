// Stand-in for the Facebook SDK's GraphRequest (not the real SDK): answers on the main thread from what
// the login screen returned: /me gives the asked fields (id, email) of the current token's user; the
// friend list is empty (no social graph here). A token that is not the current one gets no data.
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private GraphJSONObjectCallback meCallback;
    private GraphJSONArrayCallback friendsCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        GraphRequest request = new GraphRequest(accessToken);
        request.meCallback = callback;
        return request;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        GraphRequest request = new GraphRequest(accessToken);
        request.friendsCallback = callback;
        return request;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken current = AccessToken.getCurrentAccessToken();
                boolean valid = accessToken != null && current != null && current.getToken().equals(accessToken.getToken());
                if (meCallback != null) {
                    JSONObject me = valid ? me() : null;
                    meCallback.onCompleted(me, new GraphResponse(null));
                } else {
                    JSONArray friends = valid ? new JSONArray() : null;
                    friendsCallback.onCompleted(friends, new GraphResponse(friends));
                }
            }
        });
    }

    private JSONObject me() {
        JSONObject me = new JSONObject();
        try {
            JSONObject profile = new JSONObject(FacebookSdk.getApplicationContext()
                    .getSharedPreferences("com.facebook.ProfileManager.SharedPreferences", Context.MODE_PRIVATE)
                    .getString("profile", "{}"));
            for (String field : parameters.getString("fields", "id").split(",")) {
                if (profile.has(field)) {
                    me.put(field, profile.get(field));
                }
            }
        } catch (Exception e) {
            // an unreadable profile gives an empty answer
        }
        return me;
    }
}
