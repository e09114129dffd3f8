/*
 * Opens the ad's target URI when the ad view is clicked, in whatever activity handles ACTION_VIEW,
 * using the ad view's context; it also tells the ad view when a popup dialog is dismissed.
 */
package com.zendelia.android.yocperformance.adsdk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

/**
 * A special click listener for ads. Clicking on an ad opens a link in a new activity.
 */
public final class AdClickListener implements View.OnClickListener, DialogInterface.OnDismissListener {

	private final Context mContext;
	private final Ad mAd;
	private final AdView mAdView;

	public AdClickListener(final AdView adView, final Ad ad) {
		mContext = adView.getContext();
		mAd = ad;
		mAdView = adView;
	}

	public void onClick(final View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(mAd.getTargetUri());
		mContext.startActivity(intent);
	}

	/**
	 * Lets the ad view react when its popup dialog closes.
	 */
	public void onDismiss(final DialogInterface dialog) {
		mAdView.onClosePopup();
	}
}
