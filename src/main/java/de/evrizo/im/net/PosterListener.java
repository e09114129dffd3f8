package de.evrizo.im.net;

/**
 * All request should be processed by each Consumer from Poster's points of view  
 */
public interface PosterListener {
    void sidReceived();

    void receiveResponse(String response);

    boolean handleError(String response);

    void gateConnected();

    /**
     * 22: connectivity lost or connection dropped; 23: 100 attempts used.
     */
    void gateConnectionFailed(byte state);
}
