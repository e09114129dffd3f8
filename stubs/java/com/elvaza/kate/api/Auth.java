// Stand-in for the VK API client's sign-in helper; the sign-in host is a placeholder that can't be reached.
package com.elvaza.kate.api;

import android.net.Uri;

public class Auth {
    public static String redirect_url = "https://oauth.vk.example/blank.html";
    public static String redirect_url_safe = "http://oauth.vk.example/blank.html";

    public static String getUrl(String clientId, String permissions) {
        return "https://oauth.vk.example/authorize?client_id=" + clientId + "&scope=" + Uri.encode(permissions)
                + "&redirect_uri=" + Uri.encode(redirect_url) + "&display=touch&response_type=token";
    }

    /** Returns {access token, user id} from the redirect's fragment. */
    public static String[] parseRedirectUrl(String url) throws Exception {
        Uri fragment = Uri.parse("?" + Uri.parse(url).getFragment());
        String token = fragment.getQueryParameter("access_token");
        String userId = fragment.getQueryParameter("user_id");
        if (token == null || userId == null) {
            throw new Exception("Failed to parse redirect url " + url);
        }
        return new String[] { token, userId };
    }
}
