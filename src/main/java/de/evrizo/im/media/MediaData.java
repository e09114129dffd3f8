package de.evrizo.im.media;

import android.graphics.Bitmap;

/**
 * The preview of a media link: its image and title, and whether it is still loading or failed.
 */
public class MediaData {
	private Bitmap mBitmap;
	private String mUrl;
	private String mTitle;
	private boolean mLoading;
	private boolean mFailed;

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public boolean isLoading() {
		return mLoading;
	}

	public void setLoading(boolean loading) {
		mLoading = loading;
	}

	public boolean isFailed() {
		return mFailed;
	}

	public void setFailed(boolean failed) {
		mFailed = failed;
	}
}
