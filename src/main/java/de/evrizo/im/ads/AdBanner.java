/*
 * Keeps one banner image cached in a file in the app's files directory, shows it in an inflated
 * layout and replaces it when a download finishes. The constructor first decodes whatever file is
 * already stored, then asks AdStore to fetch the URL with its AdsListener. The listener writes the
 * downloaded bytes over that same file and decodes it again into currBitmap. getBannerView builds
 * a new view from currBitmap on each call, falling back to the resource image while no bitmap has
 * been decoded.
 */
package de.evrizo.im.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.implusfull.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AdBanner {

	private AdsListener adsListener;
	private Bitmap currBitmap;
	private int defaultImageId;
	private String Url;
	private String defaultFile;

	public AdBanner(int defaultImageId, String defaultFile, String Url) {
		this.defaultImageId = defaultImageId;
		this.defaultFile = defaultFile;
		this.Url = Url;
		adsListener = new AdsListener();
		// The stored file is decoded before the download is requested, so a banner saved earlier
		// can be shown at once.
		refreshAdsBitmap();
		loadImageFromUrl();
	}

	private void refreshAdsBitmap() {
		try {
			File defaultImgFile = new File(IMplusApp.getInstance()
					.getFilesDir(), defaultFile);

			// If the file is missing or cannot be decoded, the exception is caught below and
			// currBitmap keeps its previous value, which is null on the first call.
			currBitmap = readBannerFile(defaultImgFile);
			Logger.d("Loaded new banner " + currBitmap.getWidth() + "x"
					+ currBitmap.getHeight());
		} catch (Exception e) {
			Logger.e("Can't load ads from file " + defaultFile);
		}
	}

	private void loadImageFromUrl() {
		Logger.i("Loading banner from " + Url);
		AdStore.loadAd(Url, adsListener);
	}

	/**
	 * Banner size is 320 by 50 scaled by DENSITY/160; with a DENSITY of 240 this gives 480 by 75
	 * pixels.
	 */
	private static final int AD_HEIGHT = (int) (50.0 * (IMplusApp.DENSITY / 160.0));

	private static final int AD_WIDTH = (int) (320.0 * (IMplusApp.DENSITY / 160.0));

	private Bitmap readBannerFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		Bitmap imageBitmap = BitmapFactory.decodeByteArray(bytes, 0,
				bytes.length);
		// The image is stretched to exactly AD_WIDTH by AD_HEIGHT whatever its own aspect ratio.
		return Bitmap.createScaledBitmap(imageBitmap, AD_WIDTH, AD_HEIGHT, true);
	}

	private void writeBannerFile(File installation, byte[] bytes)
			throws IOException {

		// Replaces any earlier contents of the file.
		FileOutputStream out = new FileOutputStream(installation);
		out.write(bytes);
		out.flush();
		out.close();
	}

	/**
	 * Call this method to initially get a view with the banner or to refresh
	 * for a new banner.
	 * 
	 * @return new view showing the stored banner, or the default image when
	 *         none is loaded
	 */
	public ViewGroup getBannerView() {
		Logger.i("Displaying own custom banner");
		LayoutInflater inflater = (LayoutInflater) IMplusApp.getInstance()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup contentView = (ViewGroup) inflater.inflate(
				R.layout.ver6_noads_banner_layout, null);
		ImageView img = (ImageView) contentView
				.findViewById(R.id.imageViewLoaded);
		if (currBitmap != null) {
			img.setImageBitmap(currBitmap);
		} else {
			img.setImageResource(defaultImageId);
		}
		// Fixes the returned view to the same size the bitmap was scaled to.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(AD_WIDTH, AD_HEIGHT);
		contentView.setLayoutParams(lp);
		return contentView;
	}

	public void reloadAd(String url) {
		// The old bitmap stays on screen until the new download has been written and decoded.
		Url = url;
		loadImageFromUrl();
	}

	class AdsListener {

		public void adsViewWasLoaded(byte[] byteBuffer) {
			try {

				File defaultImgFile = new File(IMplusApp.getInstance()
						.getFilesDir(), defaultFile);

				writeBannerFile(defaultImgFile, byteBuffer);

			} catch (Exception e) {
				Logger.e("Can't save ads to file " + defaultFile, e);
			}
			// Runs even if the write failed, so it then just decodes the file that was already
			// there.
			refreshAdsBitmap();
		}
	}
}
