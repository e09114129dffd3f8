package de.evrizo.im.net;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Plain TCP connection to the gate (or to a proxied server); through the user's HTTP proxy when it is on
 */
public class Connection implements ConnectionInterface {

    protected Socket socket;

    protected Connection() {
    }

    public Connection(String host, int port) throws IOException {
        socket = SettingsManager.connectWithProxy() ? tunnel(host, port) : new Socket(host, port);
    }

    /**
     * Opens an HTTP CONNECT tunnel to host:port through the proxy set in the settings
     */
    protected static Socket tunnel(String host, int port) throws IOException {
        String target = host + ":" + port;
        Logger.d("Connecting to " + target + " through proxy " + SettingsManager.getProxyUrl() + ":" + SettingsManager.getProxyPort());
        Socket proxy = new Socket(SettingsManager.getProxyUrl(), SettingsManager.getProxyPort());
        try {
            OutputStream out = proxy.getOutputStream();
            out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes("ISO-8859-1"));
            out.flush();
            // The reply head is read byte by byte: what follows it belongs to the tunnel.
            InputStream in = proxy.getInputStream();
            StringBuilder reply = new StringBuilder();
            for (int b; reply.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0; ) {
                reply.append((char) b);
            }
            if (reply.indexOf("\r\n\r\n") < 0 || !reply.toString().matches("(?s)HTTP/\\S+ 2\\d\\d.*")) {
                throw new IOException("Proxy refused CONNECT " + target + ": " + reply.toString().trim());
            }
            return proxy;
        } catch (IOException e) {
            proxy.close();
            throw e;
        }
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
