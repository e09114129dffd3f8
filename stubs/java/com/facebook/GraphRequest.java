// Stand-in for the Facebook SDK: Graph requests can't reach Facebook; they answer with an error and no data.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {
    private final GraphJSONObjectCallback callback;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject,
            Callback callback) {
        return new GraphRequest(null);
    }

    public void setParameters(Bundle parameters) {}

    public void executeAsync() {
        if (callback != null) {
            callback.onCompleted(null, new GraphResponse());
        }
    }

    public GraphResponse executeAndWait() {
        return new GraphResponse();
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
