/*
 * Extends the HTTP client's digest scheme. Challenge parsing is passed to the parent unchanged,
 * and only the lookup of the algorithm parameter is altered, so any code reading parameters
 * through getParameter sees the normalized value.
 */
package de.evrizo.im.net;

import org.apache.http.Header;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.DigestScheme;

/**
 * Digest scheme that reports the MD5 algorithm parameter in upper case,
 * whatever case the server sent it in
 */
class FixedDigestScheme extends DigestScheme {
	
	public FixedDigestScheme () {

		super();
	}

	@Override
	public void processChallenge(Header header) throws MalformedChallengeException {

		super.processChallenge(header);
	}
    
	@Override
	public String getParameter(String name) {

		String param = super.getParameter(name);		
		// Example: "md5" or "Md5" becomes "MD5". Other values, such as "MD5-sess", and null are
		// returned as found.
		if ("algorithm".equals(name) && "MD5".equalsIgnoreCase(param)) {
			param = "MD5";
		}
		return param;
	}
}
