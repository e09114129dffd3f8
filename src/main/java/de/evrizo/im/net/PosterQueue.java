/*
 * Serializes outgoing gate requests on one writer thread. sendRequest adds to a blocking queue
 * from any thread. run waits for the first request, moves it and every other pending one into
 * requestOutQueue, and has sendOutQueue send them in order through Poster.doSend. Requests stay
 * queued while the poster is disconnected, and Poster calls sendOutQueue itself after
 * reconnecting.
 */
package de.evrizo.im.net;

import de.evrizo.im.util.Logger;

import java.io.InterruptedIOException;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues the sending of user requests to GATE
 * 
 */
public class PosterQueue implements Runnable {
	private final LinkedBlockingQueue<String> requestQueue = new LinkedBlockingQueue<String>();
	private final Vector<String> requestOutQueue = new Vector<String>();
	private volatile boolean aborting = false;
	private Poster poster;
	private Thread thread;

	public PosterQueue(Poster poster) {
		this.poster = poster;
	}

	public void startThread() {
		thread = new Thread(this, "PosterQueue");
		thread.start();
	}

	/**
	 * Add request to main queue
	 */
	public synchronized void sendRequest(String request) {
		if (request != null) {
			requestQueue.add(request);
		} else {
			Logger.w("PosterQueue.sendRequest() called with NULL request, ignoring");
		}
	}

	public boolean isEmpty() {
		return requestQueue.isEmpty() && requestOutQueue.isEmpty();
	}

	public void run() {
		Logger.d("Starting Poster Queue Writing Thread...");
		// The interrupt from stop ends take(); on exit both queues are cleared, dropping unsent
		// requests.
		while (!aborting) {
			try {
				requestOutQueue.add(requestQueue.take());
				requestQueue.drainTo(requestOutQueue);
				sendOutQueue();
			} catch (InterruptedException e) {} catch (InterruptedIOException e) {} catch (Exception e) {
				Logger.w("sendCommand failed, ", e);
			}
			Thread.yield();
		}
		requestQueue.clear();
		requestOutQueue.clear();
		Logger.d("Stopping PosterQueue thread ...");
	}

	/**
	 * Processing of outgoing request to GATE
	 */
	synchronized void sendOutQueue() throws Exception {
		if (poster.connected) {
			while (requestOutQueue.size() > 0) {
				try {
					poster.doSend(requestOutQueue.elementAt(0));
					requestOutQueue.removeElementAt(0);
				} catch (Exception e) {
					Logger.w("SendQueue Err-7 " + requestOutQueue.elementAt(0));
					throw e;
				}
			}
		}
	}

	void stop() {
		aborting = true;
		// Force Thread to exit
		if (thread != null) {
			thread.interrupt();
		}
	}
}
