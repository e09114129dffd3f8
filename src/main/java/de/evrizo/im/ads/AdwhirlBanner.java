/*
 * Places an ad-rotation layout into the current activity's banner container and answers the
 * layout's custom events by pushing provider-specific banner views into it. addAdwhirlBanner finds
 * or creates the container, then builds an AdWhirlManagedLayout sized from IMplusApp.DENSITY and
 * attaches bannerLayoutChangeListener, which keeps only the newest child. Every custom-event
 * handler finds the live layout the same way: active activity, then banner container, then its
 * child 0. It then pushes a view and either schedules a delayed rotation on success or rolls over
 * at once on failure. The configuration is static but is created only by the private constructor,
 * so getConfiguration returns null until getInstance has run once.
 */
package de.evrizo.im.ads;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.adwhirl.AdWhirlLayout;
import com.mividor.mobile.hyperlocalad.HyperLocalAdManager;
import com.mividor.mobile.hyperlocalad.HyperLocalAdView;
import com.google.ads.AdView;
import com.millennialmedia.android.MMAdView;
import com.zendelia.android.yocperformance.adsdk.BannerAdView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.ChatFragmentActivity;
import de.evrizo.im.newvisual.IMplusActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.implusfull.R;

public class AdwhirlBanner implements AdWhirlLayout.AdWhirlInterface {
	
	/**
	 * Maximum banner height in density-independent units, scaled by DENSITY/160; with a DENSITY of
	 * 240 the factor is 1.5, giving 150 px.
	 */
	private static final int DI_HEIGHT = 100;

	/**
	 * Created lazily by getInstance; every instance method reads the static configuration it sets
	 * up.
	 */
	private static AdwhirlBanner instance = null;
	
    private static AdwhirlConfiguration mCurrentConfiguration;
    
	private AdwhirlBanner() {
		mCurrentConfiguration = new AdwhirlConfiguration();
	}

	/**
	 * Picks the tablet or phone container id from IMplusApp.isTabletUI(); returns null for a null
	 * activity or a missing view, and the cast throws if that id names a view that is not a
	 * LinearLayout.
	 */
	public static LinearLayout getAdWhirlBanner(final Activity activity) {
		if (null == activity) {
			return null;
		}
		return (LinearLayout) (IMplusApp.isTabletUI() ? 
				activity.findViewById(ADV_VIEW_TABLET_ID) : activity.findViewById(ADV_VIEW_ID)
		);
	}
	
	/**
	 * The first call also creates the shared configuration through the constructor.
	 */
	public static AdwhirlBanner getInstance() {
		if (instance == null) instance = new AdwhirlBanner();
		return instance;
	}
	
	/**
	 * Parent that searchPlaceForBanner inserts a new container into when no container exists yet.
	 */
	private static int ADV_PARENT_VIEW_ID = R.id.topPanelLayout;
    private static int ADV_VIEW_ID = R.id.nestedview;
    private static int ADV_VIEW_TABLET_ID = R.id.nestedviewtablet;
    /**
     * Ad space id used for both the landscape and the portrait orientation of the BannerAdView.
     */
    private static final int YOC_ID = 9699;
	
    /**
     * Set on each AdWhirlManagedLayout before it gets children, so every pushed ad view passes
     * through onChildViewAdded and the layout never keeps more than one ad.
     */
    private ViewGroup.OnHierarchyChangeListener bannerLayoutChangeListener = new ViewGroup.OnHierarchyChangeListener() {

		// True while onChildViewAdded removes the older child during a swap.
		private boolean mSwapping = false;

    	// Walks the tree depth-first, clearing each background drawable's callback so the drawable
    	// no longer points back at its view, and empties each ViewGroup after its children are
    	// processed.
    	private void unbindDrawables(View view) {
 		  	 if (view.getBackground() != null) {
    	    	view.getBackground().setCallback(null);
    		}
    	    if (view instanceof ViewGroup) {
    	    	for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
    	    		unbindDrawables(((ViewGroup) view).getChildAt(i));
    	    	}
    	    	((ViewGroup) view).removeAllViews();
    		}
    	}
    	
		@Override
		public void onChildViewRemoved(View parent, View child) {
			unbindDrawables(child);
			
			// The cast holds because this listener is only set on AdWhirlManagedLayout instances.
			// The swap in onChildViewAdded keeps the listener and the location; other removals
			// clear them.
			AdWhirlManagedLayout adsLayout = (AdWhirlManagedLayout) parent;
			if (!mSwapping) {
				adsLayout.setListener(null);
				adsLayout.onLocationChanged((Location)null);
			}
			// A removed HyperLocalAdView has its manager paused, so it stops working once it is
			// off screen.
			if (child instanceof HyperLocalAdView) { // AT&T
				Logger.d("memory leaker with HyperLocalAdView?");
				HyperLocalAdView av = (HyperLocalAdView) child;
				HyperLocalAdManager mManager = av.getManager();
				mManager.pause();
			}
		}
		
		@Override
		public void onChildViewAdded(View parent, View child) {
			try {
				AdWhirlManagedLayout adsLayout = (AdWhirlManagedLayout) parent;
				// A push that leaves two children removes the older one at index 0. For example,
				// with one ad shown and a new one pushed, the count is 2, so the old ad goes and
				// the new one stays. The finally block resets mSwapping even if the removal
				// throws, so later real removals still clear the listener.
				if (adsLayout.getChildCount() > 1) {
					mSwapping = true;
					try {
						adsLayout.removeViewAt(0);
					} finally {
						mSwapping = false;
					}
				}
				
				// Only tablets resize. For an AdView the container height becomes 50 scaled (75 px
				// at factor 1.5). For an MMAdView the child's width becomes 320 scaled and the
				// container params are set back unchanged. Any other view lets the container wrap
				// its content.
				if (IMplusApp.isTabletUI()) {
					Activity active = IMplusApp.getActiveActivity();
			
					View bannerLayout = active.findViewById(ADV_VIEW_TABLET_ID);
					if (null != bannerLayout) {
						ViewGroup.LayoutParams lp = bannerLayout.getLayoutParams();
						if (child instanceof AdView) {
							lp.height = (int) (50.0 * (IMplusApp.DENSITY / 160.0));
						} else if (child instanceof MMAdView) {
							ViewGroup.LayoutParams mlp = child.getLayoutParams();
							mlp.width = (int) (320.0 * (IMplusApp.DENSITY / 160.0));
							child.setLayoutParams(mlp);
						} else {
							lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						}
						bannerLayout.setLayoutParams(lp);
					}
				
					// Puts the top panel back to horizontal for these banners;
					// addATTbannerLayoutChangeListener switches it to vertical for large banners.
					if (IMplusApp.getActiveActivity() != null) {
						View view = IMplusApp.getActiveActivity().findViewById(R.id.topPanelLayout);
						if (null != view && view instanceof LinearLayout) {
							((LinearLayout)view).setOrientation(LinearLayout.HORIZONTAL);
						}
					}
				}				
				
				// Redraws the managed layout after the swap and resize; any exception in this
				// method is logged instead of being thrown into the view system.
				parent.invalidate();
				
			} catch (Exception e) {
				Logger.e("Banner change listener ex", e);
			}			
		}				                                     
    };
    
	/**
	 * Attached only to HyperLocalAdView instances created in handler. It sizes the first view
	 * inside a ViewFlipper child once the ad view adds one, and clears drawables of removed
	 * children.
	 */
	private ViewGroup.OnHierarchyChangeListener addATTbannerLayoutChangeListener = new ViewGroup.OnHierarchyChangeListener() {

		private void unbindDrawables(View view) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
    	    if (view instanceof ViewGroup) {
    	    	for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
    	    		unbindDrawables(((ViewGroup) view).getChildAt(i));
    	    	}
    	    	((ViewGroup) view).removeAllViews();
    		}
    	}		
		
		@Override
		public void onChildViewRemoved(View parent, View child) {
			unbindDrawables(child);
		}

		@Override
		public void onChildViewAdded(View parent, View child) {
			try {
				// Only ViewFlipper children are handled. An empty flipper gives a null v, and the
				// inner catch logs the resulting exception.
				if (child instanceof ViewFlipper) {
					try {
						ViewFlipper vf = (ViewFlipper)child;
						View v = vf.getChildAt(0);
						
						Activity active = IMplusApp.getActiveActivity();
						if (IMplusApp.isTabletUI()) {
							if (null != active) {
								// On tablets, a large banner stacks the top panel vertically and
								// any other banner lays it out horizontally; phones skip this
								// step.
								if (isLargeBanner(v)) {
									LinearLayout ln = (LinearLayout)active.findViewById(R.id.topPanelLayout);
									if (null != ln) {
										ln.setOrientation(LinearLayout.VERTICAL);
									}
								} else {
									LinearLayout ln = (LinearLayout)active.findViewById(R.id.topPanelLayout);
									if (null != ln) {
										ln.setOrientation(LinearLayout.HORIZONTAL);
									}

								}
							}
						}
					
						// Sizes the banner first and then makes the flipper wrap it and centre it.
						setParams(v);
						setParamsForChild(vf);
						
					} catch (Exception e) {
						Logger.e("AT&T hyperlocal ads layout change with error: ", e);
					}
				}				
			} catch (Exception e) {
				Logger.e("ATTBanner change listener ex", e);
			}	
		}
		
		// Always wraps width and height. Centring is applied only when the params are FrameLayout
		// or RelativeLayout params; other param types just get the wrap sizes.
		private void setParamsForChild(View v) {
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			if (lp instanceof FrameLayout.LayoutParams) {
				((FrameLayout.LayoutParams)lp).gravity = Gravity.CENTER_HORIZONTAL;
			}
			if (lp instanceof RelativeLayout.LayoutParams) {
				((RelativeLayout.LayoutParams)lp).addRule(RelativeLayout.CENTER_IN_PARENT);
			}
			v.setLayoutParams(lp);
		}
		
		// Matches by substring of the canonical class name. An anonymous or local class has no
		// canonical name, so indexOf throws and the caller's catch logs it.
		private boolean isLargeBanner(View v) {
			final String canonicalName = v.getClass().getCanonicalName();
			return canonicalName.indexOf("PopcatTwoWebBanner") != -1; 
		}
		
		// A large banner wraps its content. Any other banner gets a fixed 320 by 50 scaled, so a
		// factor of 1.5 gives 480 by 75 px.
		private void setParams(View v) {
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			if (isLargeBanner(v)) {
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			} else {
				lp.width = (int) (320.0 * (IMplusApp.DENSITY / 160.0));
				lp.height = (int) (50.0 * (IMplusApp.DENSITY / 160.0));
			}
			if (lp instanceof FrameLayout.LayoutParams) {
				((FrameLayout.LayoutParams)lp).gravity = Gravity.CENTER_HORIZONTAL;
			}
			if (lp instanceof RelativeLayout.LayoutParams) {
				((RelativeLayout.LayoutParams)lp).addRule(RelativeLayout.CENTER_IN_PARENT);
			}
			v.setLayoutParams(lp);
		}
	};
	
	/**
	 * Empties the container if it exists and returns null in every case.
	 */
	public AdWhirlManagedLayout clearAdwhirlBanner(Activity activity) {
		LinearLayout banner = getAdWhirlBanner(activity);
		if (null != banner) {
			banner.removeAllViews();
		}
		return null;
	}
	
    /**
     * The listener is set only when a layout was actually created; otherwise null is returned and
     * the listener is dropped.
     */
    public AdWhirlManagedLayout addAdwhirlBanner(Activity activity, AdwhirlListener listener) {
    	AdWhirlManagedLayout adWhirlLayout = addAdwhirlBanner(activity);
    	if (null != adWhirlLayout) {
    		adWhirlLayout.setListener(listener);
    	}
    	return adWhirlLayout; 
    }
	
	public AdWhirlManagedLayout addAdwhirlBanner(Activity activity) {
		// No banner is made for a null activity, when Utils.needShowAd() is false, or when the
		// configuration disables ads.
		if (activity == null  || !Utils.needShowAd() || mCurrentConfiguration.isAdsDisabled()) {
			return null;
		}
			 
		AdWhirlManagedLayout adWhirlLayout = null;
		LinearLayout lLayout = getAdWhirlBanner(activity);

		// When the layout has no container, the miss is recorded as an analytics event and a
		// container is built under the top panel; that can still yield null.
		if (null == lLayout) {
			FlurryManager.logEvent("banners-layout-missing");
			Logger.i("nested view not found");
			adWhirlLayout = addBannerToLinearLayout(activity, searchPlaceForBanner(activity));
		} else {
			adWhirlLayout = addBannerToLinearLayout(activity, lLayout); 
		}
		return adWhirlLayout;
	}

	/**
	 * Returns null for a null container. Otherwise it returns the new layout even if attaching it
	 * threw, since that exception is only logged.
	 */
	private AdWhirlManagedLayout addBannerToLinearLayout(Activity activity, LinearLayout lLayout) {
		if(lLayout == null) {
			return null;
		}

		Logger.d("new AdwhirlBanner, XML key: " + mCurrentConfiguration.getSDKKey());
		AdWhirlManagedLayout adWhirlLayout;		
		adWhirlLayout = new AdWhirlManagedLayout(activity, mCurrentConfiguration.getSDKKey());
		adWhirlLayout.setAdWhirlInterface(this);
		final int diWidth  = 320;
		// A phone ChatFragmentActivity only caps the width at 320 scaled. Everywhere else the
		// width is at least 320 and at most 800 scaled, so a factor of 1.5 gives a minimum of 480
		// px and a maximum of 1200 px. The height cap is 150 px at that factor.
		if(!IMplusApp.isTabletUI() && activity instanceof ChatFragmentActivity) {						
			adWhirlLayout.setMaxWidth ((int)(diWidth * (IMplusApp.DENSITY / 160.0)));							
		} else {				
			adWhirlLayout.setMinimumWidth((int)(diWidth * (IMplusApp.DENSITY / 160.0)));
			adWhirlLayout.setMaxWidth((int)((double)diWidth * 2.5 * (IMplusApp.DENSITY / 160.0)));			
		}						
		adWhirlLayout.setMaxHeight((int)((double)DI_HEIGHT * (IMplusApp.DENSITY / 160.0)));
		
		final RelativeLayout.LayoutParams adWhirlLayoutParams = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		try {
			// The container is emptied before the add so the new layout ends up at index 0, the
			// position every handler reads with getChildAt(0).
			adWhirlLayout.setOnHierarchyChangeListener(bannerLayoutChangeListener);
			lLayout.removeAllViews();
			lLayout.addView(adWhirlLayout, adWhirlLayoutParams);
			lLayout.invalidate();
		} catch (Exception e) {
			Logger.e("Try set banner. ", e);
		}
		return adWhirlLayout;
	}

	/**
	 * The new container gets the same id that getAdWhirlBanner looks up, so later lookups find it.
	 * A LinearLayout parent gets it at index 0, and a RelativeLayout parent gets it aligned to the
	 * bottom. Any other parent type, or a missing parent, gives null, and no view is added.
	 */
	private LinearLayout searchPlaceForBanner(final Activity activity) {
		
		final View parent = activity.findViewById(ADV_PARENT_VIEW_ID);

		LinearLayout lLayout = null;
		
		if (null != parent) {
			lLayout = new LinearLayout(activity);
			lLayout.setId(IMplusApp.isTabletUI() ? ADV_VIEW_TABLET_ID : ADV_VIEW_ID);

			if (parent instanceof LinearLayout) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
				);
				((LinearLayout)parent).addView(lLayout, 0, params);
			} else if (parent instanceof RelativeLayout) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
				);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				((RelativeLayout)parent).addView(lLayout, params);
			} else {
				lLayout = null;
			}
			
		}
		return lLayout;
	}

	/**
	 * Empties and redraws the container found under ADV_VIEW_ID; failures, including a null
	 * activity, are logged rather than thrown.
	 */
	public void hideAdwhirlBanner(Activity activity) {
		try {
			LinearLayout addbaner = (LinearLayout) activity.findViewById(ADV_VIEW_ID);
			if (addbaner != null) {
				addbaner.removeAllViews();
				addbaner.invalidate();
			}
		} catch (Exception e) {
			Logger.e("Error in hideAdwhirlBanner()", e);
		}
	}

	/**
	 * Uses the same formula as the height cap set in addBannerToLinearLayout, e.g. 150 px at
	 * factor 1.5.
	 */
	public static int getMaxHeight() {
		return (int)((double)DI_HEIGHT * (IMplusApp.DENSITY / 160.0));
	}

	@Override
	public void adWhirlGeneric() {
		Logger.d("In adWhirlGeneric()");
	}
	
	/**
	 * Starts a new thread on each call to check canShowATTBanners off the calling thread. If
	 * allowed, it posts to handler, which ignores the message's what and obj values. Otherwise it
	 * rolls over to the next network directly from that thread.
	 */
	public void attBanners() {
		new Thread("AT&T ads") {
			@Override
			public void run() {
				if (mCurrentConfiguration.canShowATTBanners()) {
					Logger.d("Adwhirl Custom event fired - AT&T");
					Message message = handler.obtainMessage(1, "change");
					handler.sendMessage(message);
				} else {
					Logger.d("Adwhirl Custom event fired - AT&T, but we shouldn't show at&t ads now, will rollover()");
					showNextBanner();
				}
			}
		}.start();
	}

	/**
	 * Tablets use fixed limits of 350 by 70, which are not scaled. Phones use 800 and 100 scaled
	 * by DENSITY/160. A failed ad or image load rolls over at once, and a completed load keeps the
	 * banner and delays rotation.
	 */
	public void yocCustomEventHandler() {
		
		Logger.d("YOC custom event");

		Activity active = IMplusApp.getActiveActivity();
		if (active != null) {
			LinearLayout addbaner = getAdWhirlBanner(active);
			if (addbaner != null) { // get the ViewGroup where the ad should appear
				// The layout is child 0 because addBannerToLinearLayout empties the container
				// before adding it; an empty container gives null and nothing happens.
				AdWhirlLayout adWhirlLayout = (AdWhirlLayout) addbaner.getChildAt(0);
				if (adWhirlLayout != null) {
					final int diWidth  = 320;
					final int diWidthHigh = 350;
					final int maxWidth = 
							IMplusApp.isTabletUI() ? diWidthHigh : (int)((double)diWidth * 2.5 * (IMplusApp.DENSITY / 160.0));					
					final int maxHeight = 
							IMplusApp.isTabletUI() ? 70 : (int)((double)DI_HEIGHT * (IMplusApp.DENSITY / 160.0));
					
					BannerAdView yocBanner = new BannerAdView(active, maxWidth, maxHeight) {
						@Override
						public void onAdLoadFailed(Exception e) {
							Logger.d("YOC onAdLoadFailed");
							super.onAdLoadFailed(e);
							showNextBanner();
						}
						
						@Override
						public void onAdImageLoadFailed(Exception e) {
							Logger.d("YOC onAdImageLoadFailed");
							super.onAdImageLoadFailed(e);
							showNextBanner();
						}
						
						@Override
						public void onAdLoadComplete(String advert) {
							Logger.d("YOC onAdLoadComplete");
							super.onAdLoadComplete(advert);
							delayNextBanner();
						}
					};
					yocBanner.setAdSpaceIdLandscape(YOC_ID);
			        yocBanner.setAdSpaceIdPortrait(YOC_ID);					
					// Pushing the view adds it to the managed layout, so
					// bannerLayoutChangeListener removes the previous ad.
					adWhirlLayout.pushSubView(yocBanner);
				}
			}
		}
	}
	
	/**
	 * Same lookup and outcome rule as the YOC handler; AdFalconBannerProvider reports the result
	 * through the callback instead of overridden view methods.
	 */
	public void adFalconCustomEventHandler() {
		Logger.d("adFalcon custom event");

		Activity active = IMplusApp.getActiveActivity();
		if (active != null) {
			LinearLayout addbaner = getAdWhirlBanner(active);
			if (addbaner != null) { // get the ViewGroup where the ad should appear
				AdWhirlLayout adWhirlLayout = (AdWhirlLayout) addbaner.getChildAt(0);
				if (adWhirlLayout != null) {
					final AdFalconBannerProvider.ILoadFailedCallback loadFailedCallback = new AdFalconBannerProvider.ILoadFailedCallback() {
						@Override
						public void loadAdFailed() {
							showNextBanner();
						}

						@Override
						public void loadAdSucceeded() {
							delayNextBanner();
						}
					};
					
					ViewGroup adFalconView = AdFalconBannerProvider.getBanner(loadFailedCallback);
					adWhirlLayout.pushSubView(adFalconView);
				}
			}
		}	
	}
	
	
	/**
	 * Shows the stored pro banner and then resets the rollover state and schedules a delayed
	 * rotation, so the banner stays up until the next rotation.
	 */
	public void noAdsCustomEventHandler() {
		Logger.d("no Ads custom event");

		Activity active = IMplusApp.getActiveActivity();
		if (active != null) {
			LinearLayout addbaner = getAdWhirlBanner(active);
			if (addbaner != null) { // get the ViewGroup where the ad should appear
				AdWhirlLayout adWhirlLayout = (AdWhirlLayout) addbaner.getChildAt(0);
				if (adWhirlLayout != null) {
					ViewGroup adsView = getProBanner();
					try {
						adWhirlLayout.pushSubView(adsView);
						adWhirlLayout.adWhirlManager.resetRollover();
						adWhirlLayout.rotateThreadedDelayed();
					} catch (Exception ex) {
						Logger.e("Exception in noAdsCustomEventHandler()", ex);
					}

				}
			}
		}
	}
	
	public void implusProAdsCustomEventHandler() {
		Logger.d("pro Ads custom event");

		Activity active = IMplusApp.getActiveActivity();
		if (active != null) {
			LinearLayout addbaner = getAdWhirlBanner(active);
			if (addbaner != null) { // get the ViewGroup where the ad should appear
				AdWhirlLayout adWhirlLayout = (AdWhirlLayout) addbaner.getChildAt(0);
				if (adWhirlLayout != null) {
					ViewGroup adsView = getProBanner(); // here should be provided pro banner 
					try {
						adWhirlLayout.pushSubView(adsView);
						adWhirlLayout.adWhirlManager.resetRollover();
						adWhirlLayout.rotateThreadedDelayed();
					} catch (Exception ex) {
						Logger.e("Exception in noAdsCustomEventHandler()", ex);
					}

				}
			}
		}
	}

	/**
	 * Reads the banner stored under the key "probanner" and replaces its click listener on every
	 * call. A click logs an analytics action and opens the store page for the app's package.
	 */
	private ViewGroup getProBanner() {
		ViewGroup adsView = mCurrentConfiguration.getAdsStore().getBannerFromStore("probanner").getBannerView();
		adsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryManager.logAction("pro-version-info", "pro-ads-custom-event");
				IMplusActivity.openURL("market://details?id=de.evrizo.implusfull", IMplusApp.getActiveActivity());
			}
		});			
		return adsView;
	}
	
	/**
	 * If IMplusApp.getTransport().isSkypePurchased() is true, it rolls over to the next network at
	 * once. Otherwise it shows the pro banner the same way implusProAdsCustomEventHandler does.
	 */
	public void skypeAdsCustomEventHandler() {
		Logger.d("pro Ads custom event");

		Activity active = IMplusApp.getActiveActivity();
		if (active != null) {
			LinearLayout addbaner = getAdWhirlBanner(active);
			if (addbaner != null) { // get the ViewGroup where the ad should appear
				AdWhirlLayout adWhirlLayout = (AdWhirlLayout) addbaner.getChildAt(0);
				if (adWhirlLayout != null) {
					
					if( IMplusApp.getTransport().isSkypePurchased() ) { // if skype purchased, just show the next banner
						showNextBanner();
					} else {
						ViewGroup adsView = getProBanner(); // here should be provided pro banner 
						try {
							adWhirlLayout.pushSubView(adsView);
							adWhirlLayout.adWhirlManager.resetRollover();
							adWhirlLayout.rotateThreadedDelayed();
						} catch (Exception ex) {
							Logger.e("Exception in noAdsCustomEventHandler()", ex);
						}						
					}
				}
			}
		}	
	}

	/**
	 * Called after a successful load. It removes AdView children from every index except the last,
	 * which is the newest push, then resets rollover and schedules a delayed rotation. For
	 * example, children [AdView, BannerAdView] lose the AdView at index 0.
	 */
	protected static void delayNextBanner() {
		
		try {
			Activity active = IMplusApp.getActiveActivity();
			if (active != null) {
				LinearLayout addbaner = getAdWhirlBanner(active);
				if (addbaner != null) { // get the ViewGroup where the ad should appear
					AdWhirlLayout adWhirlLayout = (AdWhirlLayout) addbaner.getChildAt(0);
					if (adWhirlLayout != null) {

						for (int i = 0; i < adWhirlLayout.getChildCount() - 1; i++) {
							View childView = adWhirlLayout.getChildAt(i);
							if( childView instanceof AdView) {
								adWhirlLayout.removeViewAt(i);
							}
						}
						adWhirlLayout.adWhirlManager.resetRollover();
						adWhirlLayout.rotateThreadedDelayed();
					}
				}
			}
		} catch (Exception e) {
			Logger.i("Delay banner with error: ", e);
		}
	}

	/**
	 * Moves straight to the next network; a missing activity, container or layout makes it do
	 * nothing, and exceptions are logged.
	 */
	protected static void showNextBanner() { 
		try {
			Activity active = IMplusApp.getActiveActivity();
			if (active != null) {
				LinearLayout addbaner = getAdWhirlBanner(active);
				if (addbaner != null) { // get the ViewGroup where the ad should appear
					AdWhirlLayout adWhirlLayout = (AdWhirlLayout) addbaner.getChildAt(0);
					if (adWhirlLayout != null) {
						adWhirlLayout.rollover(); //just show next banner
					}
				}
			}
		} catch (Exception e) {
			Logger.e("Try to show next banner error", e);
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates this singleton, so
	 * messages from the attBanners thread are handled on that thread.
	 */
	private final Handler handler = new Handler() {
		/**
		 * Handle a message sent to the Handler.
		 * 
		 * @param message
		 *            Message object to handle.
		 */
		@Override
		public void handleMessage(Message message) {
			// Refreshed before the delegate check so getAttDelegate reflects the current
			// configuration.
			mCurrentConfiguration.updateATTConfiguration();
			try {
				Activity activity = IMplusApp.getActiveActivity();
				if (activity != null
						&& mCurrentConfiguration.getAttDelegate() != null) {
					LinearLayout addbaner = getAdWhirlBanner(activity);
					if (addbaner != null) { // get the ViewGroup where the ad
											// should appear
						AdWhirlLayout adWhirlLayout = (AdWhirlLayout) addbaner.getChildAt(0);

						if (adWhirlLayout != null) {
							// check if AT&T ads still exists - update and reuse
							HyperLocalAdView adView = (HyperLocalAdView) adWhirlLayout.findViewWithTag("Att-Banner");
							// if doesn't exists - create new
							if (adView == null) {
								String logPrefix = "";
								// activeRation may be null; its nid only enriches the log line.
								if(adWhirlLayout.activeRation!=null) {
									logPrefix = ", nid:"+adWhirlLayout.activeRation.nid;
								}
								Logger.d("--> creating new HyperLocalAdView()"+logPrefix);
								adView = new HyperLocalAdView(activity, mCurrentConfiguration.getAttDelegate());
								adView.setTag("Att-Banner");
								// A new view gets the listener that sizes its ViewFlipper content
								// when the ad arrives.
								adView.setOnHierarchyChangeListener(addATTbannerLayoutChangeListener);
							}
							// add view anyway
							adWhirlLayout.pushSubView(adView);
							HyperLocalAdManager mManager = adView.getManager();
							// Auto-refresh is stopped before getAd requests one ad; a null manager
							// skips both calls.
							if (mManager != null) {
								mManager.stopAdAutoRefresh();
								mManager.getAd();
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.e("AT&T hyperlocal ads change with error: ", e);
			}
		}
	};

	/**
	 * Returns the shared configuration, which is null until getInstance has been called once.
	 */
	public static AdwhirlConfiguration getConfiguration() {
		return mCurrentConfiguration;
	}
}
