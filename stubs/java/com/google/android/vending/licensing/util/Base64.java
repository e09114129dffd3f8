// Stand-in for the licensing library's Base64: decodes nothing (the caller's encoded text stays hidden).
package com.google.android.vending.licensing.util;

public class Base64 {
    public static byte[] decode(String s) throws Base64DecoderException {
        throw new Base64DecoderException("not available");
    }
}
