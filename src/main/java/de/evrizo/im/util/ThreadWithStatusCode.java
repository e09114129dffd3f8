package de.evrizo.im.util;

/**
 * A thread whose work leaves a status code for whoever joins it (0 means success).
 */
public class ThreadWithStatusCode extends Thread {

	private volatile int statusCode = -1;

	public ThreadWithStatusCode(Runnable runnable, String name) {
		super(runnable, name);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
