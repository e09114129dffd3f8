// Stand-in for the VK API client: an error answered by the VK API (14 asks for a captcha).
package com.elvaza.kate.api;

public class KException extends Exception {
    public int error_code;
    public String captcha_img;
    public String captcha_sid;

    public KException(int errorCode, String message) {
        super(message);
        error_code = errorCode;
    }
}
