package de.evrizo.im.net;

/**
 * A gate command and the way it is sent
 */
public class Request {

    private final String text;

    public Request(RequestType type, String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
