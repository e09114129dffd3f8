package de.evrizo.im.media.tasks;

import org.apache.commons.lang.StringUtils;

public class TinyPicMediaTask extends MediaTask {

	public TinyPicMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	/**
	 * A picture link: /r/ID/SERVER or view.php?pic=ID&s=SERVER.
	 */
	@Override
	public boolean checkUrl() {
		return getPreviewUrl() != null;
	}

	@Override
	protected String getPreviewUrl() {
		String id = segmentAfter("r");
		String server = id != null ? segmentAfter(id) : null;
		if (id == null) {
			id = mUri.getQueryParameter("pic");
			server = mUri.getQueryParameter("s");
		}
		if (StringUtils.isEmpty(id) || !StringUtils.isAlphanumeric(id) || StringUtils.isEmpty(server) || !StringUtils.isNumeric(server)) {
			return null;
		}
		return "http://i" + server + ".tinypic.com/" + id + ".jpg";
	}
}
