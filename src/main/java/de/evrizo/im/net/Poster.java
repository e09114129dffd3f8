/*
 * Keeps one TCP or SSL socket to the gate open on its own thread and exchanges framed text
 * commands over it. posterStart launches a PosterQueue writer thread and then this Runnable. run
 * picks a host and connects through tryToConnect with backoff. On reconnects it re-identifies in
 * backOnline, then flushes the queue and loops in readCommand, handing each response to the
 * PosterListener. Outgoing requests travel sendRequest → PosterQueue → doSend → writeRequest on
 * the queue's thread, sharing the in/out streams and the connected flag with the reader.
 * stopPoster sets aborting, stops the queue and closes the socket.
 */
package de.evrizo.im.net;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.commons.lang.StringUtils;

/**
 * The class implements generic IM core with GATE
 *
 */

public class Poster implements Runnable {
	private static final int GATE_CONNECT_PORT = 30000;
	private static final int SSL_GATE_PORT = 443;
	private static final int MAX_REQUEST_NUMBER = 100;
	private static final long WAIT_FOR_STOP_PERIOD = 1000L;

	/**
	 * Shared by all instances. Each SSL attempt uses this port and then flips it between 443 and
	 * the plain gate port, so successive SSL attempts go 443, 30000, 443, and so on.
	 */
	private static int lastSSLConnectPort = SSL_GATE_PORT;

	/**
	 * Empty until setSessionID is called; isSessionEstablished treats null or empty as no session.
	 */
	private String sessionID = "";
	private volatile boolean aborting = false;
	private Thread thread;
	private PosterListener listener = null;
	private ConnectionInterface conn = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;
	private String responseStr = null;
	/**
	 * Set after the first successful connect; from then on every reconnect first re-sends the ID
	 * command in backOnline.
	 */
	private boolean wasconnected = false;
	/**
	 * Written by the reader thread and read by PosterQueue.sendOutQueue on the writer thread;
	 * queued requests are sent only while it is true.
	 */
	public boolean connected = false;
	/**
	 * Cleared when opening a socket raises SecurityException; run then exits, and doSend drops
	 * every request with a warning.
	 */
	public boolean allowed = true;
	private long sleepTime = 5000;
	private PosterQueue sendQueue = null;
	private String baseUrl;

	/**
	 * Number of socket attempts per tryToConnect call. posterStart sets it to 1, so each pass of
	 * run's outer loop tries once.
	 */
	private int connectAttemptsCount;

	public Poster(PosterListener listener) {
		this.listener = listener;
	}

	public Poster(PosterListener listener, String url) {
		this.listener = listener;
		this.baseUrl = url;
	}

	/**
	 * Must be called before requests can be sent, because sendRequest ignores requests while
	 * sendQueue is null. The queue thread starts first, so requests can collect while the
	 * connection is still opening.
	 */
	public void posterStart() {
		connectAttemptsCount = 1;
		sendQueue = new PosterQueue(this);
		sendQueue.startThread();

		thread = new Thread(this, "Poster");
		thread.start();
	}

	/**
	 * Stores the ID the gate assigned and tells the listener at once.
	 */
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
		listener.sidReceived();
	}

	public String getSessionID() {
		return sessionID;
	}

	public synchronized boolean isSessionEstablished() {
		return sessionID != null && !sessionID.equals("");
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Send the request to GATE
	 */
	public void sendRequest(String request) {
		if (sendQueue != null) {
			sendQueue.sendRequest(request);
		}
	}

	/**
	 * Send a long request (such as a contact list sync) to GATE. The gate's framing for
	 * compressed requests is not known, so it goes out as an ordinary frame.
	 */
	public void sendCompressedRequest(String request) {
		sendRequest(request);
	}

	/**
	 * Frames a command as the byte 0xfe followed by writeUTF's two-byte length and modified UTF-8
	 * text, ending with a newline. Only the logged copy is trimmed of private data; the bytes sent
	 * are always the full request. A null stream, as after closeConnection, throws IOException.
	 */
	private void writeRequest(String request, DataOutputStream out) throws IOException {
		if (out == null) {
			throw new IOException("Can't send request: " + request);
		}
		String cmd = request;
		// For a login, the logged copy cuts from pwd( through its closing parenthesis and keeps
		// the following space, then drops everything from extOpts( on.
		if (!IMplusApp.loggingWithPrivateDataEnabled && cmd.startsWith("Login ")) {
			// remove password data from login cmd string
			int pos1 = cmd.indexOf("pwd(");
			String s1 = cmd.substring(0, pos1);
			int pos2 = cmd.indexOf(") ", pos1) + 1;
			String s2 = cmd.substring(pos2);
			cmd = s1 + s2;
			// the login options carry access tokens and Yahoo's session cookies
			int opts = cmd.indexOf(" extOpts(");
			if (opts > 0) {
				cmd = cmd.substring(0, opts);
			}
		}
		// For a message, the logged copy drops everything from text( up to the ) before lgn(, so
		// the message body stays out of the log.
		if (!IMplusApp.loggingWithPrivateDataEnabled && cmd.startsWith("Msg ")) {
			int pos1 = cmd.indexOf("text(");
			String s1 = cmd.substring(0, pos1);
			int pos2 = cmd.indexOf(") lgn(", pos1) + 1;
			String s2 = cmd.substring(pos2);
			cmd = s1 + s2;
		}

		Logger.d("*** Send cmd: " + cmd);
		out.write(0xfe);
		out.writeUTF(request + "\n");
		out.flush();
	}

	/**
	 * Tries to establish connection to gate
	 * 
	 * @return whether connect was successful
	 */
	private boolean tryToConnect() {
		// Strips any :port suffix from the host before each attempt, then picks the port. SSL
		// alternates via lastSSLConnectPort, a custom gate reads customgateport (default 30000),
		// and otherwise 30000 is used. On success the host and port are saved as the last gate.
		// Other failures close any partly opened streams and wait 3 s before the next attempt.
		int attempt = connectAttemptsCount;
		boolean connected = false;
		while (attempt > 0 && !connected) {
			try {
				if (baseUrl.indexOf(':') > 0) {
					baseUrl = baseUrl.substring(0, baseUrl.indexOf(':'));
				}
				boolean useSSL = SettingsManager.connectWithSSL();
				int connectionPort;
				if (useSSL) {
					connectionPort = lastSSLConnectPort;
					lastSSLConnectPort = lastSSLConnectPort == SSL_GATE_PORT ? getGateConnectPort() : SSL_GATE_PORT;
				} else if (URLProvider.isCustomGateEnabled()) {
					connectionPort = SettingsManager.getIntProperty("customgateport", GATE_CONNECT_PORT);
				} else {
					connectionPort = getGateConnectPort();
				}
				Logger.d("tryToConnect(host:port) " + baseUrl + ":" + connectionPort + "; useSSL=" + useSSL);
				// Open the connection
				if (useSSL) {
					conn = new SSLConnection(baseUrl, connectionPort);
				} else {
					conn = new Connection(baseUrl, connectionPort);
				}
				in = new DataInputStream(conn.getInputStream());
				out = new DataOutputStream(conn.getOutputStream());
				connected = true;
				SettingsManager.setLastGateConnected(baseUrl, connectionPort);
			} catch (SecurityException se) {
				Logger.d("tryToConnect :: Err-81. " + se);
				attempt = 0;
				allowed = false;
			} catch (Exception e) {
				attempt--;
				closeConnection();
				try {
					Thread.sleep(3000);
				} catch (Exception e2) {}
				Logger.d("tryToConnect Attempt failed. next attempt..." + attempt + "\n Err-825. " + e.toString());
			}
			Thread.yield();
		}
		return connected;
	}

	/**
	 * Login command - Secondary login called before the normal request
	 */
	private void backOnline() throws IOException {
		if (wasconnected) {
			Logger.w("backOnline: logging in to gate");
			try {
				writeRequest(IMplusApp.getTransport().generateIDGateCmd().getText(), out);
				readCommand();
			} catch (Exception e) {
				Logger.w("Login Err-6: " + e.toString());
				throw new IOException();
			}
		}
	}

	/**
	 * Receive and process GATE's response to requests
	 */
	private void readCommand() throws IOException {
		int ch;
		// search of a CMD field
		for (ch = in.read(); ch != 0xfe && ch != -1; ch = in.read());
		if (ch == -1) {
			Logger.i("readCommand - TCP/IP connection is closed (1)");
			throw new IOException("readCommand - TCP/IP connection is closed");
		}
		short size = in.readShort();
		if (size > 0) {
			byte[] buf = new byte[size];
			in.readFully(buf, 0, size);
			responseStr = new String(buf, "UTF-8");
			listener.receiveResponse(responseStr);
		} else {
			Logger.i("readCommand - lenght of response string from gate is less zero");
			throw new IOException("readCommand - wrong size of string, " + size);
		}
	}

	/**
	 * Main Thread
	 */
	public void run() {
		Logger.d("Starting Poster Thread...; poster hash: " + this.hashCode());
		int attepmts = 0;
		if (StringUtils.isEmpty(baseUrl) && SettingsManager.isPushEnabled()) {
			baseUrl = SettingsManager.getLastGateConnected();
			if (StringUtils.isNotEmpty(baseUrl)) {
				Logger.i("Push mode. Connect to last used gate ", baseUrl);
			}
		}
		if ((baseUrl == null) || baseUrl.equals("")) {
			baseUrl = URLProvider.getConnectAddress();
		}

		// Each pass counts one attempt. Code 22 is reported when connectivity is gone and 23 after
		// 100 attempts; both end the thread.
		while (!aborting) {
			// Check whether connectivity is available
			if (!IMplusApp.getTransport().isConnectivityAvailable()) {
				listener.gateConnectionFailed((byte) 22);
				break;
			}

			if (attepmts == MAX_REQUEST_NUMBER) {
				listener.gateConnectionFailed((byte) 23);
				break;
			}
			attepmts++;

			Logger.d("Attempt N: " + attepmts);

			// Try to connect to gate
			connected = tryToConnect();

			if (!allowed) {
				break;
			}

			// Backoff after a failed pass is 30 s after the first, then 5, 10 and 15 s, and 20 s
			// from the fifth attempt on. After waiting, a new address is fetched unless aborting.
			if (!connected) {
				if (attepmts != MAX_REQUEST_NUMBER && !aborting) {
					if (attepmts >= 5) {
						sleepTime = 20000;
					} else if (attepmts >= 4) {
						sleepTime = 15000;
					} else if (attepmts >= 3) {
						sleepTime = 10000;
					} else if (attepmts >= 2) {
						sleepTime = 5000;
					} else {
						sleepTime = 30000;
					}
					try {
						Thread.sleep(sleepTime);
					} catch (Exception e) {}
					if (!aborting) {
						Logger.w("Try other URL");
						// Set the other address
						baseUrl = URLProvider.getConnectAddress();
					}
					Logger.d("Back to \"Connecting\"...");
				}
				continue;
			} else {
				// login to gate
				try {
					// Errors while re-identifying or flushing are only logged, and the reader loop
					// below still starts.
					backOnline();
					sendQueue.sendOutQueue();
				} catch (Exception e) {
					Logger.w("Connecting Err-10: " + e.toString());
				}
				wasconnected = true;
				listener.gateConnected();
				// A read timeout (InterruptedIOException) just retries. Any other error closes the
				// socket, resets the attempt count to 0, reports code 22 and returns to the outer
				// loop to reconnect.
				while (!aborting) {
					try {
						readCommand();
					} catch (InterruptedIOException e) {
						continue;
					} catch (Exception e) {
						if (aborting) {
							break;
						}
						// At this time gate was closed the connection
						// Start the loop again...
						Logger.w("readCommand Err-20: " + e.toString());
						closeConnection();
						attepmts = 0;
						listener.gateConnectionFailed((byte) 22);
						break;
					}
				}
			}
			Thread.yield();
		}
		Logger.d("Ending... aborting = " + aborting + "; poster hash: " + this.hashCode());
	}

	/**
	 * Send the request to opened socket
	 */
	void doSend(String request) throws Exception {
		if (!allowed) {
			Logger.w("SecurityError! connection is not allowed");
		} else {
			if ("".equals(request)) { // ping
				request = "Nop back(true)";
			}
			try {
				writeRequest(request, out);
			} catch (Exception ex) {
				Logger.w("doSend Err-21. " + ex + ("Nop back(true)".equals(request) ? "ping" : ""));
				throw ex;
			}
		}
	}

	/**
	 * Closes GATE connection
	 */
	public void closeConnection() {
		connected = false;
		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {
			} finally {
				out = null;
			}
		}
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
			} finally {
				in = null;
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
			} finally {
				conn = null;
			}
		}
		Logger.d("Connection closed");
	}

	/**
	 * Aborts Poster Thread
	 */
	public void stopPoster(boolean waitForQueue) {
		if (connected && !sendQueue.isEmpty() && waitForQueue) {
			for (int i = 0; i < 10; i++) {
				try {
					Logger.d("Wait sendQueue send all messages");
					Thread.sleep(WAIT_FOR_STOP_PERIOD);
					if (sendQueue.isEmpty()) {
						break;
					}
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		aborting = true;
		if (sendQueue != null) {
			sendQueue.stop();
		}
		if (thread != null) {
			thread.interrupt();
		}
		closeConnection();
		Logger.d("Poster stoped");
	}

	// Gracefully aborts thread
	public void abort() {
		stopPoster(false);
	}

	/**
	 * Starts a fresh thread running run on this same instance, keeping the existing queue, session
	 * ID and flags.
	 */
	public void restartPoster() {
		thread = null;
		thread = new Thread(this, "Poster");
		thread.start();
	}

	public static int getGateConnectPort() {
		return GATE_CONNECT_PORT;
	}
}
