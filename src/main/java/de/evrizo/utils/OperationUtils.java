/*
 * Holds two static helpers: one drains a stream into a newline-joined UTF-8 string and closes it,
 * the other XORs a string against a repeating key character by character.
 */
package de.evrizo.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Class that contains some useful methods
 * 
 */
public class OperationUtils {

    /**
     * Decodes the stream as UTF-8; since each line gets a trailing newline, input "a\r\nb" comes
     * back as "a\nb\n".
     */
    public static String readConfig(InputStream is) throws UnsupportedEncodingException {
        BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder total = new StringBuilder();
        String line;
        try {
            // A read error ends the loop early and returns the text gathered so far instead of
            // throwing.
            try {
                while ((line = r.readLine()) != null) {
                    total.append(line + "\n");
                }
            }
            catch (IOException e) {
            	Logger.e("--> reading config io error: ", e);
            }
        }
        finally {
            // Closing in finally releases the caller's stream whether or not reading failed.
            try {
                is.close();
            }
            catch (IOException e) {
            	Logger.e("--> reading config error: ", e);
            }
        }

        return total.toString();
    }

    public static String xor(String msg, String code) throws IllegalArgumentException {
        final int msgLen = msg.length();
        final int codeLen = code.length();
        if (codeLen < 1) {
            throw new IllegalArgumentException("'code' can't be empty string");
        }
        int msgIdx = 0;
        int codeIdx = 0;
        StringBuilder sb = new StringBuilder(msgLen);
        final char msgArray[] = new char[msgLen];
        msg.getChars(0, msgLen, msgArray, 0);
        final char codeArray[] = new char[codeLen];
        code.getChars(0, codeLen, codeArray, 0);
        while(msgIdx < msgLen) {
            sb.append((char)(msgArray[msgIdx] ^ codeArray[codeIdx]));
            // The key index wraps, so a five-char message and two-char key use key positions
            // 0,1,0,1,0; XORing twice with one key restores the message.
            codeIdx = ++codeIdx % (codeLen);
            ++msgIdx;
        }
        return sb.toString();
    }
  	
}
