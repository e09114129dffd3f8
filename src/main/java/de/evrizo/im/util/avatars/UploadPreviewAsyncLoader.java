/*
 * Builds a small preview bitmap for a file being uploaded. Image files are decoded from disk and
 * voice files use the theme's audio icon; any other file yields an empty result. The longer side
 * is shrunk to the preview limit with the aspect ratio kept. Only OutOfMemoryError is caught; it
 * is logged and also yields an empty result.
 */
package de.evrizo.im.util.avatars;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.Message;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.Utils;

public class UploadPreviewAsyncLoader extends AsyncImageLoader<String> {
	@Override
	public ImageLoadResult getBitmap(String filePath) {
		try{
			Bitmap res = null;
			if (Utils.isImage(filePath)) {
				res = BitmapFactory.decodeFile(filePath);
			} else if (Utils.isVoice(filePath)) {
				res = BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), 
						ThemeUtils.getUploadFile_AudioResourceId());
			}
			
			if (res != null) {
				float realWidth = res.getWidth();
				float realHeight = res.getHeight();
				
				float width = realWidth;
				float height = realHeight;
				
				// Both ratios are computed up front, but each is used only when its side is the
				// longer one and exceeds the limit.
				float wScale = Message.PREVIEW_WIDTH / realWidth;
				float hScale = Message.PREVIEW_HEIGHT / realHeight;
	
				// Example: a 400x800 image whose height exceeds PREVIEW_HEIGHT becomes
				// PREVIEW_HEIGHT tall and 400 * PREVIEW_HEIGHT / 800 wide. Square images take the
				// width branch.
				if (realHeight > realWidth) {
					if ((int) realHeight > Message.PREVIEW_HEIGHT) {
						height = Message.PREVIEW_HEIGHT;
						
						width = realWidth * hScale;
					}
				} else {
					if ((int) realWidth > Message.PREVIEW_WIDTH) {
						width = Message.PREVIEW_WIDTH;

						height = realHeight * wScale;
					}
				}
				// The bitmap is rescaled even when no dimension changed. The int casts drop
				// fractional pixels.
				res = Bitmap.createScaledBitmap(res, (int) width, (int) height, true);
				
				return new ImageLoadResult(new BitmapDrawable(res), null);
			}
		} catch(OutOfMemoryError e) {
			Logger.e("UploadPreviewAsyncLoader.getBitmap() outOfMemoryError: " + filePath, e);
		}
		return new ImageLoadResult(null, null);
	}
}
