/*
 * Holds the whole multipart body in memory, copied from the builder's content, and labels it with
 * the builder's boundary in the content type. It writes the body out in 4096-byte chunks so
 * progress can be reported and the upload stopped part way. When HttpFileUploader.wasCancelled is
 * set, writing stops and the cancel is raised as an IOException carrying CANCEL_EXCEPTION, which
 * the uploader recognises.
 */
package de.evrizo.im.net;

import de.evrizo.im.newvisual.HttpUploadNotification;
import de.evrizo.im.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.ByteArrayEntity;

/**
 * An entity composed of a list of file.
 * Updates progress status bar via HttpUploadNotification
 *
 */
public class MultipartEntity extends ByteArrayEntity {

    private HttpUploadNotification notification;

	public MultipartEntity(final MultipartBuilder multipart,
	                       HttpUploadNotification notification)
            throws UnsupportedEncodingException, FileNotFoundException, IOException {

	    super(multipart.getContent());

	    this.notification = notification;

	    setContentType("multipart/form-data; boundary=" +
	                                           multipart.getBoundary());
	}

	@Override
    public void writeTo(OutputStream outstream) throws IOException {

    	// A null stream is ignored rather than rejected.
    	if (outstream == null) {
    		return;
    	}

    	InputStream instream = new ByteArrayInputStream(this.content);
    	try {
            final byte[] tmp = new byte[4096];
            int l;
            int total = (int)content.length;
            // write data to send to the output stream
            int uploaded = 0;
            // increment is the next percentage step to pass, and at most one step is taken per
            // read. Example with 100000 bytes: 4096 (4%) reports nothing, while 8192 (8%) and
            // 12288 (12%) each report. update receives the byte count, not the percentage. With
            // empty content the first read returns -1, so the division never runs.
            int increment = 5;
            while ((l = instream.read(tmp)) != -1 && !HttpFileUploader.wasCancelled) {
                uploaded += l;
                int prc = Math.round((uploaded / ((float) total)) * 100);
                if (prc > increment) {
                    increment += 5;
                    // update the uploading progress
                    if (notification != null) {
                        notification.update(uploaded);
                    }
                }
                outstream.write(tmp, 0, l);
            }                 	
            outstream.flush();
        } catch (Exception e) {
            // a network error
            Logger.e("Error in MultipartEntity.writeTo()", e);            
            // IOExceptions pass through unchanged, and anything else is wrapped, so callers only
            // ever see IOException.
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(e);
        } finally {
            instream.close();
            // The cancel check sits in finally, so it runs after a normal end and after an error
            // alike, and its exception replaces any exception already being thrown.
            if(HttpFileUploader.wasCancelled) {
            	throw new IOException(HttpFileUploader.CANCEL_EXCEPTION);
            }
        }
    }
}
