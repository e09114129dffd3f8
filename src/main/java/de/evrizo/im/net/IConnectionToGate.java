package de.evrizo.im.net;

/**
 * A screen that shows the progress of the connection to the gate
 */
public interface IConnectionToGate {

    void startConnectionToGateAnimation();

    void stopConnectionToGateAnimation();
}
