// Stand-in for the VK API client: a user of a users.get answer.
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class User {
    public String first_name;
    public String last_name;

    public static ArrayList<User> parseUsers(JSONArray array) throws JSONException {
        ArrayList<User> users = new ArrayList<User>();
        for (int i = 0; array != null && i < array.length(); i++) {
            User user = new User();
            user.first_name = array.getJSONObject(i).optString("first_name");
            user.last_name = array.getJSONObject(i).optString("last_name");
            users.add(user);
        }
        return users;
    }
}
