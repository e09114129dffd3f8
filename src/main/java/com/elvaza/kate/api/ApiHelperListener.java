package com.elvaza.kate.api;

/**
 * Описывет действия, которые могут иметь место извести получении ответа от API
 */
public interface ApiHelperListener {

    /**
     * The access token is passed back so a captcha retry can reuse it with the same login.
     */
    public void exceptionFromApiReceived(String login, String accesToken, KException ex);
    public void responceFromApiReceived(String login, VkResponce responce);
    public void exceptionReceived(String login, Exception ex);
}
