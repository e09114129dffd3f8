package de.evrizo.im.media.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import de.evrizo.im.media.MediaData;
import de.evrizo.im.media.MediaPathHelper;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Makes the preview of one media link: a 200x150 image, kept in the media folder under the MD5 of
 * the link, and a title (the page's title where the site gives one, else the link).
 */
public abstract class MediaTask implements Runnable {
	private static final int PREVIEW_WIDTH = 200;
	private static final int PREVIEW_HEIGHT = 150;
	private static final int TIMEOUT = 20000;

	protected final String mUrl;
	protected final Uri mUri;
	protected String mTitle;
	private final MediaLoaderCallBack mCallBack;

	public MediaTask(String url, MediaLoaderCallBack callBack) {
		mUrl = url;
		mUri = Uri.parse(url);
		mCallBack = callBack;
	}

	/**
	 * True when the link is one this task can make a preview for.
	 */
	public abstract boolean checkUrl();

	/**
	 * The address of the preview image. It may set mTitle.
	 */
	protected abstract String getPreviewUrl() throws Exception;

	@Override
	public void run() {
		MediaData data = new MediaData();
		data.setUrl(mUrl);
		try {
			String path = MediaPathHelper.composeMediaPath(Utils.getMD5(mUrl));
			Bitmap bitmap = new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
			if (bitmap == null) {
				InputStream in = openStream(getPreviewUrl());
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				if (bitmap == null) {
					throw new IOException("No image for " + mUrl);
				}
				bitmap = Bitmap.createScaledBitmap(bitmap, PREVIEW_WIDTH, PREVIEW_HEIGHT, true);
				save(bitmap, path);
			}
			data.setImage(bitmap);
			data.setTitle(mTitle != null ? mTitle : mUrl);
		} catch (Throwable e) {
			Logger.w("Media preview failed for " + mUrl, e);
			data.setFailed(true);
			data.setTitle(mUrl);
		}
		mCallBack.onMediaPreviewLoaded(data);
	}

	private static void save(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Logger.w("Can't save media preview " + path, e);
		}
	}

	protected static InputStream openStream(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection.getInputStream();
	}

	/**
	 * Asks the site's oEmbed endpoint about the link: sets mTitle and returns the thumbnail address.
	 */
	protected String readOEmbed(String endpoint) throws Exception {
		JSONObject json = new JSONObject(Utils.readString(openStream(endpoint + URLEncoder.encode(mUrl, "UTF-8"))));
		mTitle = json.optString("title", null);
		return json.getString("thumbnail_url");
	}

	/**
	 * The path segment after the given one, or null.
	 */
	protected String segmentAfter(String segment) {
		int i = mUri.getPathSegments().indexOf(segment);
		return i >= 0 && i + 1 < mUri.getPathSegments().size() ? mUri.getPathSegments().get(i + 1) : null;
	}
}
