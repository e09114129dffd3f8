/*
 * Grid picker of rage-face smileys for one transport key. Tapping an item logs an analytics event
 * with the item's name and value, inserts the smiley text into the chat message box, and then
 * either finishes the host activity with RESULT_OK and the tab tag, or cancels the dialog it was
 * given. The key, tag and item list come from the argument constructor, or from saved state or
 * fragment arguments under "tr" and "selectedSmileTabTag". Touches on the layout go to a
 * GestureDetector whose callbacks all return false, so no touch is consumed.
 */
package de.evrizo.im.newvisual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.SmileyItem;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.components.SafeFragment;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({ "ValidFragment" })
public class RageFacesFragment extends SafeFragment implements GestureDetector.OnGestureListener, View.OnTouchListener, AdapterView.OnItemClickListener {

	// Column width of 120 scaled by screen density; at a density of 2.0 this is 240 px.
	private static final int WIDTH = (int) (120 * IMplusApp.RESDENSITY);

	private GestureDetector gestureDetector;

	private char key;
	
	private String tag;
	
	// Replaced with the SmileysManager list for the current key; the adapter and onItemClick both
	// index into it by grid position.
	private List<SmileyItem> smileys = Collections.synchronizedList(new ArrayList<SmileyItem>());

	// Created only when a transport key is known, either from the constructor or from a "tr" entry
	// restored in onCreate.
	private RageFaceAdapter adapter;
	
	// A non-null dialog means the picker runs inside that dialog. It is not saved in state, so a
	// recreated fragment takes the activity-result path instead.
	private SafeDialog mDialog;
	
	public RageFacesFragment() {
		
	}

	public RageFacesFragment(char transport, String tag, SafeDialog dialog) {
		this.key = transport;
		smileys = SmileysManager.getSmileyItemsByTransport(transport);
		this.tag = tag;
		adapter = new RageFaceAdapter();
		mDialog = dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without saved state, the fragment arguments are read with the same keys.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		if (savedInstanceState != null) {
			// The adapter and list are rebuilt only when a key is present; otherwise whatever the
			// constructor set is kept.
			if (savedInstanceState.containsKey("tr")) {
				key = savedInstanceState.getChar("tr");
				adapter = new RageFaceAdapter();
				smileys = SmileysManager.getSmileyItemsByTransport(key);
			}
			if(savedInstanceState.containsKey("selectedSmileTabTag"))
				tag = savedInstanceState.getString("selectedSmileTabTag");
		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		gestureDetector = new GestureDetector(this);
		View v = getView();
		if (v != null) {
			View smileLayout = v.findViewById(R.id.smileLayout);
			// Both the inner smile layout, if it exists, and the root view forward touches to this
			// fragment.
			if (smileLayout != null) smileLayout.setOnTouchListener(this);
			v.setOnTouchListener(this);
		}
	}


	// Writes the same two keys that onCreate reads back.
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putChar("tr", key);
			outState.putString("selectedSmileTabTag", tag);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View smilesLayout = inflater.inflate(R.layout.ver6_rage_faces_layout, container, false);
		int horizontalSpacing = Utils.getValueInDIP(5);
		int verticalSpacing = Utils.getValueInDIP(5);
		GridView smileGrid = (GridView) smilesLayout.findViewById(R.id.smileGrid);
		smileGrid.setColumnWidth(WIDTH);
		smileGrid.setHorizontalSpacing(horizontalSpacing);
		smileGrid.setVerticalSpacing(verticalSpacing);
		smileGrid.setAdapter(adapter);
		smileGrid.setOnItemClickListener(this);
		// On phones the layout is at least full screen height. On tablets it uses 80% of the
		// shorter side, so a 1280x800 screen gives a fixed height of 640.
		if (!IMplusApp.isTabletUI()) {
			smilesLayout.setMinimumHeight(IMplusApp.SCREEN_HEIGHT);
		} else {
			int height = (int) (Math.min(IMplusApp.SCREEN_HEIGHT, IMplusApp.SCREEN_WIDTH) * 0.8);
			smilesLayout.setMinimumHeight(height);
			smilesLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		}
		return smilesLayout;
	}

	// Every gesture callback returns false, so touches pass on to the grid and other views.
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid position maps straight into smileys, the same list the adapter displays.
		SmileyItem si = smileys.get(position);
		Map<String, String> params = new HashMap<String, String>();
		params.put("rageName", si.getName());
		params.put("rageValue", si.getValue());
		FlurryManager.logEvent("insert-rage-face", params);
		// Pads the transport-specific smiley text with one space on each side so it does not merge
		// with the surrounding words.
		String textToInsert =  " " + SmileysManager.getString(key, si) + " ";
		ChatFragment.getInstance().insertTextIntoMessageBox(textToInsert);
		// When the picker runs in its own activity, the tab tag is returned with RESULT_OK. When
		// it runs in a dialog, only the dialog below is cancelled.
		if (mDialog == null && getActivity() != null && !getActivity().isFinishing()){
			Intent returnIntent = new Intent();
			returnIntent.putExtra("selectedSmileTabTag",tag);
			getActivity().setResult(Activity.RESULT_OK,returnIntent);     
			getActivity().finish();
		}
		// In the dialog case only the dialog is cancelled; the host activity keeps running.
		if(mDialog!=null)UIUtils.safeDialogCancel(mDialog);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		if (gestureDetector != null && event != null) {
			try {
				// Any error from the detector is logged and ignored, and the touch is reported as
				// not consumed.
				result = gestureDetector.onTouchEvent(event);
			} catch (Throwable thr) {
				Logger.w("RageFacesFragment gestureDetector.onTouch() error, ignoring it: " + thr);
			}
		}
		return result;
	}

	// Cached in the item view's tag so a recycled view skips the findViewById lookups.
	private static class RageFaceViewHolder {

		ImageView imageView;
		TextView textView;

	}

	private class RageFaceAdapter extends BaseAdapter {

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RageFaceViewHolder viewHolder;
			// A recycled view is reused only if it carries a holder; otherwise a new item view is
			// inflated.
			if (convertView == null || convertView.getTag() == null) {
				convertView = ThemeUtils.getInflater(IMplusApp.getInstance()).inflate(R.layout.ver6_rage_face_grid_item, null);
				viewHolder = new RageFaceViewHolder();
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.item_icon);
				viewHolder.textView = (TextView) convertView.findViewById(R.id.item_text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (RageFaceViewHolder) convertView.getTag();
			}
			SmileyItem item = smileys.get(position);
			// The bitmap is requested from SmileysManager, scaled, each time an item is bound.
			Bitmap bitmap = SmileysManager.loadAndScaleSmileyBitmapByResId(item.getResid());
			viewHolder.imageView.setImageBitmap(bitmap);
			viewHolder.textView.setText(item.getName());
			return convertView;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public final int getCount() {
			return smileys.size();
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public final Object getItem(int position) {
			return smileys.get(position);
		}


		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public final long getItemId(int position) {
			// The position doubles as the item id, since items have no other identity here.
			return position;
		}

	}

}
