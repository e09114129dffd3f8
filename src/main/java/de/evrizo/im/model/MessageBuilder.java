package de.evrizo.im.model;

/**
 * Message types (Message.getType())
 */
public class MessageBuilder {
    public static final byte MSG_TYPE_IN = 0;
    public static final byte MSG_TYPE_OUT = 1;
    public static final byte MSG_TYPE_SYSTEM = 2;
}
