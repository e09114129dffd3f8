package de.evrizo.im.media.tasks;

import de.evrizo.im.media.MediaData;

public interface MediaLoaderCallBack {
	/**
	 * Called on the task's thread with the finished preview, a failed one included.
	 */
	void onMediaPreviewLoaded(MediaData data);
}
