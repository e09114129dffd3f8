/*
 * Creates the fixed digest scheme whenever the HTTP client asks for one and hands each new
 * instance to the uploader, which then builds its own Authorization headers from it.
 */
package de.evrizo.im.net;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

class FixedDigestSchemeFactory implements AuthSchemeFactory {
	
	private HttpFileUploader fileuploader = null;
	
	public FixedDigestSchemeFactory(HttpFileUploader fileuploader) {
		
		this.fileuploader = fileuploader;
	}
	
	public AuthScheme newInstance(HttpParams params) {
    	
		FixedDigestScheme fixedDigestScheme = new FixedDigestScheme();
		// Registering the scheme here is what makes the uploader's digestAuth non-null, and that
		// switches run() onto the path that sends the file.
		fileuploader.setDigestAuth(fixedDigestScheme);
		
    	return fixedDigestScheme;
    }
}
