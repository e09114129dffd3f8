/*
 * Checked exception that AdService raises for non-200 ad replies and empty ad bodies; each
 * constructor only forwards its message and cause to Exception.
 */
package com.zendelia.android.yocperformance.adsdk;

public class AdServiceException extends Exception {

	private static final long serialVersionUID = 5046002668959914281L;

	public AdServiceException() {
		super();
	}

	public AdServiceException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AdServiceException(final String detailMessage) {
		super(detailMessage);
	}

	public AdServiceException(final Throwable throwable) {
		super(throwable);
	}
}
