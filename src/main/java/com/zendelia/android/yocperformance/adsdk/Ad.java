/*
 * Models an ad as a target link, a banner image, a layer flag and a list of layer exit URIs, and
 * passes it between components as a Parcelable. An ad comes from the public constructors, from a
 * Parcel, or from createFromSnipplet, which runs the markup through a SAX handler. The handler
 * fills a private instance as elements arrive: the target comes from one link element, and the
 * banner, flag and exit URIs come from one image element and its alt text.
 */
package com.zendelia.android.yocperformance.adsdk;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Represents an ad and its associated target uri, banner uri and layer
 * settings.
 */
public final class Ad implements Parcelable {

	/** The ad's link target */
	private Uri mTargetUri;
	/** The ad's banner uri */
	private Uri mBannerUri;
	
	/**
	 * Set only when the banner's alt text has a token exactly equal to "*YAP"; false by default in
	 * every constructor.
	 */
	private boolean mShowLayer;
	/**
	 * Exit URIs in the order found; never null after construction, possibly empty. getLayerExitUri
	 * returns this list itself, so a caller's changes alter the ad.
	 */
	private List<Uri> mLayerExitUri;

	/**
	 * Used only by SnippletParser; target and banner stay null until matching elements are seen.
	 */
	private Ad() {
		mShowLayer = false;
		mLayerExitUri = new ArrayList<Uri>();
	}
	
	/**
	 * Creates a simple instance of ad
	 *
	 * @param targetUri
	 *            the ad's link target
	 * @param bannerUri
	 *            the ad's image
	 */
	public Ad(Uri targetUri, Uri bannerUri) {
		this.mShowLayer = false;
		this.mLayerExitUri = new ArrayList<Uri>();
		this.mTargetUri = targetUri;
		this.mBannerUri = bannerUri;
	}
	
	public Ad(Uri targetUri, Uri bannerUri, boolean showLayer, Uri layerExitUri) {
		this.mTargetUri = targetUri;
		this.mBannerUri = bannerUri;
		this.mShowLayer = showLayer;
		this.mLayerExitUri = new ArrayList<Uri>();
		this.mLayerExitUri.add(layerExitUri);
	}

	public Ad(Parcel parcel) {
		mShowLayer = false;
		mLayerExitUri = new ArrayList<Uri>();
		// Reads must follow writeToParcel's order exactly (target, banner, flag as int, count,
		// then that many URIs); changing one side alone misaligns every later read.
		mTargetUri = (Uri) parcel.readParcelable(null);
		mBannerUri = (Uri) parcel.readParcelable(null);
		mShowLayer = parcel.readInt() != 0;
		int size = parcel.readInt();
		for (int x = 0; x < size; x++) {
			mLayerExitUri.add((Uri) parcel.readParcelable(null));
		}
	}

	/**
	 * Creates an instance of an ad from the snipplet returned by the server.
	 *
	 * @param snipplet
	 *            a standards compliant XHTML snipplet as returned by the ad
	 *            server. Must not be empty.
	 */
	public static Ad createFromSnipplet(String snipplet) throws SAXException {
		if (snipplet == null || snipplet.length() == 0) {
			throw new IllegalArgumentException("Snipplet empty");
		}

		SnippletParser parser = new SnippletParser();
		Xml.parse(snipplet, parser);
		// With no matching a or img element, the result has null target and banner and no exit
		// URIs, and no error is raised.
		return parser.getAd();
	}

	/**
	 * Returns the link target for this ad.
	 *
	 * @return the link uri
	 */
	public Uri getTargetUri() {
		return mTargetUri;
	}

	/**
	 * Returns the link target for the banner of this ad.
	 *
	 * @return the banner link uri
	 */
	public Uri getBannerUri() {
		return mBannerUri;
	}
	
	public boolean isShowLayer() {
		return mShowLayer;
	}
		
	public List<Uri> getLayerExitUri() {
		return mLayerExitUri;
	}


	public static final Parcelable.Creator<Ad> CREATOR = new Parcelable.Creator<Ad>() {
		@Override
		public Ad createFromParcel(Parcel source) {
			return new Ad(source);
		}

		@Override
		public Ad[] newArray(int size) {
			return new Ad[size];
		}

	};

	public static Parcelable.Creator<Ad> getCreator() {
		return CREATOR;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mTargetUri, 0);
		dest.writeParcelable(mBannerUri, 0);
		dest.writeInt(mShowLayer ? 1 : 0);
		dest.writeInt(mLayerExitUri.size());
		for (Uri uri : mLayerExitUri) {
			dest.writeParcelable(uri, 0);
		}
	}


	private static class SnippletParser extends DefaultHandler {

		private final Ad mAd = new Ad();

		/**
		 * Used with matches(), so the whole token must be "*YAP"; the backslash makes the asterisk
		 * literal.
		 */
		private static final Pattern mShowLayerPattern = Pattern.compile("\\*YAP");

		/**
		 * Used with find(); group 1 is everything after the first "URL:" to the end of the token.
		 */
		private static final Pattern mLayerExitUriPattern = Pattern.compile("URL:(.+)");


		public Ad getAd() {
			return mAd;
		}
			
		/** Parses the ';' separated alt text for layer flag and exit uris */
		private void parseAltText(String altText) {
			if (altText == null || altText.length() == 0) {
				return;
			}
	
			String tAltText[] = altText.split( ";" );
			
			for (String s : tAltText) {
				if (mShowLayerPattern.matcher(s).matches()) {
					mAd.mShowLayer = true;
					Log.i("YAP", "asd");
					continue;
				}
				
				String foundUrl = match(mLayerExitUriPattern, s);
				if(null != foundUrl) {
					mAd.mLayerExitUri.add(Uri.parse(foundUrl));
				}
				
				if (s.startsWith("http://")) {
					mAd.mLayerExitUri.add(Uri.parse(s));
					Log.i("notYAP", s);
					continue;
				}
			}
		}
		
		/**
		 * Returns the first group of the first match anywhere in txt, or null when there is none.
		 */
		private static String match(Pattern p, String txt) {
			final Matcher m = p.matcher(txt);
			if (m.find()) return m.group(1);
			else return null;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			try {
				if (localName.equals("a")) {
					String id = attributes.getValue("id");
					// Only these exact ids count; a later matching element overwrites an earlier
					// one's URI.
					if ("AdMobileLink".equals(id)) {
						mAd.mTargetUri = Uri.parse(attributes.getValue("href"));
					}
				} else if (localName.equals("img")) {
					String id = attributes.getValue("id");
					if ("AdMobileImg".equals(id)) {
						mAd.mBannerUri = Uri.parse(attributes.getValue("src"));
						parseAltText(attributes.getValue("alt"));
					}
				}
			} catch (NullPointerException ex) {
				throw new SAXException("Invalid snipplet format");
			}
		}

	}

}
