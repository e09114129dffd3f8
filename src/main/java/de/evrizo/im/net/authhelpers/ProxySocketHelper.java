package de.evrizo.im.net.authhelpers;

import de.evrizo.im.net.Connection;
import de.evrizo.im.net.ConnectionInterface;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;
import de.evrizo.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Keeps one proxy socket per connection ID. Data arrives from the transport as Base64 and is
 * returned to it the same way.
 */
public class ProxySocketHelper {

    private Hashtable<String,ProxyConnection> mPull = new Hashtable<String,ProxyConnection>();
    private TransportManager mTransportManager;

    public ProxySocketHelper(TransportManager tm) {
        this.mTransportManager = tm;
    }


    /**
     * The first data for an unknown ID opens the socket on the caller's thread, and a failed
     * attempt blocks for 3 seconds. The entry is stored even if connecting failed; its sendData
     * then only logs until disconnect() removes it.
     */
    public void makeRequest(char tr, String login, String proxyIP, String proxyPort, String connectionID, String data) {
        ProxyConnection proxyConnection = mPull.get(connectionID);

        if ( proxyConnection != null) {
            proxyConnection.sendData(data);
        }else {
            proxyConnection = new ProxyConnection(tr, login, proxyIP, proxyPort, connectionID);
            mPull.put(connectionID, proxyConnection);
            proxyConnection.sendData(data);
        }

    }

    /**
     * The entry is removed whether or not it existed. Closing finishes on another thread after
     * this returns.
     */
    public void disconnect(String connectionID) {
        ProxyConnection proxyConnection = mPull.get(connectionID);
        if (proxyConnection != null) {
            proxyConnection.closeConnection();
        }

        mPull.remove(connectionID);
    }

    class ProxyConnection implements Runnable{

        private ConnectionInterface conn      = null;
        private DataInputStream in        = null;
        private DataOutputStream out        = null;
        private String mPproxyIp;
        private String mProxyPort;
        private String mLogin;
        private String mId;
        private char mTr;
        private Thread thread;
        private boolean connected;

        public ProxyConnection(char tr, String login, String proxyIp, String proxyPort, String id) {
            mTr = tr;
            mLogin = login;
            mPproxyIp = proxyIp;
            mProxyPort = proxyPort;
            mId = id;
            //initialize socket and input output streams
            if(!connected) {
                connected = connectToServer(proxyIp, proxyPort);

                // The read thread starts even after a failed connect. Its loop exits at once
                // because connected is false.
                thread = new Thread(this, "Read Thread");
                thread.start();
            }
        }

        private boolean connectToServer(String sProxyIp, String sProxyPort) {
            boolean connected = false;
            // With a count of 1 there is only one attempt: a failure drops the count to 0 and ends
            // the loop after the 3 second sleep.
            int tryneCounts = 1;

            //retry while attempts remain and we are not connected yet
            while (tryneCounts > 0 && !connected) {
                try {
                    conn = new Connection(sProxyIp, Integer.parseInt(sProxyPort));
                    in = new DataInputStream(conn.getInputStream());
                    out = new DataOutputStream(conn.getOutputStream());
                    connected = true;
                    Logger.d("Proxy socket connected: " + sProxyIp + ":" + sProxyPort);
                }
                catch (Exception err) {
                    tryneCounts--;
                    // if connection was created - we try to close it
                    closeConnection();

                    // sleep 3 seconds before the next attempt
                    try {
                        Thread.sleep(3000);
                    } catch (Exception sleepExc) {}
                    Logger.d("tryToConnect Attempt failed. next attempt..." + tryneCounts + "\n Err-825. " + err.toString());
                }
            }
            return connected;
        }

        public void sendData(String data) {
            if (connected) {
                try {
                    // Decoding and write errors are swallowed. A failed send is silent and leaves
                    // the connection open.
                    byte[] dataToWrite = Base64.decode(data, 2);
                    writeRequest(dataToWrite,out);
                } catch (Exception e) {
                }
            } else  {
                Logger.d("Connection already closed");
            }
        }

        /**
         * Write byte array to output stream, normally to our socket
         * @param requestToWrite - byte array that we want to write
         * @param requestStream - stream to write to, ignored if null
         * @throws IOException if writing fails
         */
        private void writeRequest(byte[] requestToWrite, DataOutputStream requestStream) throws IOException {
            if (requestStream != null) {
                requestStream.write(requestToWrite);
                requestStream.flush();
            }
        }

        @Override
        public void run() {
            // Each read of up to 1024 bytes is forwarded as its own Base64 message, with no
            // framing. A 3000-byte reply therefore arrives as at least three messages.
            byte[] data = new byte[1024];
            ByteArrayOutputStream bas = new ByteArrayOutputStream(1024);
            while (connected) {
                try {
                    if(in != null){
                        int r = in.read(data);
                        if (r < 0) {
                            // end of stream: the proxy closed the connection
                            closeConnection();
                            break;
                        }
                        bas.write(data, 0, r);
                        Logger.d("Proxy read " + r);
                        mTransportManager.sendProxy(mTr, mLogin, mPproxyIp, mProxyPort, Base64.encodeToString(bas.toByteArray(), 2), mId);
                        // The buffer is reset so the next chunk does not resend earlier bytes.
                        bas.reset();
                    }
                } catch (Exception e) {
                    // While still connected, a read error is retried. Once closeConnection has
                    // cleared the flag, the error ends the thread.
                    if (connected) {
                        continue;
                    } else {
                        break;
                    }
                }
            }
        }

        /**
         * Closing out input stream, output stream and socket
         */
        public void closeConnection() {

            // Runs on its own thread, so the streams may still be open when this method returns.
            new Thread("closeConnection") {
                @Override
                public void run() {
                    // Cleared before the streams close, so run() stops instead of retrying the
                    // read that the close interrupts, and sendData stops writing.
                    connected = false;
                    // Closing out and in streams
                    if(out != null){
                        try{
                            out.close();
                        } catch (Exception e){
                        } finally {
                            out = null;
                        }
                    }

                    if(in != null){
                        try{
                            in.close();
                        } catch (Exception e){
                        } finally {
                            in = null;
                        }
                    }

                    // Closing connection
                    if(conn != null){
                        try{
                            conn.close();
                        } catch (Exception e){
                        } finally {
                            conn = null;
                        }
                    }
                    Logger.d("Proxy connection closed");
                }
            }.start();
        }
    }
}
