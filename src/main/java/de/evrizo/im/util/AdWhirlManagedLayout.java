/*
 * Extends the AdWhirl layout so the app can forward background and foreground changes, report size
 * changes to an optional listener, and keep errors from pushSubView from propagating.
 */
package de.evrizo.im.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.adwhirl.AdWhirlLayout;

@SuppressWarnings("FeatureEnvy")
public class AdWhirlManagedLayout extends AdWhirlLayout
{
	private AdwhirlListener listener;

    public AdWhirlManagedLayout(final Activity activity, final String keyAdWhirl)
	{
		super(activity, keyAdWhirl);
	}

	/**
	 * Reuses the window visibility callback so the layout treats the app going to background as
	 * its window turning invisible.
	 */
	public void onBackground()
	{
		onWindowVisibilityChanged(View.INVISIBLE);
	}

	public void onForeground() {
		onWindowVisibilityChanged(View.VISIBLE);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null) {
			listener.sizeChanged(w, h);
		}
	}

	@Override
	public void pushSubView(final ViewGroup subView)
	{
		// An exception from the superclass is logged and swallowed so a failing sub-view does not
		// escape this call.
		try{
			super.pushSubView(subView);
		}catch (Exception ex) {
			Logger.w("Exception in AdWhirlManagedLayout.pushSubView()", ex);
		}
	}

	public void setListener(final AdwhirlListener newListener)
	{
		this.listener = newListener;
	}

}
