/*
 * Thin wrapper over Api that asks users.get for one user's record with the nickname field,
 * optionally with a captcha answer, and starts VkAPIRequest threads bound to itself.
 */
package com.elvaza.kate.api;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKApiHelper extends Api {

	/**
	 * Это обертка для всех тех методов, которые
	 * очень редко используются и не вынесены в интерфейс*/
	public VKApiHelper(String accessToken, String appkey) {
		super(accessToken, appkey);
	}
	
	public ArrayList<User> getMyNickname(long uid) throws IOException, JSONException, KException {
	    Params params = new Params("users.get");
	    params.put("uids", String.valueOf(uid));
	    params.put("fields", "nickname");
	    JSONObject response=sendRequest(params);
	    // optJSONArray gives null when the reply has no "response" array, and that null goes
	    // straight to User.parseUsers.
	    JSONArray array=response.optJSONArray("response");
	    return User.parseUsers(array);
	}
	
	public ArrayList<User> getMyNickname(long uid, String sid, String captcha_key) throws IOException, JSONException, KException {
	    Params params = new Params("users.get");
        params.put("uids", String.valueOf(uid));
        params.put("fields", "nickname");
        params.put("captcha_sid", sid);
        params.put("captcha_key", captcha_key);
	    JSONObject response=sendRequest(params);
	    JSONArray array=response.optJSONArray("response");
	    return User.parseUsers(array);
	}
	
	public void runRequest(VkAPIRequest request) {
	    // The helper is set before start() so the request's run() can call back into it.
	    request.setMethodCaller(this);
        request.start();
	}
    
}
