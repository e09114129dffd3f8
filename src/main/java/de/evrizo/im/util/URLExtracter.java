package de.evrizo.im.util;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the links in a message text and tells which of them have a media preview (images and
 * the video and photo hosts that MediaCache loads).
 */
public class URLExtracter {

	private static final Pattern URL_PATTERN = Pattern.compile("(?i)\\b(?:https?://|www\\.)[^\\s<>\"]+");

	private static final String[] MEDIA_HOSTS = { "youtube", "vimeo", "flickr", "gyazo", "twitpic", "tinypic" };

	public List<String> extract(String text) {
		final List<String> links = new ArrayList<String>();
		if (text != null) {
			final Matcher m = URL_PATTERN.matcher(text);
			while (m.find()) {
				links.add(m.group());
			}
		}
		return links;
	}

	public boolean isSupportedMediaLink(String link) {
		final String url = link.toLowerCase(Locale.US);
		if (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png") || url.contains(".gif")) {
			return true;
		}
		final String host = Uri.parse(url.startsWith("www.") ? "http://" + url : url).getHost();
		if (host != null) {
			for (String mediaHost : MEDIA_HOSTS) {
				if (host.contains(mediaHost)) {
					return true;
				}
			}
		}
		return false;
	}
}
