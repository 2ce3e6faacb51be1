/**
 * Stand-in for the Facebook Graph API: a "me" request answers, on the main thread, the id and
 * the asked "fields" of the profile the current token's sign-in named. A token that is not the
 * current one, or has expired, gets an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Unlike the Facebook SDK, this stub contacts no server. It builds the answer at once from the
     * token's stored profile and only posts the callback to the main looper.
     */
    public void executeAsync() {
        Log.i("GraphRequest", "me fields=" + parameters.getString("fields") + " " + accessToken);
        JSONObject object = null;
        FacebookRequestError error = null;
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken() || accessToken.isExpired()) {
            error = new FacebookRequestError("Error validating access token.");
        } else {
            try {
                object = new JSONObject().put("id", accessToken.getUserId());
                String fields = parameters.getString("fields", "");
                for (String field : fields.split(",")) {
                    field = field.trim();
                    if (accessToken.profile.has(field)) {
                        object.put(field, accessToken.profile.get(field));
                    }
                }
            } catch (JSONException e) {
                error = new FacebookRequestError(e.getMessage());
                object = null;
            }
        }
        final JSONObject answer = object;
        final GraphResponse response = new GraphResponse(error);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                callback.onCompleted(answer, response);
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
