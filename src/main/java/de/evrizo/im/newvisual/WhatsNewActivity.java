/*
 * Shows a screen listing feature notes under a title that includes the version from
 * SettingsManager. onCreate builds a list of FeatureView entries in generateFeaturesViews, turns
 * each into a row, and appends the rows to the layout's feature container in list order. The close
 * button finishes the activity, and the second button opens a changelog page through
 * IMplusActivity.openURL. onDestroy clears MainActivity's shown flag so the screen can be shown
 * again.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import java.util.ArrayList;

public class WhatsNewActivity extends IMplusActivity {
	
	/**
	 * One entry on the screen; getView builds a fresh view on each call, so an entry can be added
	 * to a container only once per view it returns.
	 */
	public interface FeatureView {
		public View getView();
	}
	
	/**
	 * A row made of a themed pointer text followed by the feature text, taken from a string
	 * resource id.
	 */
	public class FeatureText implements FeatureView {
		private int textid;
		
		public FeatureText(int atextid) {
			textid = atextid;
		}
		
		@Override
		public View getView() {
			LinearLayout main = new LinearLayout(WhatsNewActivity.this);
			main.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams lpar = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// A 5 dp bottom gap between rows; with a density of 2.0 this is 10 pixels.
			lpar.bottomMargin = (int) (5 * IMplusApp.RESDENSITY);
			main.setLayoutParams(lpar);
			TextView pointer = new TextView(WhatsNewActivity.this);
			pointer.setText(ThemeUtils.getPointer());
			main.addView(pointer);
			TextView feature = new TextView(WhatsNewActivity.this);
			feature.setText(textid);
			feature.setTextColor(ThemeUtils.getWhatsNewTextColor());
			main.addView(feature);
			return main;
		}
		
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.ver4_whats_new_layout);
		TextView title = (TextView)findViewById(R.id.whats_new_title);
		// The title string takes the version as a format argument.
		title.setText(getString(de.evrizo.R.string.whats_new_title, SettingsManager.getWhatsNewVersion()));
		LinearLayout mainview = (LinearLayout)findViewById(R.id.whats_new_main_features);
		// Rows are built only after setContentView, because getView needs the inflated container
		// to attach to.
		addNewFeatureToView(mainview, generateFeaturesViews());
		((View)findViewById(R.id.close_whats_new)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		((View) findViewById(R.id.whats_new_more_apps_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IMplusActivity.openURL("http://www.vendor.example/android/changelog.php", WhatsNewActivity.this);
			}
		});
		
	}

	/**
	 * Holds a single entry at present; add more FeatureText items here to list more notes.
	 */
	private ArrayList<FeatureView> generateFeaturesViews() {
		ArrayList<FeatureView> list = new ArrayList<FeatureView>();
		
		list.add(new FeatureText(de.evrizo.R.string.whats_new_feature_bug_fix));
		return list;
	}


	private void addNewFeatureToView(LinearLayout main, ArrayList<FeatureView> list) {
		for( int i = 0; i < list.size(); i++)
		{
			main.addView(list.get(i).getView());
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the flag on every destroy, including when the activity closes through the system
		// rather than through the close button.
		MainActivity.setWhatsNewShown(false);
	}
}
