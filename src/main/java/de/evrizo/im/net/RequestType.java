package de.evrizo.im.net;

public enum RequestType {
    STANDARD
}
