/*
 * Creates the AdBanner, with its file read and download, only on the first getBannerView call and
 * reuses it afterwards.
 */
package de.evrizo.im.ads;

import android.view.ViewGroup;

public class AdDefaultBanner {

	private int defaultResId;
	private AdBanner realBanner;
	private String bannerUrl;
	private String bannerFile;
	
	public AdDefaultBanner(int defaultResId, String defaultFile, String bannerUrl) {
		this.defaultResId = defaultResId;
		this.bannerUrl = bannerUrl;
		this.bannerFile = defaultFile;
	}
	
	public ViewGroup getBannerView() {
		if (realBanner == null) {
			realBanner = new AdBanner(defaultResId, bannerFile, bannerUrl);
		}
		return realBanner.getBannerView();
	}
	
	/**
	 * Before the banner exists, the URL is only stored and then used when it is created.
	 */
	public void setUrl(String url) {
		bannerUrl = url;
		
		if (realBanner != null) {
			realBanner.reloadAd(url);
		}
	}
}
