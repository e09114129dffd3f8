/*
 * Mutable record of one upload that is handed to the listener and the uploader; new instances
 * start NOT_STARTED with zero progress and convertion 0, which HttpFileUploader treats as upload
 * without resizing.
 */
package de.evrizo.im.net.httpupload;

import android.graphics.Bitmap;

public class HttpFileDescriptor {

    public String dialogKey;
    public String fileName;
    public String targetUri;
    public long fileSize;
    public String filePath;
    public Bitmap bitmap;
    public UploadingStates state;
    public int progress;
    public int convertion;

    public HttpFileDescriptor() {
        state = UploadingStates.NOT_STARTED;
        progress = 0;
        convertion = 0;
        bitmap = null;
    }

    public enum UploadingStates {
        NOT_STARTED, IN_PROGRESS, FINISHED, FAILED, CANCELLED;
    }
}
