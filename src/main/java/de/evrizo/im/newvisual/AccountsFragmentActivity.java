/*
 * Hosts the accounts fragment: it sets up the toolbar and options menu, hands dialog ids and
 * button clicks on to that fragment, and on the tablet UI shows a connection-status banner. The
 * banner follows the transport's last connection change. State 3 shows a "lost" message with a
 * rotating icon. State 4 shows a "back" message and schedules a timer task that, three seconds
 * later, sets the state to 2 and posts a refresh to the app handler, which stops the icon
 * animation. The animation and its drawable are static, so every instance of this activity shares
 * them. The timer is cancelled in onDestroy, and a flag stops new tasks from being scheduled after
 * that.
 */
package de.evrizo.im.newvisual;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.util.ImportUtils;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.implusfull.R;

import java.util.Timer;
import java.util.TimerTask;

public class AccountsFragmentActivity extends BaseFragmentActivity {

	/**
	 * Banner container. It stays null if the layout has no such view, and every banner method
	 * checks for null before using it.
	 */
	private LinearLayout connectionMessageTablet = null;
	/**
	 * Checked before scheduling, because a cancelled java.util.Timer throws IllegalStateException
	 * when asked to schedule a task.
	 */
	private boolean isDestroyed = false;

	private Timer timer;
	/**
	 * Static, so it is loaded by the first onCreate only. Later instances reuse it, along with the
	 * drawable picked by the tablet flag at that time.
	 */
	private static Animation animation;
	private static Drawable animationImage;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before the cancel, so a late updateConnectingMessage call sees it and does not
		// schedule on the dead timer.
		isDestroyed = true;
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.accounts_fragment_activity_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		connectionMessageTablet = (LinearLayout) findViewById(R.id.v5_connection_message_wrapper);

		// Both statics are filled together, so a null animation means the drawable is missing too.
		if (animation == null) {
			// here is the animation part

			animation = AnimationUtils.loadAnimation(this, R.anim.ver4_rotate_icon);

			// image to animate creation
			animationImage = IMplusApp.getInstance().getResources().getDrawable(IMplusApp.isTabletUI() ? R.drawable.red_arrow : R.drawable.white_connecting);
		}

		// Each activity instance gets its own timer with one worker thread. It runs the
		// MessageTask delays.
		timer = new Timer("connection-state-timer");

		if (getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// Opens the transports grid only when the extra is present and true. A missing key
				// or false does nothing.
				if (bundle.containsKey("show_transports_list") && bundle.getBoolean("show_transports_list")) {
					TransportsGridActivity.show(this);
				}
			}
		}
	}





	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog d = null;
		Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
		// Ids 11 and 41 to 43 build their own dialogs. Id 13 is handed to the accounts fragment if
		// it is attached, otherwise to super, like any unknown id.
		switch (id) {
			case 11:
				d = new AboutDialog(this);
				break;
			case 13:
				AccountsFragment accountsFragment = (AccountsFragment) getSupportFragmentManager().findFragmentById(R.id.accounts_fragment);
				if (accountsFragment != null) {
					d = accountsFragment.onCreateDialog(id);
				} else {
					d = super.onCreateDialog(id);
				}
				break;
			case 41:
				d = ImportUtils.createDisableMasterPasswordDialog(this);
				break;
			case 42:
				d = ImportUtils.createImportFromLiteDialog(this);
				break;
			case 43:
				d = ImportUtils.createFirstImportFromLiteDialog(this);
				break;
			default:
				d = super.onCreateDialog(id);
		}
		return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.accounts, menu);
		// Refreshes the banner each time the menu is built, so it matches the transport state when
		// the activity appears.
		if (IMplusApp.isTabletUI()) {
			updateConnectingMessage();
		}
		return true;
	}

	/**
	 * Title and message are string resource ids, while colorid is an already resolved colour
	 * value, as the callers pass getColor results. Any running animation is cleared first, so a
	 * repeated "lost" call restarts the rotation instead of stacking it.
	 */
	private void showMessageConnectionTablet(int connectionBackTitle, int connectionBackMessage, int colorid, boolean showIcon){

		if(connectionMessageTablet != null){
			TextView connectionTitle = (TextView)connectionMessageTablet.findViewById(R.id.v5_connection_status_title);
			TextView connectionText = (TextView)connectionMessageTablet.findViewById(R.id.v5_connection_status_message);
			ImageView connectionIcon = (ImageView)connectionMessageTablet.findViewById(R.id.v5_connection_icon);
			connectionIcon.setImageDrawable(animationImage);
			if(connectionIcon.getAnimation()!=null){
				connectionIcon.clearAnimation();
								}
			if(showIcon) {
				connectionIcon.setVisibility(View.VISIBLE);
				connectionIcon.startAnimation(animation);
			} else {
				connectionIcon.setVisibility(View.GONE);
			}
			connectionTitle.setText(connectionBackTitle);
			connectionTitle.setTextColor(colorid);
			connectionText.setText(connectionBackMessage);
			connectionText.setTextColor(colorid);
			connectionMessageTablet.invalidate();
		}
	}

	/**
	 * On phones this does nothing; only the tablet layout has the banner.
	 */
	public void showMessageConnection(int connectionBackTitle, int connectionBackMessage, int colorid, boolean showIcon){

		if(IMplusApp.isTabletUI()){
			showMessageConnectionTablet(connectionBackTitle, connectionBackMessage, colorid, showIcon);
		}
	}

	public void showMessageConnectionLost(){
		showMessageConnection(de.evrizo.R.string.connection_lost_title, de.evrizo.R.string.connection_lost_message,
				IMplusApp.getInstance().getResources().getColor(R.color.tablet_conn_lost), true);
	}

	public void showMessageConnectionBack(){
		showMessageConnection(de.evrizo.R.string.connection_back_title, de.evrizo.R.string.connection_back_message,
				IMplusApp.getInstance().getResources().getColor(R.color.tablet_conn_back), false);
	}

	/**
	 * Example: state 4 shows the green "back" text, and 3000 ms later MessageTask sets state 2,
	 * which leads to hideConnectingMessages. Values other than 0 to 4 leave the banner as it is.
	 */
	public void updateConnectingMessage(){
		switch (IMplusApp.getTransport().getConnectionLastChange()) {
			case 3:
				showMessageConnectionLost();
				break;
			case 4:
				showMessageConnectionBack();
				if(!isDestroyed){
					// Each pass through state 4 schedules another task. Later tasks that find the
					// state already at 2 do nothing.
					timer.schedule(new MessageTask(), 3000);
				}
				break;
			case 0:
			case 1:
			case 2:
				hideConnectingMessages();
				break;
			default:
				break;
		}
	}

	/**
	 * Only stops the icon animation. The text and visibility from the last message stay as they
	 * were.
	 */
	private void hideConnectingMessages(){
		if(IMplusApp.isTabletUI()){
			if(connectionMessageTablet != null){
				ImageView connectionIcon = (ImageView)connectionMessageTablet.findViewById(R.id.v5_connection_icon);
				connectionIcon.clearAnimation();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Registration is always hidden here, whatever the base class does.
		menu.findItem(R.id.menuRegistration).setVisible(false);
		BaseFragmentActivity.setIAPshopMenuItemVisibility(menu);

		if (ExitApplicationProcessor.getInstance().exitAvaliable()) {
			MenuItem menuitem = menu.findItem(R.id.menuSignOut);

			// Reads "sign out" while some connection is active or in progress, other than a
			// beep-only one. Otherwise it reads "exit".
			if (IMplusApp.getTransport().hasConnectedOrInProgress() && !IMplusApp.getTransport().isOnlyBeepConnected()) {
				menuitem.setTitle(de.evrizo.R.string.menu_item_sign_out);
			} else {
				menuitem.setTitle(de.evrizo.R.string.exit);
			}
			menuitem.setVisible(true);
		} else {
			menu.findItem(R.id.menuSignOut).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items this activity handles return true. Home and unknown ids return what super answers.
		boolean isSuperNotified = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				isSuperNotified = super.onOptionsItemSelected(item);
				break;
			case R.id.menuShop:
				FlurryManager.logAction("show-iap-shop", "AccountsFragmentActivity");
				Intent intent = new Intent(this, IAPShopActivity.class);
				startActivity(intent);
				break;
			case R.id.menuRegistration:
				FlurryManager.logAction("register", "AccountsFragmentActivity");
				intent = new Intent(this, LicenceActivity.class);
				startActivity(intent);
				break;
			case R.id.menuAddAccount:
				FlurryManager.logAction("add-account", "AccountsFragmentActivity");
				AccountsFragment accountsFragment = (AccountsFragment) getSupportFragmentManager().findFragmentById(R.id.accounts_fragment);
				if (accountsFragment != null) {
					accountsFragment.moreServicesBtnClick();
				}
				break;
			case R.id.menuSettings:
				FlurryManager.logAction("settings", "AccountsFragmentActivity");
				if (IMplusApp.isTabletUI() && IMplusApp.isRunningHoneycomb()) {
					startActivity(new Intent(this, PreferencesTablet.class));
				} else {
					startActivity(new Intent(this, Preferences.class));
				}
				break;
			case R.id.menuAbout:
				FlurryManager.logAction("about", "AccountsFragmentActivity");
				// Removing first makes showDialog call onCreateDialog again, so a fresh
				// AboutDialog is built instead of a cached one being reused.
				removeDialog(11);
				showDialog(11);
				break;
			case R.id.menuSignOut:
				FlurryManager.logAction("exit", "AccountsFragmentActivity");
				// Exit works only through the MainActivity instance. If there is none, the item
				// does nothing.
				if (MainActivity.getInstance() != null) {
					MainActivity.getInstance().processMenuExit();
				}
				break;
			default:
				isSuperNotified = super.onOptionsItemSelected(item);
		}
		return isSuperNotified;
	}

	/**
	 * Forwards only the four account buttons to the fragment, and only while it is attached. Other
	 * views are ignored.
	 */
	public void clickHandler(View v) {
		switch (v.getId()) {
			case R.id.btnConnectAll:
			case R.id.btnDisconnectAll:
			case R.id.btnAddAccount:
			case R.id.btnAddTransport:
				AccountsFragment accountsFragment = (AccountsFragment) getSupportFragmentManager().findFragmentById(R.id.accounts_fragment);
				if (accountsFragment != null) {
					accountsFragment.clickHandler(v);
				}
				break;
			default:
				break;
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Tells the fragment, through its static flag, to refresh after the activity is recreated
		// on a tablet.
		if (IMplusApp.isTabletUI()) {
			AccountsFragment.reInvalide = true;
		}
	}

	// Resets the "connection back" state after a delay and refreshes the message on the UI thread
	private class MessageTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the timer thread, so the state is read here but the UI work is posted to the
			// app handler.
			int lastEvent = IMplusApp.getTransport().getConnectionLastChange();
			if (lastEvent != 2) {
				// State 2 falls into the hide branch of updateConnectingMessage, which ends the
				// "back" message cycle.
				IMplusApp.getTransport().setConnectionLastChange(2);
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						updateConnectingMessage();
					}
				});
			}
		}
	}


}
