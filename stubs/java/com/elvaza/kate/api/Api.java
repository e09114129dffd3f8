// Stand-in for the VK API client: the VK service can't be reached, so every request fails with an IOException.
package com.elvaza.kate.api;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Api {
    public Api(String accessToken, String appKey) {}

    protected JSONObject sendRequest(Params params) throws IOException, JSONException, KException {
        throw new IOException("VK API is not available");
    }
}
