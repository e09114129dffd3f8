/*
 * Multipart request body that reports upload progress and honours cancellation. writeTo wraps the
 * output in CountingOutputStream, which forwards each write, adds its size to a running total and
 * passes that total to the notification. Both the stream and writeTo read the static
 * HttpFileUploader.wasCancelled flag. A cancel therefore aborts the next write with an
 * IOException, and a cancel after the last write still makes writeTo fail.
 */
package de.evrizo.im.net;

import de.evrizo.im.net.httpupload.HttpFileUploader;
import de.evrizo.im.newvisual.HttpUploadNotification;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultiPartEntity extends MultipartEntity {
    
    private final HttpUploadNotification mNotification;
    
    public CustomMultiPartEntity(final HttpUploadNotification notification) {
        super();
        mNotification = notification;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, mNotification));
        
		// Checked after the body is fully written as well, so a cancel that comes after the final
		// write still fails the request.
		if (HttpFileUploader.wasCancelled) {
			throw new IOException("wasCancelled");
		}
    }

    public static class CountingOutputStream extends FilterOutputStream {
        
        private final HttpUploadNotification mNotification;
        /**
         * Running byte count for one writeTo call; it starts at 0 because each call creates a new
         * stream.
         */
        private long transferred;

        public CountingOutputStream(final OutputStream out, final HttpUploadNotification notification) {
            super(out);
            mNotification = notification;
            this.transferred = 0;
        }

        public void write(byte[] b, int off, int len) throws IOException {
			if (HttpFileUploader.wasCancelled) {
				throw new IOException("wasCancelled");
			}
			out.write(b, off, len);
			transferred += len;
			// The long total is cast to int, so counts above Integer.MAX_VALUE wrap around.
			mNotification.update((int) transferred);
		}
        
        public void write(int b) throws IOException {
			if (HttpFileUploader.wasCancelled) {
				throw new IOException("wasCancelled");
			}
			out.write(b);
			transferred++;
			mNotification.update((int) transferred);
		}
    }
}
