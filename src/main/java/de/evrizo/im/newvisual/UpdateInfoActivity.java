/*
 * Shows an available app update described by the launching intent's extras (appUpdateText,
 * appUpdateVersion, appUpdateURL) and offers to open the update link, ignore this version, or buy
 * online. The screen closes at once when the intent carries no extras.
 */
package de.evrizo.im.newvisual;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import org.apache.commons.lang.StringUtils;

public class UpdateInfoActivity extends IMplusActivity {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.updateinfo);

		Bundle savedState = null; // extras of the launching intent
		if (getIntent() != null)
			savedState = getIntent().getExtras();

		// If no extras then finish it
		if (savedState == null) {
			finish();
			return;
		}
		// Any of these values may be null. A null text or version is shown as the word "null",
		// because string concatenation turns it into that text.
		final String updTextStr = savedState.getString("appUpdateText");
		final String updVersion = savedState.getString("appUpdateVersion");

		Logger.d("Update Info: " + updTextStr);
		final String updUrlStr = savedState.getString("appUpdateURL");

		// The text from the extras is appended after the layout's own text, separated by a space.
		TextView t = (TextView) findViewById(R.id.update_info);
		// add update info text from BE
		t.setText(t.getText() + " " + updTextStr);

		TextView txtVersionInfo = (TextView) findViewById(R.id.version_info);
		txtVersionInfo.setText(" " + updVersion);

		Button buttonUpdate = (Button) findViewById(R.id.update_btn);
		buttonUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryManager.logAction("update-link", "UpdateInfoActivity");
				try {
					// A null or empty URL makes the button do nothing. If no app can view the URL,
					// openUpdateLink throws ActivityNotFoundException and the market alert is
					// shown instead.
					if (StringUtils.isNotEmpty(updUrlStr))
						openUpdateLink(updUrlStr);
				} catch (ActivityNotFoundException e) {
					Utils.showNeedMarketAlert(UpdateInfoActivity.this);
				}
			}
		});

		// The update and ignore buttons are made visible only when a URL was supplied.
		if (updUrlStr != null)
			buttonUpdate.setVisibility(View.VISIBLE);

		Button buttonIgnore = (Button) findViewById(R.id.ignore_btn);
		buttonIgnore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// remember the version whose update should be ignored
				Logger.i("Cansel update for version " + updVersion);
				FlurryManager.logAction("ignore-update", "UpdateInfoActivity");
				// Stores the offered version under ignoreupdatetoversion and then closes the
				// screen.
				SettingsManager.setStringProperty("ignoreupdatetoversion", updVersion);
				finish();
			}
		});

		if (updUrlStr != null)
			buttonIgnore.setVisibility(View.VISIBLE);

		// show buy btn in next situation:
		// if it's lite version or
		// if it's full version but without licence
		Button buttonBuyOline = (Button) findViewById(R.id.buy_full_ver_btn);
		if ("market".equals("lite") || "market".equals("licenced") && StringUtils.isEmpty(SettingsManager.getLicence())) {
			buttonBuyOline.setVisibility(View.VISIBLE);
		}

		buttonBuyOline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryManager.logAction("buy-online", "UpdateInfoActivity");
				Utils.openBuyOnlineURL(UpdateInfoActivity.this);
			}
		});

	}

	private void openUpdateLink(String uurl) {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(uurl);
		i.setData(uri);

		// The view intent is not started while the activity is finishing. Exceptions from
		// startActivity go back to the update button's handler.
		if (!isFinishing()) {
			startActivity(i);
		}

	}

}
