/*
 * Loads an avatar bitmap from a file path after reading only the image header to check its
 * dimensions. A file that fails the check, because it is too large or its bounds cannot be
 * decoded, is deleted so it is not tried again. On OutOfMemoryError the loader logs the memory
 * state, may show advice to enable compact mode, and asks for garbage collection at most once per
 * 10 seconds across all instances. Every failure returns an ImageLoadResult holding two nulls.
 */
package de.evrizo.im.util.avatars;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileAsyncImageLoader extends AsyncImageLoader<String> {
	
	/**
	 * Time in milliseconds of the last explicit System.gc() call. It is static, so the 10-second
	 * throttle is shared by every loader instance.
	 */
	private static long lastGCcall = 0;
	/**
	 * Largest width and height allowed, in pixels; both limits are inclusive.
	 */
	int mMaxImageSize;

	public FileAsyncImageLoader(int maxImageSize) {
		mMaxImageSize = maxImageSize;
	}
	
	@Override
	public ImageLoadResult getBitmap(String path) {
		ImageLoadResult result = null;
		FileInputStream is = null;
		try {
			// oversized or unreadable files are removed so they are not tried again
			if (!isBitmapSizeCorrect(path)) {
				File file = new File(path);
				if (file.exists()) file.delete(); 
				return new ImageLoadResult(null, null);
			}
			is = new FileInputStream(path);
			// The drawable decodes the whole stream here, so this is where an OutOfMemoryError can
			// occur.
			BitmapDrawable bitmap = new BitmapDrawable(is);
			result = new ImageLoadResult(bitmap, null);
		} catch (OutOfMemoryError oom) {
			Logger.w("OutOfMemory while loading avatar: path=" + path);
			Logger.logMemoryState(IMplusApp.getUpTimeStr(), !SettingsManager.isCompactModeDisabled(), 
					SettingsManager.needShowSmiles(), IMplusApp.getContactList() != null 
					? Integer.valueOf(IMplusApp.getContactList().size()) : null);
			if(SettingsManager.isCompactModeDisabled()) {
				UIUtils.showOutOfMemoryAdviceIfNeeded(IMplusApp.getInstance().getResources()
						.getString(R.string.out_of_memory_advice_enable_compact_mode));
			}

			// Throttles gc calls. Because lastGCcall starts at 0, the first OOM always triggers
			// gc; a second OOM 5000 ms later does not, and one 12000 ms later does.
			if (System.currentTimeMillis() - lastGCcall > 10000) {
				System.gc();
				lastGCcall = System.currentTimeMillis();
			}
			result = new ImageLoadResult(null, null);
		} catch (Exception e) {
			Logger.w("avatar not found for path: " + path);
			result = new ImageLoadResult(null, null);
		} finally {
			try {
				// The stream is closed on every path, and errors while closing are ignored.
				if (is != null) is.close();
			} catch (IOException e) { }
		}
		return result;
	}
	
	/**
	 * Returns true only when the header decodes and both sides fit the limit. With a limit of 96,
	 * 96x96 passes and 97x50 fails. A missing file also returns false.
	 */
	private boolean isBitmapSizeCorrect(String path) {
		File file = new File(path);
		if (!file.exists()) return false;
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixel memory.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		// BitmapFactory reports -1 as the width when it cannot decode the header, so such files
		// also return false.
		if (o.outWidth != -1) {
			if (o.outWidth <= mMaxImageSize && o.outHeight <= mMaxImageSize) {
				return true;
			} else {
				Logger.w("!!! Incorrect image size; path: " + path + "; width: " + o.outWidth + "; height: " + o.outHeight);
			}
		}
		return false;
	}

}
