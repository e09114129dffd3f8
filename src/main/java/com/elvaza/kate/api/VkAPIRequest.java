package com.elvaza.kate.api;

/**
 * Base class for VK API requests that run on their own thread.
 * Subclasses report their result through
 * mListeneer.responceFromApiReceived(String, VkResponce), or through
 * the exception callbacks when the request fails.
 */
public class VkAPIRequest extends Thread {
    protected VKApiHelper mHelper;
    protected ApiHelperListener mListeneer;
    
    /**
     * Must be called before start, because subclasses use mHelper in run.
     */
    public void setMethodCaller(VKApiHelper h) {
        mHelper = h;
    }
    
}
