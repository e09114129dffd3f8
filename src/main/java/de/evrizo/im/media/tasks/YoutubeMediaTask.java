package de.evrizo.im.media.tasks;

import org.apache.commons.lang.StringUtils;

public class YoutubeMediaTask extends MediaTask {

	public YoutubeMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	/**
	 * A video link: watch?v=ID, /embed/ID or /v/ID.
	 */
	@Override
	public boolean checkUrl() {
		String id = mUri.getQueryParameter("v");
		if (id == null) {
			id = segmentAfter("embed");
		}
		if (id == null) {
			id = segmentAfter("v");
		}
		return StringUtils.isNotEmpty(id);
	}

	@Override
	protected String getPreviewUrl() throws Exception {
		return readOEmbed("https://www.youtube.com/oembed?format=json&url=");
	}
}
