package de.evrizo.im.media.tasks;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TwitPicMediaTask extends MediaTask {

	public TwitPicMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	/**
	 * A picture link: /ID.
	 */
	@Override
	public boolean checkUrl() {
		List<String> segments = mUri.getPathSegments();
		return segments.size() == 1 && StringUtils.isAlphanumeric(segments.get(0));
	}

	@Override
	protected String getPreviewUrl() {
		return "http://twitpic.com/show/thumb/" + mUri.getLastPathSegment();
	}
}
