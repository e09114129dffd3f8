package de.evrizo.im.net;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import de.evrizo.im.util.managers.SettingsManager;

/**
 * TLS connection to the gate; inside an HTTP CONNECT tunnel of the user's proxy when it is on
 */
public class SSLConnection extends Connection {

    public SSLConnection(String host, int port) throws IOException {
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        SSLSocket sslSocket = (SSLSocket) (SettingsManager.connectWithProxy()
                ? factory.createSocket(tunnel(host, port), host, port, true) : factory.createSocket(host, port));
        socket = sslSocket;
        sslSocket.startHandshake();
        // host is a resolved address (URLProvider, gate redirects): the certificate is checked against the gate's name
        String gateName = URLProvider.getConnectUrl();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(gateName, sslSocket.getSession())) {
            sslSocket.close();
            throw new SSLPeerUnverifiedException("Gate certificate does not match " + gateName);
        }
    }
}
