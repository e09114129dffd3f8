package de.evrizo.im.media.tasks;

public class ImageMediaTask extends MediaTask {

	public ImageMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	/**
	 * An image on the web is its own preview.
	 */
	@Override
	public boolean checkUrl() {
		return "http".equalsIgnoreCase(mUri.getScheme()) || "https".equalsIgnoreCase(mUri.getScheme());
	}

	@Override
	protected String getPreviewUrl() {
		return mUrl;
	}
}
