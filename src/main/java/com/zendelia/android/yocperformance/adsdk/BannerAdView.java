package com.zendelia.android.yocperformance.adsdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

/**
 * This view contains a single Ad possible shown not fullscreen. The measurement
 * is done by measuring the image an precalculating the necessary viewport size.
 * 
 */
public class BannerAdView extends AdView {

	private int maxHeight = Integer.MAX_VALUE, maxWidth = Integer.MAX_VALUE;

	private static final float MAX_HEIGHT_PERCENTAGE = 0.2f;

	/**
	 * Width to height ratio used to propose a height when no image is shown
	 **/
	private static final float AD_FORMAT = 6.0f;

	public BannerAdView(Context context) {
		super(context);
	}

	/**
	 * Contructor that stores the allowed maximal offsets in pixels which are
	 * forced when the calculation gives different results
	 * 
	 * @param context
	 *            associated context
	 * @param maxWidth
	 *            maximal allowed view width in Pixel
	 * @param maxHeight
	 *            maximal allowed view height in Pixel
	 */
	public BannerAdView(Context context, int maxWidth, int maxHeight) {
		super(context);
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	public BannerAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * With an image, the view is sized exactly to the image's intrinsic pixels and the parent's
	 * specs are ignored. Without one, the height follows the width at a 6:1 ratio, is capped at
	 * 20% of the display height, and both sides are then clamped to the constructor maxima.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable image = getImage();
		if (image != null) {
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(
							Math.round(image.getIntrinsicWidth()),
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(
							Math.round(image.getIntrinsicHeight()),
							MeasureSpec.EXACTLY));
		} else { // no image -> CalculateSize
			double calcWidth = MeasureSpec.getSize(widthMeasureSpec);
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);

			double calcHeight = MeasureSpec.getSize(heightMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);

			// An unspecified width gives no base for the ratio, and an exact height must be kept,
			// so the parent's specs pass through unchanged.
			if (widthMode == MeasureSpec.UNSPECIFIED
					|| heightMode == MeasureSpec.EXACTLY) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// Example: a 480 px width proposes 80 px; on an 800 px display the cap is 160 px,
				// so 80 stays.
				double proposedHeight = (calcWidth / AD_FORMAT);

				// So maximum 20% of the screen
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager wm = (WindowManager) this.getContext()
						.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(dm);
				float maxHeightPercent = MAX_HEIGHT_PERCENTAGE
						* (float) dm.heightPixels;
				int maxHeight = Math.round(maxHeightPercent);

				if (proposedHeight > maxHeight) {
					proposedHeight = maxHeight;
				}
				// An exact height never reaches here; with AT_MOST the proposal replaces the limit
				// only when it is smaller.
				if (heightMode == MeasureSpec.UNSPECIFIED
						|| (heightMode == MeasureSpec.AT_MOST && proposedHeight < calcHeight)) {
					calcHeight = proposedHeight;
				}
				if (calcWidth > maxWidth) {
					calcWidth = maxWidth;
				}
				if (calcHeight > this.maxHeight) {
					calcHeight = this.maxHeight;
				}
				super.onMeasure(MeasureSpec.makeMeasureSpec(
						(int) Math.round(calcWidth), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) Math.round(calcHeight),
								MeasureSpec.EXACTLY));

			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// The ad is shown again whenever the view's bounds change.
		if (changed) {
			showAd();
		}
	}

	/**
	 * Banners always take the full available width, whatever the image width.
	 */
	@Override
	protected int measureAdWidth(int range, int imageWidth) {
		return range;
	}
}
