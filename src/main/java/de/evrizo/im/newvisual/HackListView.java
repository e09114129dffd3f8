package de.evrizo.im.newvisual;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ListView;

import de.evrizo.im.util.Logger;

import java.lang.reflect.Field;

public class HackListView extends ListView {

	public HackListView(Context context) {
		super(context);
	}

	public HackListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HackListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Logs the adapter's private item count and swallows any error thrown during layout
	@Override
	protected void layoutChildren() {
		try {
			// Reads AdapterView's private mItemCount through reflection.
			final Field f = AdapterView.class.getDeclaredField("mItemCount");
			f.setAccessible(true);
			final int mItemCount = f.getInt(this);
			Logger.d("mItemCount = " + mItemCount);
		} catch (Throwable e) {
			Logger.e("Error in HackListView", e);
		}
		try {
			// Layout runs even if the field cannot be found or read.
			super.layoutChildren();
		} catch (Throwable e) {
			Logger.e("Error in HackListView", e);
		}
	}

}
