package de.evrizo.im.newvisual.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import de.evrizo.im.util.Logger;

public class LinearLayoutFixed extends LinearLayout {
	
	public interface ISoftKeyboardListener {
		/** Called when the soft keyboard is shown or hidden */
		public void onSoftKeyboardShown(boolean isShowing);	
	};
	
	private ISoftKeyboardListener listener;
	
	private final Rect rect = new Rect();

	public LinearLayoutFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setListener(ISoftKeyboardListener listener) {
		this.listener = listener;
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The layout editor has no activity window, so it measures through the superclass only.
		if(!isInEditMode()) {
			try {
				// Reports keyboard state to the listener on every measure pass, before the
				// children are measured.
				int curmeasHeight = MeasureSpec.getSize(heightMeasureSpec);
				Activity act = (Activity) getContext();
				if( act != null) {
					rect.setEmpty();
					act.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
					int statusBarH = rect.top;
					int statusH = act.getWindowManager().getDefaultDisplay().getHeight();
					// The keyboard counts as shown when display height minus the visible frame's
					// top minus the offered height exceeds 128 px, e.g. 1920 - 50 - 1200 = 670.
					int hDiffs = statusH - statusBarH - curmeasHeight;
					if( listener != null ) {
						listener.onSoftKeyboardShown(hDiffs > 128);
					}
				}
			} catch (Exception ex) {
				//catch some crashes
				// Any exception, including the cast of a non-Activity context, skips only the
				// keyboard report and is logged; the children are still measured below.
				Logger.w("Error in LinearLayoutFixed.onMeasure()", ex);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
