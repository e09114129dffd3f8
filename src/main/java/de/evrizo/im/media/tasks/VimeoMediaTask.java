package de.evrizo.im.media.tasks;

import org.apache.commons.lang.StringUtils;

public class VimeoMediaTask extends MediaTask {

	public VimeoMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	/**
	 * A video link ends with the numeric id of the video.
	 */
	@Override
	public boolean checkUrl() {
		String id = mUri.getLastPathSegment();
		return StringUtils.isNotEmpty(id) && StringUtils.isNumeric(id);
	}

	@Override
	protected String getPreviewUrl() throws Exception {
		return readOEmbed("https://vimeo.com/api/oembed.json?url=");
	}
}
