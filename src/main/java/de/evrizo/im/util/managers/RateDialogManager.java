package de.evrizo.im.util.managers;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import de.evrizo.BuildConfig;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.IMplusActivity;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.implusfull.R;

/**
 * Offers Rate and Like once, after a connection, when every account is connected and the user
 * has sent enough messages. The "ratedialog" flag is set when it is shown.
 */
public class RateDialogManager {

	public static void processRateDialog(final FragmentActivity activity) {
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (activity == null || activity.isFinishing() || BuildConfig.hideRateAndLike
						|| IMplusApp.getTransport().hasDisconnectedTransports()
						|| !SettingsManager.showRateDialog() || !IMplusActivity.checkOptionsForShowingRateAndLikeButtons()) {
					return;
				}
				Logger.d("Showing rate dialog in " + activity.getClass().getSimpleName());
				SettingsManager.setBooleanProperty("ratedialog", true);
				final View view = activity.getLayoutInflater().inflate(R.layout.ver4_rate_and_like_layout, null);
				view.findViewById(R.id.ratebutton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FlurryManager.logAction("rate-app-market", "RateDialog");
						IMplusActivity.openMarketPageForApp(activity);
					}
				});
				view.findViewById(R.id.likebutton).setVisibility(IMplusApp.getInstance().isHasFSBAccount() ? View.VISIBLE : View.GONE);
				view.findViewById(R.id.likebutton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!IMplusApp.isFbTaskFlag()) {
							FlurryManager.logAction("like-app-fb", "RateDialog");
							new IMplusApp.PostOnFacebookWallTask(view.findViewById(R.id.progressBar1)).execute("");
						}
					}
				});
				new SafeAlertDialog.Builder(activity, "RateDialog").setTitle(R.string.app_name).setView(view)
						.setNegativeButton(R.string.later, null).show();
			}
		});
	}
}
