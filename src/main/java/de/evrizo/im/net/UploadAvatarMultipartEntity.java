/*
 * Multipart entity that reports upload progress. writeTo wraps the target stream in a
 * CountingOutputStream. That stream forwards each chunk, passes the running byte total to the
 * HttpUploadNotification, and calls finished once the total equals the entity's content length. A
 * null stream writes nothing.
 */
package de.evrizo.im.net;

import de.evrizo.im.newvisual.HttpUploadNotification;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class UploadAvatarMultipartEntity extends MultipartEntity {

    private final HttpUploadNotification listener;

    public UploadAvatarMultipartEntity(final HttpUploadNotification listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        if (outstream != null) {
            // The total is taken from the content length before any bytes are written.
            super.writeTo(new CountingOutputStream(outstream,
                    this.listener, getContentLength()));
        }
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final HttpUploadNotification notification;
        /**
         * Only bytes passed through the three-argument write are counted, because single-byte
         * writes go straight to the wrapped stream.
         */
        private int transferred;
        private float length;

        public CountingOutputStream(final OutputStream out,
                final HttpUploadNotification listener, float length) {
            super(out);
            this.notification = listener;
            this.transferred = 0;
            this.length = length;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.transferred += len;
            if (notification != null) {
                notification.update(this.transferred);
                // Needs an exact match. With a length of 1000 and chunks of 400 and 600,
                // update(400) and update(1000) are followed by finished, while an unknown length
                // of -1 never matches.
                if (this.transferred == this.length) {
                    notification.finished();
                }
            }
        }

    }
}
