/*
 * Builds the fixed branch tag "br(ANDROID-FULL) ", which ends in a space.
 */
package de.evrizo.im.net;

/**
 * Class for tracking some information about different
 * application package.
 */
public class Branch {
    
    public static String getName() {
        return new StringBuilder()
            .append("br")
            .append("(")
            .append("ANDROID-FULL")
            .append(") ")
            .toString();
    }

}
