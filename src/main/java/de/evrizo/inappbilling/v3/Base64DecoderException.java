/*
 * Plain checked exception with a no-argument constructor and a message constructor, nothing else.
 */
package de.evrizo.inappbilling.v3;

/**
 * Exception thrown when encountering an invalid Base64 string.
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException() {
        super();
    }

    public Base64DecoderException(String s) {
        super(s);
    }
}
