/*
 * Styles the ad views in code and supplies their colour themes, with all sizes given in
 * density-independent units. setScaleFactor stores the screen density, and every later size goes
 * through getPixelValue, so it must run first. Three styling methods fix each child view's text
 * style, padding and RelativeLayout rules so that the children chain below and beside one another
 * by view id. Two lazily built lists of six PopcatTwoColorTheme objects are kept in static fields
 * and handed out either by index or at random.
 */
package com.mividor.mobile.hyperlocalad;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Random;

/**
 * Stateless apart from the static density factor and the two cached theme lists. Every member is
 * static, so callers use the class name and never an instance.
 */
class Styler {

	/**
	 * Pixels per dip, read from the display metrics. It stays at the float default 0 until
	 * setScaleFactor runs, so any size computed before then comes out as 0 pixels.
	 */
	private static float SCALE_FACTOR;

	/**
	 * Cache of the gradient-backed themes. It is null until the first getter call fills it, and is
	 * never cleared after that.
	 */
	private static ArrayList<PopcatTwoColorTheme> sPopcatTwoColorThemes = null;
	
	/**
	 * Cache of the flat-colour themes, with the same lazy lifetime as sPopcatTwoColorThemes but
	 * built by initAltPopcatTwoColorThemes.
	 */
	private static ArrayList<PopcatTwoColorTheme> sAltPopcatTwoColorThemes = null;

	/**
	 * Must be called before any styling method, because each of them builds its sizes from
	 * SCALE_FACTOR. A later call simply replaces the stored density.
	 */
	public static void setScaleFactor(Context context) {
		// The density is read through the application context, so the value comes from the app's
		// resources and not from the context passed in.
		context = context.getApplicationContext();
		SCALE_FACTOR = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Converts dip to pixels by multiplying by the density and casting to int, which truncates
	 * toward zero. At density 1.5, 44 gives 66, 3 gives 4 (4.5 truncated), and -2 gives -3. At
	 * density 0.75, a 1 dip value becomes 0 pixels.
	 */
	public static int getPixelValue(float dip) {
		return (int) (SCALE_FACTOR * dip);
	}

	/**
	 * Lays out the banner with the logo on the left, the category caption to its right, and the
	 * flipper under the caption. It then gives the flipper a layered background: a white frame
	 * with rounded top corners drawn over a grey gradient.
	 */
	public static void styleBanner(AdBannerView view) {

		// adjust logo
		ImageView logo = view.getLogo();
		// The logo is a fixed 44x44 dip square pinned to the parent's left edge, with 3 dip of top
		// margin.
		LayoutParams logoLayoutParams = new LayoutParams(getPixelValue(44f),
				getPixelValue(44f));
		logoLayoutParams.setMargins(getPixelValue(0f), getPixelValue(3f),
				getPixelValue(0f), getPixelValue(0f));
		logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		logo.setLayoutParams(logoLayoutParams);

		// adjust category caption text view
		TextView categoryCaption = view.getCategoryCaption();
		// The caption is a single bold white line with a faint dark shadow, and it ends in an
		// ellipsis when the text does not fit. The -2 dip top padding moves the text up, which
		// keeps it inside the caption's 17 dip height.
		categoryCaption.setGravity(Gravity.LEFT);
		categoryCaption.setSingleLine();
		categoryCaption.setTextColor(0xFFFFFFFF);
		categoryCaption.setTextSize(13);
		categoryCaption.setPadding(getPixelValue(2f), getPixelValue(-2f),
				getPixelValue(.0f), getPixelValue(0f));
		categoryCaption.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		categoryCaption.setShadowLayer(0.01f, 1.0f, 1.0f, 0x66000000);
		categoryCaption.setEllipsize(TextUtils.TruncateAt.END);

		// Full width and 17 dip tall. The rules below pin the caption's top to the logo's top and
		// its left edge to the logo's right edge, so the caption starts after the logo column.
		LayoutParams categoryCaptionParams = new LayoutParams(
				LayoutParams.FILL_PARENT, getPixelValue(17f));

		// RelativeLayout rules name their anchor by id, so the logo, caption and flipper each need
		// a distinct id inside the same RelativeLayout for this chain to resolve.
		categoryCaptionParams.addRule(RelativeLayout.ALIGN_TOP, logo.getId());
		categoryCaptionParams.addRule(RelativeLayout.RIGHT_OF, logo.getId());
		categoryCaption.setLayoutParams(categoryCaptionParams);

		// adjust link
		ViewGroup.LayoutParams linkParams = new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, getPixelValue(50f));

		// All four padding values are zeroed here, and then a background image is set on the next
		// line.
		view.setPadding(getPixelValue(0f), getPixelValue(0f),
				getPixelValue(0f), getPixelValue(0f));

		// The image is looked up by its key "bannerBg". The banner then gets full-width, 50 dip
		// tall layout params.
		view.setBackgroundDrawable(ImageResources.getImage("bannerBg"));
		view.setLayoutParams(linkParams);

		// setup Flipper
		ViewFlipper flipper = view.getFlipper();

		// flipper background creation...
		float[] outerR = new float[] { getPixelValue(2f), getPixelValue(2f),
				getPixelValue(2f), getPixelValue(2f), 0, 0, 0, 0 };
		// In RoundRectShape, outerR and innerR hold four (x, y) radius pairs in the order
		// top-left, top-right, bottom-right, bottom-left. Only the first two pairs are nonzero, so
		// the top corners are rounded and the bottom corners are square. The 1 dip inset on every
		// side turns the shape into a ring of that thickness.
		RectF inset = new RectF(getPixelValue(1f), getPixelValue(1f),
				getPixelValue(1f), getPixelValue(1f));
		float[] innerR = new float[] { getPixelValue(2f), getPixelValue(2f),
				getPixelValue(2f), getPixelValue(2f), 0, 0, 0, 0 };

		// The ring is painted white, while its hollow centre is left unpainted, so whatever layer
		// sits beneath it shows through.
		ShapeDrawable flipperDrawable = new ShapeDrawable(new RoundRectShape(
				outerR, inset, innerR));
		// When this drawable becomes part of the view's background, its padding feeds into the
		// view's padding. That insets the flipper's children by 2 dip horizontally and 1 dip
		// vertically.
		flipperDrawable.setPadding(getPixelValue(2f), getPixelValue(1f),
				getPixelValue(2f), getPixelValue(1f));
		flipperDrawable.getPaint().setColor(0xFFFFFFFF);

		// the line-width gradient
		GradientDrawable lineWidthGradient = new GradientDrawable(
				Orientation.TOP_BOTTOM, new int[] { 0xFFFAFAFA, 0xFFEEEEEE }); // neutral
																				// gray
		lineWidthGradient.setCornerRadius(getPixelValue(2f));
		// The gradient's corner radius matches the ring's 2 dip corners, so the gray fill does not
		// poke out past the rounded frame.
		lineWidthGradient.setGradientCenter(0.0f, 0.23f);
		// The bounds copied here come from a drawable that has not been laid out yet.
		// LayerDrawable assigns every layer's bounds again whenever its own bounds change.
		lineWidthGradient.setBounds(flipperDrawable.getBounds());

		// fusion
		LayerDrawable flipperBgDrawable = new LayerDrawable(new Drawable[] {
				lineWidthGradient, flipperDrawable });

		// LayerDrawable paints its array in order, so the gradient is drawn first and the white
		// ring is drawn on top of it.
		flipper.setBackgroundDrawable(flipperBgDrawable);

		// adjust flipper view
		RelativeLayout.LayoutParams flipperParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Full width with only a 1 dip right margin. The flipper sits below the caption and shares
		// its left edge, so it starts after the logo just as the caption does.
		flipperParams.setMargins(getPixelValue(0f), getPixelValue(0f),
				getPixelValue(1f), getPixelValue(0f));
		flipperParams.addRule(RelativeLayout.BELOW, categoryCaption.getId());
		flipperParams.addRule(RelativeLayout.ALIGN_LEFT, categoryCaption.getId());
		flipper.setLayoutParams(flipperParams);

	}

	/**
	 * Styles a basic ad view as it appears inside the banner. The name runs across the top left
	 * and the distance sits at the top right. Below the name come the rating image and the review
	 * count, with an alternative rating line starting at the left, and a 1 dip border line along
	 * the bottom.
	 */
	public static void styleBasicViewForBanner(AdBasicView view) {

		// The view's own background is fully transparent (alpha 0), so whatever is drawn behind it
		// shows through.
		view.setBackgroundColor(0x00000000);

		// for Name
		TextView name = view.getName();
		// The name box is a fixed 218x15 dip, so long names are cut to one line and end in an
		// ellipsis. The -2 dip top padding lifts the 13sp text so it fits within the 15 dip
		// height.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				getPixelValue(218f), getPixelValue(15f));
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		name.setLayoutParams(params);
		name.setSingleLine();
		name.setEllipsize(TextUtils.TruncateAt.END);
		name.setTextColor(0xFF333333);
		name.setTextSize(13f);
		name.setPadding(getPixelValue(0f), getPixelValue(-2f), getPixelValue(0f),
				getPixelValue(0f));
		name.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		name.setShadowLayer(0.1f, 1.0f, 1.0f, 0xFFFFFFFF);

		// for Distance
		TextView distance = view.getDistance();
		// The distance text is right-aligned in a 44x17 dip box pinned to the parent's right edge.
		// The 1 dip right padding keeps the text off the edge.
		distance.setGravity(Gravity.RIGHT);
		RelativeLayout.LayoutParams distanceParams = new RelativeLayout.LayoutParams(
				getPixelValue(44), getPixelValue(17f));
		distance.setSingleLine();
		distance.setTextColor(0xFF333333);
		distance.setTextSize(11f);
		distance.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		distanceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		distance.setPadding(getPixelValue(0f), getPixelValue(0f), getPixelValue(1f),
				getPixelValue(0f));
		distance.setShadowLayer(0.1f, 1.0f, 1.0f, 0xFFFFFFFF);
		distance.setLayoutParams(distanceParams);

		// for rating
		ImageView rating = view.getRating();
		// The rating image is 55x11 dip and sits directly under the name at the left. The review
		// count is then placed relative to it.
		RelativeLayout.LayoutParams ratingLayoutParams = new RelativeLayout.LayoutParams(
				getPixelValue(55f), getPixelValue(11f));
		ratingLayoutParams.addRule(RelativeLayout.BELOW, name.getId());
		rating.setLayoutParams(ratingLayoutParams);

		// for number or reviews
		TextView reviewTextView = view.getNumReviews();
		reviewTextView.setGravity(Gravity.LEFT);
		reviewTextView.setSingleLine();
		reviewTextView.setTextColor(0xFF787878);
		reviewTextView.setTextSize(11f);
		reviewTextView.setPadding(getPixelValue(0f), getPixelValue(-2f),
				getPixelValue(0f), getPixelValue(0f));
		reviewTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		reviewTextView.setShadowLayer(0.1f, 1.0f, 1.0f, 0xFFFFFFFF);
		RelativeLayout.LayoutParams reviewTextViewParams = new RelativeLayout.LayoutParams(
				getPixelValue(150f), getPixelValue(12f));
		// The review count is placed to the right of the rating image and also below the name, so
		// the two sit on the same row.
		reviewTextViewParams.addRule(RelativeLayout.RIGHT_OF, rating.getId());
		reviewTextViewParams.addRule(RelativeLayout.BELOW, name.getId());
		reviewTextView.setLayoutParams(reviewTextViewParams);

		// adjust alt rating string
		TextView altRatingStringTextView = view.getAltRatingString();
		altRatingStringTextView.setGravity(Gravity.LEFT);
		altRatingStringTextView.setMaxLines(1);
		altRatingStringTextView.setTextColor(0xFF787878);
		altRatingStringTextView.setTextSize(11f);
		altRatingStringTextView.setPadding(getPixelValue(0f), getPixelValue(-2f),
				getPixelValue(0f), getPixelValue(0f));
		altRatingStringTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		altRatingStringTextView.setShadowLayer(0.1f, 1.0f, 1.0f, 0xFFFFFFFF);
		// The alternative rating text is 275 dip wide and placed below the name with no horizontal
		// rule, so it starts at the parent's left edge on the same row as the rating image.
		RelativeLayout.LayoutParams altRatingStringTextViewParams = new RelativeLayout.LayoutParams(
				getPixelValue(275f), getPixelValue(14f));
		altRatingStringTextViewParams.addRule(RelativeLayout.BELOW, name.getId());
		altRatingStringTextView.setLayoutParams(altRatingStringTextViewParams);

		// A 273 dip by 1 dip light grey strip aligned to the parent's bottom, which acts as a
		// separator line under the content.
		View contentBottomBorder = view.getBannerBottomBorder();
		contentBottomBorder.setBackgroundColor(0xFFEEEEEE);
		RelativeLayout.LayoutParams layoutParamsBotBr = new RelativeLayout.LayoutParams(
				getPixelValue(273f), getPixelValue(1f));
		layoutParamsBotBr.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		contentBottomBorder.setLayoutParams(layoutParamsBotBr);

	}

	/**
	 * Styles the basic ad view for the detailed (MIP) layout. It uses the same child arrangement
	 * as the banner version but with larger sizes, a 15sp black name, and small margin nudges
	 * between the rating and the review count.
	 */
	public static void styleBasicViewForMIP(AdBasicView view) {

		// for Name
		TextView name = view.getName();
		name.setSingleLine();
		name.setTextColor(0xFF000000);
		name.setTextSize(15f);
		name.setPadding(getPixelValue(5f), getPixelValue(0f), getPixelValue(0f),
				getPixelValue(2f));
		name.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		name.setShadowLayer(0.1f, 1.0f, 1.0f, 0xFFFFFFFF);
		name.setEllipsize(TextUtils.TruncateAt.END);
		// for adjusting layout
		RelativeLayout.LayoutParams nameLayoutParams = new RelativeLayout.LayoutParams(
				getPixelValue(260f), getPixelValue(22f));
		// The name is 260x22 dip, pinned left, with 3 dip of top margin. The following views
		// anchor below it by the name's id.
		nameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		nameLayoutParams.setMargins(getPixelValue(0f), getPixelValue(3f),
				getPixelValue(0f), getPixelValue(0f));
		name.setLayoutParams(nameLayoutParams);

		// distance
		TextView distance = view.getDistance();
		// The distance sits in a 50x25 dip box at the right edge. Its padding of 5 dip top and 7
		// dip right moves the right-aligned text down and away from the edge.
		distance.setGravity(Gravity.RIGHT);
		distance.setPadding(getPixelValue(0f), getPixelValue(5f), getPixelValue(7f),
				getPixelValue(0f));
		distance.setSingleLine();
		distance.setTextColor(0xFF333333);
		distance.setTextSize(11f);
		distance.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		distance.setShadowLayer(0.1f, 1.0f, 1.0f, 0xFFFFFFFF);
		RelativeLayout.LayoutParams distanceParams = new RelativeLayout.LayoutParams(
				getPixelValue(50f), getPixelValue(25f));
		distanceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		distance.setLayoutParams(distanceParams);

		ImageView rating = view.getRating();
		// The rating image is 86x15 dip, placed under the name, with a -1 dip right margin.
		RelativeLayout.LayoutParams ratingLayoutParams = new RelativeLayout.LayoutParams(
				getPixelValue(86f), getPixelValue(15f));
		ratingLayoutParams.addRule(RelativeLayout.BELOW, name.getId());
		ratingLayoutParams.setMargins(getPixelValue(0f), getPixelValue(0f),
				getPixelValue(-1f), getPixelValue(0f));
		rating.setLayoutParams(ratingLayoutParams);

		TextView numReviews = view.getNumReviews();
		numReviews.setGravity(Gravity.LEFT);
		// The review count is placed right of the rating image and below the name. Its -5 dip left
		// margin pulls it 5 dip back over the rating's area, which closes the gap between them.
		// Its 10 dip bottom padding comes from the padding set further below.
		RelativeLayout.LayoutParams reviewsParams = new RelativeLayout.LayoutParams(
				getPixelValue(100f), getPixelValue(22f));
		reviewsParams.setMargins(getPixelValue(-5f), getPixelValue(0f),
				getPixelValue(0f), getPixelValue(0f));
		reviewsParams.addRule(RelativeLayout.RIGHT_OF, rating.getId());
		reviewsParams.addRule(RelativeLayout.BELOW, name.getId());
		numReviews.setSingleLine();
		numReviews.setTextColor(0xFF505050);
		numReviews.setTextSize(12f);
		numReviews.setPadding(getPixelValue(0f), getPixelValue(0f), getPixelValue(0f),
				getPixelValue(10f));
		numReviews.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		numReviews.setShadowLayer(0.1f, 1.0f, 1.0f, 0xFFFFFFFF);
		numReviews.setLayoutParams(reviewsParams);

		// adjust alt rating string
		TextView altRatingStringTextView = view.getAltRatingString();
		altRatingStringTextView.setGravity(Gravity.LEFT);
		altRatingStringTextView.setMaxLines(1);
		altRatingStringTextView.setTextColor(0xFF787878);
		altRatingStringTextView.setTextSize(11f);
		altRatingStringTextView.setPadding(getPixelValue(0f), getPixelValue(-2f),
				getPixelValue(0f), getPixelValue(0f));
		altRatingStringTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		altRatingStringTextView.setShadowLayer(0.1f, 1.0f, 1.0f, 0xFFFFFFFF);
		RelativeLayout.LayoutParams altRatingStringTextViewParams = new RelativeLayout.LayoutParams(
				getPixelValue(275f), getPixelValue(14f));
		// The 5 dip left margin lines this text up with the name, whose own text is indented by 5
		// dip of left padding.
		altRatingStringTextViewParams.setMargins(getPixelValue(5f),
				getPixelValue(0f), getPixelValue(0f), getPixelValue(0f));
		altRatingStringTextViewParams.addRule(RelativeLayout.BELOW, name.getId());
		altRatingStringTextView.setLayoutParams(altRatingStringTextViewParams);

	}

	/**
	 * Builds the expanded ad layout as a vertical chain of rules. The basic view is at the top,
	 * then the call and "Maps & More" buttons side by side, then the address, the opening hours,
	 * an optional description and an optional banner image, and a gradient border below whichever
	 * of these is last. The background of both buttons swaps between image keys as they are
	 * touched.
	 */
	public static void styleDetailedView(final AdView view, Context context) {

		RelativeLayout.LayoutParams topLineParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, getPixelValue(5f));

		// The basic view is made to wrap its content. Everything else in the chain is placed below
		// it by id.
		AdBasicView basicView = view.getBasicView();
		// Wraps content horizontally and vertically.
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		basicView.setLayoutParams(params2);

		// The call button is 150x37 dip, placed below the basic view with margins of 4 dip left
		// and 5 dip right. Its text sits on a background image instead of the platform button
		// style.
		Button callButton = view.getCallButton();
		callButton.setTextSize(16f);
		callButton.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		callButton.setShadowLayer(0.01f, 1.0f, 1.0f, 0xFFFFFFFF);
		callButton.setPadding(getPixelValue(0f), getPixelValue(0f),
				getPixelValue(0f), getPixelValue(0f));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				getPixelValue(150f), getPixelValue(37f));
		params.addRule(RelativeLayout.BELOW, basicView.getId());
		params.setMargins(getPixelValue(4f), getPixelValue(0f), getPixelValue(5f),
				getPixelValue(0f));
		callButton.setLayoutParams(params);
		callButton.setBackgroundDrawable(ImageResources.getImage("mbuttonNormal"));

		// One listener serves both buttons, because it acts on the view it is handed and not on a
		// captured button. On ACTION_DOWN it shows the pressed image, and on ACTION_UP it restores
		// the normal image. Returning false leaves the event unconsumed, so the button's own click
		// handling still runs.
		OnTouchListener buttonTouchListener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundDrawable(ImageResources
							.getImage("mbuttonPressed"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundDrawable(ImageResources
							.getImage("mbuttonNormal"));
				}

				return false;

			}

		};

		// The enabled state is read once, here. A button that is disabled at this moment gets the
		// disabled image and no touch listener, so enabling it later will not bring back the
		// pressed-state swapping.
		if (callButton.isEnabled()) {
			callButton.setOnTouchListener(buttonTouchListener);
		} else {
			callButton.setBackgroundDrawable(ImageResources
					.getImage("mbuttonDisable"));
		}

		// The label is fixed in code and not taken from the ad data. The button is the same 150x37
		// dip size as the call button.
		Button webButton = view.getMoreInfoButton();
		webButton.setText("Maps & More");
		webButton.setTextColor(0xFF0077BB);
		webButton.setTextSize(16f);
		webButton.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		webButton.setShadowLayer(0.01f, 1.0f, 1.0f, 0xFFFFFFFF);
		webButton.setPadding(getPixelValue(0f), getPixelValue(0f), getPixelValue(0f),
				getPixelValue(0f));
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				getPixelValue(150f), getPixelValue(37f));

		// Aligning its top with the call button and placing it to the right of that button puts
		// both buttons on one row. A 10 dip right margin keeps it off the edge.
		params1.addRule(RelativeLayout.ALIGN_TOP, callButton.getId());
		params1.setMargins(getPixelValue(0f), getPixelValue(0f),
				getPixelValue(10f), getPixelValue(0f));
		params1.addRule(RelativeLayout.RIGHT_OF, callButton.getId());
		webButton.setLayoutParams(params1);
		webButton.setBackgroundDrawable(ImageResources
				.getImage("mbuttonNormal"));
		webButton.setOnTouchListener(buttonTouchListener);

		// Address Text
		TextView address = view.getAddress();

		address.setGravity(Gravity.LEFT);
		address.setTextColor(0xFF000000);
		address.setTextSize(13f);
		address.setPadding(getPixelValue(7f), getPixelValue(2f),
				getPixelValue(0f), getPixelValue(0f));
		address.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		address.setShadowLayer(0.1f, 1.0f, 1.0f, 0xFFFFFFFF);
		RelativeLayout.LayoutParams addressTextViewParams = new RelativeLayout.LayoutParams(
				getPixelValue(300f), LayoutParams.WRAP_CONTENT);
		// The address anchors below the web button, which shares the call button's row, so the
		// address starts under that row of buttons.
		addressTextViewParams.addRule(RelativeLayout.BELOW, webButton.getId());
		address.setLayoutParams(addressTextViewParams);

		// Open Hour Text
		TextView openHours = view.getOpenHours();
		openHours.setPadding(getPixelValue(7f), getPixelValue(0f),
				getPixelValue(0f), getPixelValue(0f));
		RelativeLayout.LayoutParams hourParams = new RelativeLayout.LayoutParams(
				getPixelValue(300f), LayoutParams.WRAP_CONTENT);
		// Each text block is 300 dip wide with wrapping height, so each grows to fit its text and
		// pushes the next block down.
		hourParams.addRule(RelativeLayout.BELOW, address.getId());
		openHours.setLayoutParams(hourParams);

		// Description
		TextView description = view.getDescription();
		// The description may be absent. When it is null it is skipped here and also skipped as an
		// anchor for the banner image and the border.
		if (description != null) {
			description.setGravity(Gravity.LEFT);
			RelativeLayout.LayoutParams descrParams = new RelativeLayout.LayoutParams(
					getPixelValue(300f), LayoutParams.WRAP_CONTENT);
			descrParams.addRule(RelativeLayout.BELOW, openHours.getId());
			description.setLayoutParams(descrParams);
		}

		// Like the description, the banner image may be absent.
		ImageView bannerImageView = view.getBannerImage();
		if (bannerImageView != null) {
			bannerImageView.setPadding(getPixelValue(7f), getPixelValue(5f),
					getPixelValue(0f), getPixelValue(10f));
			RelativeLayout.LayoutParams bannerImageParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			bannerImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			// The image anchors to the lowest text block that exists, checked in the order
			// description, then opening hours, then address. For example, with no description it
			// sits below the opening hours.
			TextView prevView = description;
			if (prevView == null)
				prevView = openHours;
			if (prevView == null)
				prevView = address;

			bannerImageParams.addRule(RelativeLayout.BELOW, prevView.getId());
			bannerImageView.setLayoutParams(bannerImageParams);

		}

		// The whole detailed view gets an opaque white background.
		view.setBackgroundColor(0xFFFFFFFF);

		// The bottom border is 5 dip tall and full width, filled with a vertical gradient from
		// darker to lighter grey. The gradient is wrapped in a single-layer LayerDrawable.
		View MIPBottomBorder = view.getDetailedBottomBorder();
		RelativeLayout.LayoutParams layoutParamsBottomBorder = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				Styler.getPixelValue(5f));

		GradientDrawable detailedItemBottomBorderGradient = new GradientDrawable(
				Orientation.TOP_BOTTOM,
				new int[] { 0xFF7F7F7F, 0xFFCECECE });

		LayerDrawable bottomBorderDrawable = new LayerDrawable(
				new Drawable[] { detailedItemBottomBorderGradient });

		MIPBottomBorder.setBackgroundDrawable(bottomBorderDrawable);

		layoutParamsBottomBorder.addRule(RelativeLayout.ALIGN_BOTTOM);
		// The border is placed below the last block present, in priority order: banner image, then
		// description, then opening hours, then address. This matches the order in which those
		// blocks stack.
		if (bannerImageView != null){
			layoutParamsBottomBorder.addRule(RelativeLayout.BELOW,
				bannerImageView.getId());
		} else if (description != null) {
			layoutParamsBottomBorder.addRule(RelativeLayout.BELOW,
				description.getId());
		} else if (openHours != null) {
			layoutParamsBottomBorder.addRule(RelativeLayout.BELOW,
				openHours.getId());
		} else {
			layoutParamsBottomBorder.addRule(RelativeLayout.BELOW,
				address.getId());
		}

		MIPBottomBorder.setLayoutParams(layoutParamsBottomBorder);
	}

	/**
	 * Builds the theme list on first use and returns one of its entries chosen uniformly at
	 * random. A new Random is created on every call. With six themes the index falls in 0 to 5.
	 */
	public static PopcatTwoColorTheme getRandomPopcatTwoColorTheme() {
		if (sPopcatTwoColorThemes == null) {
			initPopcatTwoColorThemes();   
		}

		int count = sPopcatTwoColorThemes.size();
		Random rand = new Random();
		// nextInt throws on a bound of 0, so this depends on the list never being empty. The init
		// method always adds six entries.
		int index = rand.nextInt(count);
		return sPopcatTwoColorThemes.get(index);
	}
	
	/**
	 * Returns the theme at a fixed position, building the list first if needed. Any index outside
	 * 0 to 5 makes ArrayList throw IndexOutOfBoundsException.
	 */
	public static PopcatTwoColorTheme getPopcatTwoColorTheme(int index) {
		if (sPopcatTwoColorThemes == null) {
			initPopcatTwoColorThemes();   
		}
		
		return sPopcatTwoColorThemes.get(index);
	}

	/**
	 * Fills the cache with six themes. Each one pairs a StateListDrawable background with a set of
	 * text and category colours. Themes 0 to 2 use light gradients with dark listing text and are
	 * tagged LIGHT_PALETTE. Themes 3 to 5 use dark gradients with light text and are tagged
	 * DARK_PALETTE.
	 */
	private static void initPopcatTwoColorThemes() {
		sPopcatTwoColorThemes = new ArrayList<PopcatTwoColorTheme>();

		// 
		// theme 0
		// 
		ShapeDrawable tempDrawable = new ShapeDrawable(new RectShape());
		// A single low-alpha rectangle is created once and reused as the pressed and focused image
		// in every theme in this list.
		tempDrawable.getPaint().setColor(0x22666666);
		// StateListDrawable uses the first entry whose state set matches. So pressed is checked
		// first, then focused, and the last entry, which requires neither state, is the resting
		// gradient. Reordering these entries would change which image shows.
		Drawable bannerBackgroundDrawable = new StateListDrawable();
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_pressed }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_focused }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(new int[] {
				-android.R.attr.state_pressed, -android.R.attr.state_focused },
				new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFFFFFFF, 0xFFB6C1DB }));
		
		// Every theme in this list uses the same banner background colour and distance text colour
		// (both 0xFFFFFFFF). The themes differ only in their gradients and in the listing, review
		// and category colours.
		int bannerBackgroundColor = 0xFFFFFFFF;
		int distanceTextColor = 0xFFFFFFFF;
		int listingTextColor = 0xFF000000;
		int reviewTextColor = 0xFF555555;
		int categoryTextColor = 0xFF616161;
		int categoryBackgroundColor = 0xE5FFFFFF;
		// The constructor takes the category background colour before the category text colour,
		// which is the reverse of the order in which the local variables are declared above.
		PopcatTwoColorTheme theme = new PopcatTwoColorTheme(
				bannerBackgroundDrawable, bannerBackgroundColor,
				distanceTextColor, listingTextColor, reviewTextColor,
				categoryBackgroundColor, categoryTextColor,
				PopcatTwoColorTheme.LIGHT_PALETTE);
		sPopcatTwoColorThemes.add(theme);

		// 
		// theme 1
		// 
		bannerBackgroundDrawable = new StateListDrawable();
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_pressed }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_focused }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(new int[] {
				-android.R.attr.state_pressed, -android.R.attr.state_focused },
				new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFFFFFFF, 0xFFEEE5B1 }));
		
		bannerBackgroundColor = 0xFFFFFFFF;
		distanceTextColor = 0xFFFFFFFF;
		listingTextColor = 0xFF000000;
		reviewTextColor = 0xFF555555;
		categoryTextColor = 0xFF616161;
		categoryBackgroundColor = 0xE5FFFFFF;
		theme = new PopcatTwoColorTheme(
				bannerBackgroundDrawable, bannerBackgroundColor,
				distanceTextColor, listingTextColor, reviewTextColor,
				categoryBackgroundColor, categoryTextColor,
				PopcatTwoColorTheme.LIGHT_PALETTE);
		sPopcatTwoColorThemes.add(theme);

		// 
		// theme 2
		// 
		bannerBackgroundDrawable = new StateListDrawable();
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_pressed }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_focused }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(new int[] {
				-android.R.attr.state_pressed, -android.R.attr.state_focused },
				new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFFFFFFF, 0xFFC9EBAE }));
		
		bannerBackgroundColor = 0xFFFFFFFF;
		distanceTextColor = 0xFFFFFFFF;
		listingTextColor = 0xFF000000;
		reviewTextColor = 0xFF555555;
		categoryTextColor = 0xFF616161;
		categoryBackgroundColor = 0xE5FFFFFF;
		theme = new PopcatTwoColorTheme(
				bannerBackgroundDrawable, bannerBackgroundColor,
				distanceTextColor, listingTextColor, reviewTextColor,
				categoryBackgroundColor, categoryTextColor,
				PopcatTwoColorTheme.LIGHT_PALETTE);
		sPopcatTwoColorThemes.add(theme);

		// 
		// theme 3
		// 
		bannerBackgroundDrawable = new StateListDrawable();
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_pressed }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_focused }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(new int[] {
				-android.R.attr.state_pressed, -android.R.attr.state_focused },
				new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF254C81, 0xFF457AB3 }));
		
		// The dark themes switch to light listing, review and category text, with a solid dark
		// category background to match.
		bannerBackgroundColor = 0xFFFFFFFF;
		distanceTextColor = 0xFFFFFFFF;
		listingTextColor = 0xFFFFFFFF;
		reviewTextColor = 0xFFEEEEEE;
		categoryTextColor = 0xFFDDDDDD;
		categoryBackgroundColor = 0xFF00275C;
		theme = new PopcatTwoColorTheme(
				bannerBackgroundDrawable, bannerBackgroundColor,
				distanceTextColor, listingTextColor, reviewTextColor,
				categoryBackgroundColor, categoryTextColor,
				PopcatTwoColorTheme.DARK_PALETTE);
		sPopcatTwoColorThemes.add(theme);

		// 
		// theme 4
		// 
		bannerBackgroundDrawable = new StateListDrawable();
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_pressed }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_focused }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(new int[] {
				-android.R.attr.state_pressed, -android.R.attr.state_focused },
				new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF2A636F, 0xFF30899B }));
		
		bannerBackgroundColor = 0xFFFFFFFF;
		distanceTextColor = 0xFFFFFFFF;
		listingTextColor = 0xFFFFFFFF;
		reviewTextColor = 0xFFEEEEEE;
		categoryTextColor = 0xFFDDDDDD;
		categoryBackgroundColor = 0xFF024A59;
		theme = new PopcatTwoColorTheme(
				bannerBackgroundDrawable, bannerBackgroundColor,
				distanceTextColor, listingTextColor, reviewTextColor,
				categoryBackgroundColor, categoryTextColor,
				PopcatTwoColorTheme.DARK_PALETTE);
		sPopcatTwoColorThemes.add(theme);
		
		// 
		// theme 5
		// 
		bannerBackgroundDrawable = new StateListDrawable();
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_pressed }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_focused }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(new int[] {
				-android.R.attr.state_pressed, -android.R.attr.state_focused },
				new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF941E39, 0xFF5A0F20 }));
		
		bannerBackgroundColor = 0xFFFFFFFF;
		distanceTextColor = 0xFFFFFFFF;
		listingTextColor = 0xFFFFFFFF;
		reviewTextColor = 0xFFEEEEEE;
		categoryTextColor = 0xFFDDDDDD;
		categoryBackgroundColor = 0xFF2A0009;
		theme = new PopcatTwoColorTheme(
				bannerBackgroundDrawable, bannerBackgroundColor,
				distanceTextColor, listingTextColor, reviewTextColor,
				categoryBackgroundColor, categoryTextColor,
				PopcatTwoColorTheme.DARK_PALETTE);
		sPopcatTwoColorThemes.add(theme);
	}

	/**
	 * Works the same way as getRandomPopcatTwoColorTheme, but draws from the alternate list, which
	 * is built on its first use.
	 */
	public static PopcatTwoColorTheme getRandomAltPopcatTwoColorTheme() {
		if (sAltPopcatTwoColorThemes == null) {
			initAltPopcatTwoColorThemes();   
		}

		int count = sAltPopcatTwoColorThemes.size();
		Random rand = new Random();
		int index = rand.nextInt(count);
		return sAltPopcatTwoColorThemes.get(index);
	}
	
	/**
	 * Returns the alternate theme at the given index. As with the main list, valid indices are 0
	 * to 5, and anything else makes ArrayList throw.
	 */
	public static PopcatTwoColorTheme getAltPopcatTwoColorTheme(int index) {
		if (sAltPopcatTwoColorThemes == null) {
			initAltPopcatTwoColorThemes();   
		}
		
		return sAltPopcatTwoColorThemes.get(index);
	}

	/**
	 * Builds six alternate themes. Instead of a gradient, each resting state is a flat rectangle
	 * in one colour. The same pressed and focused overlay and the same state order as the main
	 * list are kept. Themes 0 to 2 are LIGHT_PALETTE with dark text, and themes 3 to 5 are
	 * DARK_PALETTE with light text.
	 */
	private static void initAltPopcatTwoColorThemes() {
		sAltPopcatTwoColorThemes = new ArrayList<PopcatTwoColorTheme>();

		// 
		// theme 0
		// 
		ShapeDrawable tempDrawable = new ShapeDrawable(new RectShape());
		tempDrawable.getPaint().setColor(0x22666666);
		Drawable bannerBackgroundDrawable = new StateListDrawable();
		// regularStateDrawable is a new instance for each theme, so each StateListDrawable owns
		// its own resting image. Only tempDrawable is shared across the themes.
		ShapeDrawable regularStateDrawable = new ShapeDrawable(new RectShape());
		regularStateDrawable.getPaint().setColor(0xFFE9F7FB);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_pressed }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_focused }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_focused }, regularStateDrawable);
		
		// In this list, distance and listing text share one colour within each theme, which is
		// unlike the main list.
		int bannerBackgroundColor = 0xFFFFFFFF;
		int distanceTextColor = 0xFF2A2A2A;
		int listingTextColor = 0xFF2A2A2A;
		int reviewTextColor = 0xFF898989;
		int categoryTextColor = 0xFF181818;
		int categoryBackgroundColor = 0xFFBDD1D7;
		PopcatTwoColorTheme theme = new PopcatTwoColorTheme(
				bannerBackgroundDrawable, bannerBackgroundColor,
				distanceTextColor, listingTextColor, reviewTextColor,
				categoryBackgroundColor, categoryTextColor,
				PopcatTwoColorTheme.LIGHT_PALETTE);
		sAltPopcatTwoColorThemes.add(theme);

		// 
		// theme 1
		// 
		bannerBackgroundDrawable = new StateListDrawable();
		regularStateDrawable = new ShapeDrawable(new RectShape());
		regularStateDrawable.getPaint().setColor(0xFFF7EED7);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_pressed }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_focused }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_focused }, regularStateDrawable);
		
		bannerBackgroundColor = 0xFFFFFFFF;
		distanceTextColor = 0xFF2A2A2A;
		listingTextColor = 0xFF2A2A2A;
		reviewTextColor = 0xFF898989;
		categoryTextColor = 0xFF181818;
		categoryBackgroundColor = 0xFFE6D5AE;
		theme = new PopcatTwoColorTheme(
				bannerBackgroundDrawable, bannerBackgroundColor,
				distanceTextColor, listingTextColor, reviewTextColor,
				categoryBackgroundColor, categoryTextColor,
				PopcatTwoColorTheme.LIGHT_PALETTE);
		sAltPopcatTwoColorThemes.add(theme);

		// 
		// theme 2
		// 
		bannerBackgroundDrawable = new StateListDrawable();
		regularStateDrawable = new ShapeDrawable(new RectShape());
		regularStateDrawable.getPaint().setColor(0xFFFFFFFF);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_pressed }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_focused }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_focused }, regularStateDrawable);
		
		bannerBackgroundColor = 0xFFFFFFFF;
		distanceTextColor = 0xFF2A2A2A;
		listingTextColor = 0xFF2A2A2A;
		reviewTextColor = 0xFF898989;
		categoryTextColor = 0xFF181818;
		categoryBackgroundColor = 0xFFCACACA;
		theme = new PopcatTwoColorTheme(
				bannerBackgroundDrawable, bannerBackgroundColor,
				distanceTextColor, listingTextColor, reviewTextColor,
				categoryBackgroundColor, categoryTextColor,
				PopcatTwoColorTheme.LIGHT_PALETTE);
		sAltPopcatTwoColorThemes.add(theme);

		// 
		// theme 3
		// 
		bannerBackgroundDrawable = new StateListDrawable();
		bannerBackgroundDrawable = new StateListDrawable();
		regularStateDrawable = new ShapeDrawable(new RectShape());
		regularStateDrawable.getPaint().setColor(0xFF3A5E06);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_pressed }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_focused }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_focused }, regularStateDrawable);
		
		bannerBackgroundColor = 0xFFFFFFFF;
		distanceTextColor = 0xFFEDEDED;
		listingTextColor = 0xFFEDEDED;
		reviewTextColor = 0xFFCECECE;
		categoryTextColor = 0xFFD2D2D2;
		categoryBackgroundColor = 0xFF2C3F11;
		theme = new PopcatTwoColorTheme(
				bannerBackgroundDrawable, bannerBackgroundColor,
				distanceTextColor, listingTextColor, reviewTextColor,
				categoryBackgroundColor, categoryTextColor,
				PopcatTwoColorTheme.DARK_PALETTE);
		sAltPopcatTwoColorThemes.add(theme);

		// 
		// theme 4
		// 
		bannerBackgroundDrawable = new StateListDrawable();
		regularStateDrawable = new ShapeDrawable(new RectShape());
		regularStateDrawable.getPaint().setColor(0xFF5E3E06);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_pressed }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_focused }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_focused }, regularStateDrawable);
		
		bannerBackgroundColor = 0xFFFFFFFF;
		distanceTextColor = 0xFFEDEDED;
		listingTextColor = 0xFFEDEDED;
		reviewTextColor = 0xFFCECECE;
		categoryTextColor = 0xFFD2D2D2;
		categoryBackgroundColor = 0xFF3F2E11;
		theme = new PopcatTwoColorTheme(
				bannerBackgroundDrawable, bannerBackgroundColor,
				distanceTextColor, listingTextColor, reviewTextColor,
				categoryBackgroundColor, categoryTextColor,
				PopcatTwoColorTheme.DARK_PALETTE);
		sAltPopcatTwoColorThemes.add(theme);
		
		// 
		// theme 5
		// 
		bannerBackgroundDrawable = new StateListDrawable();
		regularStateDrawable = new ShapeDrawable(new RectShape());
		regularStateDrawable.getPaint().setColor(0xFF064F5E);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_pressed }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(
				new int[] { android.R.attr.state_focused }, tempDrawable);
		((StateListDrawable) bannerBackgroundDrawable).addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_focused }, regularStateDrawable);
		
		bannerBackgroundColor = 0xFFFFFFFF;
		distanceTextColor = 0xFFEDEDED;
		listingTextColor = 0xFFEDEDED;
		reviewTextColor = 0xFFCECECE;
		categoryTextColor = 0xFFD2D2D2;
		categoryBackgroundColor = 0xFF11363F;
		theme = new PopcatTwoColorTheme(
				bannerBackgroundDrawable, bannerBackgroundColor,
				distanceTextColor, listingTextColor, reviewTextColor,
				categoryBackgroundColor, categoryTextColor,
				PopcatTwoColorTheme.DARK_PALETTE);
		sAltPopcatTwoColorThemes.add(theme);
	}
	
	/**
	 * An immutable bundle of one background drawable, six colours, a palette tag and a numeric id.
	 * Callers read it through getters. The drawable reference is returned exactly as stored.
	 */
	public final static class PopcatTwoColorTheme {

		/**
		 * These are the two palette tags that the init methods pass in. They let callers tell
		 * light themes apart from dark themes.
		 */
		public static int LIGHT_PALETTE = 0; 
		public static int DARK_PALETTE = 1;

		/**
		 * This counter is shared by every instance across both theme lists and is never reset.
		 * Whichever list is built first therefore takes the lower ids; for example, if the
		 * alternate list is built first it gets 0 to 5 and the main list gets 6 to 11.
		 */
		private static int sGlobalId = 0;

		private Drawable mBannerBackgroundDrawable;
		private int mBannerBackgroundColor;
		private int mDistanceTextColor;
		private int mListingTextColor;
		private int mReviewTextColor;
		private int mCategoryBackgroundColor;
		private int mCategoryTextColor;
		private int mPalette;
		private int mId;

		/**
		 * The colour arguments are ARGB ints. The palette argument is expected to be LIGHT_PALETTE
		 * or DARK_PALETTE, but any value is accepted and stored as given.
		 */
		public PopcatTwoColorTheme(
				Drawable bannerBackgroundDrawable,
				int bannerBackgroundColor,
				int distanceTextColor,
				int listingTextColor,
				int reviewTextColor,
				int categoryBackgroundColor,
				int categoryTextColor,
				int palette) {
			mBannerBackgroundDrawable = bannerBackgroundDrawable;
			mBannerBackgroundColor = bannerBackgroundColor;
			mDistanceTextColor = distanceTextColor;
			mListingTextColor = listingTextColor;
			mReviewTextColor = reviewTextColor;
			mCategoryBackgroundColor= categoryBackgroundColor;
			mCategoryTextColor = categoryTextColor;
			mPalette = palette;
			// The post-increment gives this instance the current counter value and then advances
			// the counter, so ids follow construction order.
			mId = sGlobalId++;
		}

		public Drawable getBannerBackgroundDrawable() {
			return mBannerBackgroundDrawable;
		}

		public int getBannerBackgroundColor() {
			return mBannerBackgroundColor;
		}

		public int getDistanceTextColor() {
			return mDistanceTextColor;
		}

		public int getListingTextColor() {
			return mListingTextColor;
		}

		public int getReviewTextColor() {
			return mReviewTextColor;
		}

		public int getCategoryBackgroundColor() {
			return mCategoryBackgroundColor;
		}

		public int getCategoryTextColor() {
			return mCategoryTextColor;
		}

		/**
		 * Returns the palette tag exactly as it was passed to the constructor.
		 */
		public int getPalette() {
			return mPalette;
		}

		/**
		 * Ids are unique only within one process run. They depend on construction order, not on
		 * the theme's position in its list.
		 */
		public int getId() {
			return mId;
		}

	}
}
