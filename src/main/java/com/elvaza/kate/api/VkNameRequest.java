/*
 * Thread that fetches the first and last name for a numeric login through the VKApiHelper set by
 * setMethodCaller, then reports to its ApiHelperListener: the name as a USERNAME
 * SimpleStringResponce, an API KException together with the token, or any other exception.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class VkNameRequest extends VkAPIRequest {

    private String mToken; 
    private String mLogin, mCSid, mInput;
    
    public VkNameRequest(ApiHelperListener vkAuthHelper, String login, String accesToken,
            String sid, String input) {
        mListeneer = vkAuthHelper;
        mLogin = login;
        mToken = accesToken;
        mCSid = sid;
        mInput = input;
    }
    
    /**
     * This form leaves the captcha fields null, which run() treats as blank.
     */
    public VkNameRequest(ApiHelperListener vkAuthHelper, String login, String accesToken) {
        mListeneer = vkAuthHelper;
        mLogin = login;
        mToken = accesToken;
    }
    
    /**
     * Получает имя пользователя методом users.get,
     * с ответом на каптчу, если он был введен
     */
    @Override
    public void run() {
        try {
            String name;
            // Both sid and key must be non-blank for the captcha call; for example a set sid with
            // key "  " counts as blank, so the plain call is made.
            if (StringUtils.isNotBlank(mCSid) && StringUtils.isNotBlank(mInput))
                name = getLoginByAccesToken(mLogin, mToken, mCSid, mInput);
            else
                name = getLoginByAccesToken(mLogin, mToken);
            mListeneer.responceFromApiReceived(mLogin, new SimpleStringResponce(name, VkResponceType.USERNAME));
        } catch (KException e) {
            mListeneer.exceptionFromApiReceived(mLogin, mToken, e);
        } catch (Exception e) {
        	mListeneer.exceptionReceived(mLogin, e);
        }
        
    }

    private String getLoginByAccesToken(String uid, String accessToken) throws KException, Exception {
        // The login must parse as a long and the reply must hold at least one user; a
        // NumberFormatException or an out-of-range get lands in exceptionReceived.
        ArrayList<User> users = mHelper.getMyNickname(Long.parseLong(uid));
        return users.get(0).first_name + " " + users.get(0).last_name;
    }
    
    private String getLoginByAccesToken(String uid, String accessToken, String captchaSid, String captchaKey) 
            throws KException, Exception {
        ArrayList<User> users = mHelper.getMyNickname(Long.parseLong(uid), captchaSid, captchaKey);
        return users.get(0).first_name + " " + users.get(0).last_name;
    }

}
