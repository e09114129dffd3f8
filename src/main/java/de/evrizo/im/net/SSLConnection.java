package de.evrizo.im.net;

import java.io.IOException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS connection to the gate
 */
public class SSLConnection extends Connection {

    public SSLConnection(String host, int port) throws IOException {
        SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
        socket = sslSocket;
        sslSocket.startHandshake();
    }
}
