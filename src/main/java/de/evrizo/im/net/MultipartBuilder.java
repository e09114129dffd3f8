/*
 * Builds a multipart/form-data request body in an in-memory byte buffer for uploading one file.
 * Callers set the file and any form variables first, then call create. create appends a heading
 * made of the boundary, the variable lines and the file part headers, then appends the whole
 * file's bytes. getContent then returns that buffer followed by the closing boundary. The heading
 * is built from the fields when create runs, so addPart and addVariable must be called before it.
 */
package de.evrizo.im.net;

import de.evrizo.im.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.util.ByteArrayBuffer;

public class MultipartBuilder {
    private static final String CRLFSTR = "\r\n";

    private static final String DASHDASH = "--";

    private File file;

    private String fileName = "";

    private String boundary;

    private String paramsString = "";

    private ByteArrayBuffer buffer = new ByteArrayBuffer(0);

    public MultipartBuilder(String boundary) throws UnsupportedEncodingException {
	// boundary is defined in HTTP section CRLF--boundary
	this.boundary = CRLFSTR + DASHDASH + boundary;
    }

    public String getBoundary() {
	// The stored boundary has a four-character CRLF plus two-dash prefix; cutting it off gives
	// back the constructor argument, e.g. "abc" is stored as CRLF--abc and returned as "abc".
	return boundary.substring(4);
    }

    public void addPart(File file, String fileName) {
	// Only one file is kept; a second call replaces the first file and its name.
	this.file = file;
	this.fileName = fileName;
    }

    public void addVariable(String name, String value) {
	// Each variable adds one header line ending in CRLF, and these lines are placed in the heading
	// before the file's own Content-Disposition line.
	paramsString += "Content-Disposition: form-data; name=\"" + name + "\"; value=\"" + value + "\";" + CRLFSTR;
    }

    public void create() throws UnsupportedEncodingException, FileNotFoundException, IOException {
	// Create part
	Logger.d("Upload POST: " + createHeading());
	// Every call to create appends to the same buffer, so calling it twice duplicates the part.
	mergePart(createHeading());

	// merge Image in
	if (file != null) {
	    InputStream is = new FileInputStream(file);
	    byte[] bytes = new byte[(int) file.length()];
	    // Read in the bytes
	    int offset = 0;
	    int numRead = 0;
	    // read may return fewer bytes than requested, so the loop continues until the array is
	    // full or read returns -1 at end of stream.
	    while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
		offset += numRead;
	    }
	    // Ensure all the bytes have been read in
	    if (offset < bytes.length) {
		throw new IOException("Could not reach end of file " + file.getName());
	    }
	    is.close();
	    mergePart(bytes);
	} else {
	    // Without a file the body holds only the heading.
	    return;
	}

    }

    public byte[] getContent() throws UnsupportedEncodingException {
	ByteArrayBuffer body = new ByteArrayBuffer(0);

	// add closing boundary
	String endBoundary = boundary + DASHDASH;
	// The buffer is copied and not changed, so getContent can be called repeatedly; the end marker
	// is the boundary plus two dashes, e.g. CRLF--abc--.
	byte[] mainPart = buffer.toByteArray();
	byte[] end = endBoundary.getBytes("ISO-8859-1");
	body.append(mainPart, 0, mainPart.length);
	body.append(end, 0, end.length);

	return body.toByteArray();
    }

    private String createHeading() {
	String head = boundary + CRLFSTR + paramsString + "Content-Disposition: form-data; name=\"userfile\"; filename=\"" + fileName + "\""
		+ CRLFSTR + "Content-Type: application/octet-stream" + CRLFSTR + CRLFSTR;
	return head;
    }

    private void mergePart(Object part) throws UnsupportedEncodingException {
	// Append the current part to the total multipart message.

	byte[] rawData = null;

	// create raw data out of both string and bytes
	if (part instanceof String) {
	    // ISO-8859-1 encodes each character as one byte; a part that is neither a String nor a
	    // byte[] is ignored.
	    rawData = ((String) part).getBytes("ISO-8859-1");
	} else if (part instanceof byte[]) {
	    rawData = (byte[]) part;
	}

	if (rawData != null) {
	    buffer.append(rawData, 0, rawData.length);
	}
    }
}
