// Stand-in HTTP proxy: plays the user's proxy on the loopback address; it relays CONNECT tunnels and counts what it carried.
package de.evrizo.gate;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class StandInProxy {

    private static boolean verbose;

    private final AtomicInteger tunnels = new AtomicInteger();
    private final AtomicLong carried = new AtomicLong();
    private ServerSocket server;
    private Thread acceptor;

    public static void main(String[] args) throws Exception {
        verbose = true;
        StandInProxy proxy = new StandInProxy();
        System.out.println("Stand-in proxy listening on 127.0.0.1:" + proxy.start(args.length > 0 ? Integer.parseInt(args[0]) : 3128));
        proxy.acceptor.join();
    }

    /** Listens on the loopback address; port 0 takes a free port. Returns the bound port. */
    public synchronized int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    daemon(() -> serve(client), "proxy-client");
                } catch (IOException e) {
                    log("accept ended: " + e);
                }
            }
        }, "proxy-accept");
        return server.getLocalPort();
    }

    /** Closes the port; open tunnels run on until one of their ends closes. */
    public void stop() {
        try {
            server.close();
            acceptor.join();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /** CONNECT tunnels opened so far. */
    public int tunnels() {
        return tunnels.get();
    }

    /** Bytes relayed through the tunnels so far, both ways. */
    public long carried() {
        return carried.get();
    }

    /** Reads the request head; a CONNECT host:port opens the tunnel, anything else is refused. */
    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int b; head.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0; ) {
                head.append((char) b);
            }
            String[] request = head.toString().split(" ");
            if (!"CONNECT".equals(request[0]) || request.length < 3 || request[1].lastIndexOf(':') < 0) {
                reply(client, "405 Method Not Allowed");
                client.close();
                return;
            }
            String target = request[1];
            Socket upstream;
            try {
                upstream = new Socket(target.substring(0, target.lastIndexOf(':')), Integer.parseInt(target.substring(target.lastIndexOf(':') + 1)));
            } catch (IOException | NumberFormatException e) {
                reply(client, "502 Bad Gateway");
                client.close();
                return;
            }
            reply(client, "200 Connection established");
            int n = tunnels.incrementAndGet();
            log("tunnel " + n + " to " + target + " opened");
            AtomicLong bytes = new AtomicLong();
            Thread up = daemon(() -> relay(client, upstream, bytes), "proxy-up");
            relay(upstream, client, bytes);
            up.join();
            log("tunnel " + n + " to " + target + " closed, " + bytes + " bytes carried");
        } catch (IOException | InterruptedException e) {
            log("proxy client: " + e);
        }
    }

    private static void reply(Socket client, String status) throws IOException {
        client.getOutputStream().write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        client.getOutputStream().flush();
    }

    /** Copies from one end to the other until either closes; then closes both, which ends the other direction too. */
    private void relay(Socket from, Socket to, AtomicLong bytes) {
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = from.getInputStream().read(buf)) >= 0; ) {
                to.getOutputStream().write(buf, 0, n);
                to.getOutputStream().flush();
                bytes.addAndGet(n);
                carried.addAndGet(n);
            }
        } catch (IOException e) {
            // one end closed
        }
        try {
            from.close();
            to.close();
        } catch (IOException ignored) {
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void log(String s) {
        if (verbose) {
            System.out.println(s);
        }
    }
}
