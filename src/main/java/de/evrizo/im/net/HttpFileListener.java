package de.evrizo.im.net;

import de.evrizo.im.newvisual.HttpUploadNotification;

/**
 * Wraparound interface which should be implemented by listeners who want to wait
 * and response the upload results
 *
 */
public interface HttpFileListener {

	/**
	 * Called before uploading begin. StatusBarNotification could be got here
	 * and later be updated with uploading progress.
	 * @param desc Info about uploading file
	 * @return the uploading notification
	 */
	HttpUploadNotification uploadStarted(HttpFileDescriptor desc);

	/**
	 * Called when the file is uploaded successfully
	 * @param ref Url to the file. <b>Can be null</b>
	 */
	void uploadSucceed(String ref);

	/**
	 * Called then the file uploading failed
	 */
	void uploadFailed();

    /**
     * Called then the file uploading cancelled
     */
    void uploadCanceled();
}
