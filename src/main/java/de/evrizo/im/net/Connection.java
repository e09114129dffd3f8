package de.evrizo.im.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Plain TCP connection to the gate (or to a proxied server)
 */
public class Connection implements ConnectionInterface {

    protected Socket socket;

    protected Connection() {
    }

    public Connection(String host, int port) throws IOException {
        socket = new Socket(host, port);
    }

    public void close() {
        try {
            socket.close();
        } catch (Exception e) {
        }
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }
}
