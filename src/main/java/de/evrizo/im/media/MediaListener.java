package de.evrizo.im.media;

public interface MediaListener {
	/**
	 * The preview of url, a link in the dialog dialogKey, has finished loading (or failed).
	 */
	void mediaDownloaded(String dialogKey, String url);
}
