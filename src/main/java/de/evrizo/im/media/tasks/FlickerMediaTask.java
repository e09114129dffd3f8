package de.evrizo.im.media.tasks;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FlickerMediaTask extends MediaTask {

	public FlickerMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	/**
	 * A photo link: /photos/USER/ID.
	 */
	@Override
	public boolean checkUrl() {
		List<String> segments = mUri.getPathSegments();
		return segments.size() >= 3 && "photos".equals(segments.get(0)) && StringUtils.isNumeric(segments.get(2));
	}

	@Override
	protected String getPreviewUrl() throws Exception {
		return readOEmbed("https://www.flickr.com/services/oembed/?format=json&url=");
	}
}
