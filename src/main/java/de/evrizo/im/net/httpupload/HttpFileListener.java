/*
 * Callbacks from HttpFileUploader; uploadStarted supplies the notification the uploader later
 * marks finished, canceled or failed.
 */
package de.evrizo.im.net.httpupload;

import de.evrizo.im.newvisual.HttpUploadNotification;

public interface HttpFileListener {

    public void uploadSucceed(String ref);

    public void uploadFailed();

    public void uploadCanceled();

    public HttpUploadNotification uploadStarted(HttpFileDescriptor descr);

}
