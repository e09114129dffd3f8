/*
 * Lists every account held by the transport manager and lets the user connect, disconnect, edit,
 * remove, enable or disable each one through the bulk buttons, the options menu and a per-row
 * context menu. initAdapter rebuilds all rows from the transport descriptors; the per-row actions
 * change a row in place. Either path ends in notifyAndSortAdapter, which re-sorts the rows and
 * refreshes the list. A network listener and a preferences listener are registered in onCreate and
 * removed in onDestroy. They post their work to the activity's handler so rows change on the UI
 * thread. The MSN conference confirmation dialog reaches its row and this activity through static
 * fields that must be set before showDialog is called.
 */
package de.evrizo.im.newvisual;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.AccountRow;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.implusfull.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The list, click, long-click and Facebook callbacks all read the adapter field, so onCreate must
 * create the adapter before it registers any of these listeners.
 */
public class AccountsActivity extends IMplusListActivity
	implements AdapterView.OnItemClickListener,AsyncFacebookRunner.RequestListener,Facebook.DialogListener, AdapterView.OnItemLongClickListener {

	/**
	 * The id passed to showDialog and removeDialog and matched in onCreateDialog; it differs from
	 * the id 27 that the exit action uses.
	 */
	private static final int CLOSE_MSN_CONFERENCE_DIALOG = 7;

	/**
	 * Any code can set this static flag; the next onResume rebuilds the rows from the descriptors
	 * and clears it.
	 */
	public static boolean reInvalide = false;
	private AccountsAdapter adapter;
	/**
	 * Set in onCreate and used there to inflate the layout added to the list's empty view.
	 */
	private static LayoutInflater inflater;
	/**
	 * The handler is created with the activity, so the runnables posted to it run on the UI thread
	 * even when a transport callback arrives on another thread.
	 */
	private final Handler handler = new Handler();
	private NetListener netListener = new NetListener() {
		// Builds a probe row from login and transport id. ArrayAdapter.getPosition searches with
		// equals, so it finds the row only if AccountRow treats the probe as equal to it. It
		// returns -1 for an account that has no row, and then nothing changes.
		public void transportStateChanged(final TransportDescriptor trDescriptor) {

			handler.post(new Runnable() {
				public void run() {
					char tr = trDescriptor.getTrID();
					String login = trDescriptor.getLogin();

					int position = adapter.getPosition(new AccountRow(login, tr));
					if (position != -1) {
						AccountRow row = adapter.getItem(position);

						row.setState(trDescriptor.getState());
						// A state of 1 gets the icon for status 1; every other state gets the icon
						// for status 6.
						if (trDescriptor.getState() == 1) {
							row.setStatusIcon(ResourceManager.getTransportIconByStatus(tr, 1));
						} else {
							row.setStatusIcon(ResourceManager.getTransportIconByStatus(tr, 6));
						}
						// The state change can move the row in the sort order, so the list is
						// sorted again and not only refreshed.
						notifyAndSortAdapter();
					}
				}
			});

			// This runs on the calling thread right away, not through the handler.
			Informer.setIconInStatusBar(SettingsManager.isShowInStatusBarEnabled());
		}

		public void connectivityStateChange(boolean state) {
			// Rebuilds the whole list whatever the new connectivity state is; initAdapter posts
			// its own work to the handler.
			initAdapter();
		}

		public void contactListElementEndReceived(final TransportDescriptor t) {
			handler.post(new Runnable() {
				public void run() {
					// Switches to the contacts tab only while this activity is active and only for
					// a transport whose state is 1.
					if (isActive() && t.getState() == 1) {
						if (MainActivity.getInstance() != null) MainActivity.getInstance().setTab("contacts", null);
					}
				}
			});
		}
	};

	/**
	 * Stored in each row view's tag, so a recycled view skips the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView label;
		ImageView statusIcon;
		ImageView autoconnectIcon;
		LinearLayout account_wrapper;
	}


	/**
	 * The inflater, animation and connecting drawable are static, so all adapters share them; the
	 * first constructor call loads them from the application context. The color state lists belong
	 * to each instance.
	 */
	public static class AccountsAdapter extends ArrayAdapter<AccountRow> {
		private boolean needAnimation;
		private static LayoutInflater inflater;
		private static Animation animation;
		private static Drawable animationImage;
		private ColorStateList label_list_select_active, label_list_select_unactive, lable_list_select_disabled;

		AccountsAdapter(Context context, List<AccountRow> r, boolean aflag) {
			super(context, R.layout.ver4_account_item, r);
			// When true, rows in state 2 show the rotating connecting image instead of their
			// status icon.
			needAnimation = aflag;
			if (inflater == null) {
				inflater = (LayoutInflater) context.getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			Resources res = context.getApplicationContext().getResources();
			if (animation == null) {
				animation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.ver4_rotate_icon);
				animationImage = res.getDrawable(R.drawable.connecting);
			}

			// Each color list is parsed from an XML color resource. An IOException or
			// XmlPullParserException is logged, and the lists after the failing one in this block
			// are not parsed.
			try {
				XmlResourceParser xpp = res.getXml(R.color.ver4_account_label_active_list_selector);
				label_list_select_active = ColorStateList.createFromXml(res, xpp);
				xpp = res.getXml(R.color.ver4_account_label_unactive_list_selector);
				label_list_select_unactive = ColorStateList.createFromXml(res, xpp);
				xpp = res.getXml(R.color.ver4_account_item_label_disabled_selector);
				lable_list_select_disabled = ColorStateList.createFromXml(res, xpp);
			} catch (IOException e) {
				Logger.e("Try parse color state list;",e);
			} catch (XmlPullParserException e) {
				Logger.e("Try parse color state list;",e);
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AccountRow item = getItem(position);
			ViewHolder holder;
			// The layout depends on the compact-mode setting only when a view is inflated. A
			// recycled view keeps its layout, which is why the preferences listener sets the
			// adapter on the list again when compactmode changes.
			if (convertView == null) {

				// This a new view we inflate the new layout
				if (SettingsManager.isCompactModeDisabled()) {
					convertView = inflater.inflate(R.layout.ver4_account_item, null);
				} else {
					convertView = inflater.inflate(R.layout.ver4_account_item_na, null);
				}

				holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.account_label);
				holder.statusIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.account_wrapper = (LinearLayout) convertView.findViewById(R.id.account_wrapper);
				holder.autoconnectIcon = (ImageView) convertView.findViewById(R.id.aconnect);
				convertView.setTag(holder);
			} else {
				// Get holder back...much faster than inflate
				holder = (ViewHolder) convertView.getTag();
			}

			holder.label.setText(item.getText());
			// A recycled view may still carry the animation from the row it showed before, so the
			// else branch clears it before it sets the static icon.
			if (item.getState() == 2 && needAnimation) {
				holder.statusIcon.setImageDrawable(animationImage);
				holder.statusIcon.startAnimation(animation);
			} else {
				holder.statusIcon.clearAnimation();
				holder.statusIcon.setImageResource(item.getStatusIcon());
			}

			if (item.isAutoconnect()) {
				holder.autoconnectIcon.setImageResource(R.drawable.autoconnect);
			} else {
				// A null bitmap removes an autoconnect icon left over from a recycled row.
				holder.autoconnectIcon.setImageBitmap(null);
			}

			// The disabled look overrides the state colors. A row that is not disabled and whose
			// state is neither 0 nor 1, such as 2, gets no new text color and keeps the one its
			// view already had.
			if (item.isDisable()) {
				holder.account_wrapper.setBackgroundResource(R.drawable.ver4_account_disabled);
				holder.label.setTextColor(lable_list_select_disabled);
			} else {
				holder.account_wrapper.setBackgroundResource(R.drawable.ver4_account_list_selector);
				if (item.getState() == 1) {
					holder.label.setTextColor(label_list_select_active);
				} else if (item.getState() == 0) {
					holder.label.setTextColor(label_list_select_unactive);
				}
			}
			return convertView;
		}
	}


	/**
	 * The rebuild is posted so it runs on the UI thread whoever calls it. The first notify empties
	 * the list on screen. Then one row is added per descriptor, with its icon taken from the
	 * transport's current status and its autoconnect flag read from the "autoconn" setting. For
	 * example, two descriptors give two rows, sorted once at the end.
	 */
	public void initAdapter() {
		handler.post(new Runnable() {
			public void run() {
				adapter.clear();
				adapter.notifyDataSetChanged();
				TransportManager tm = IMplusApp.getTransport();
				Enumeration<TransportDescriptor> t = tm.getDescriptors().elements();
				while (t.hasMoreElements()) {
					TransportDescriptor trDescriptor = t.nextElement();
					String login = trDescriptor.getLogin();
					char tr = trDescriptor.getTrID();
					int state = trDescriptor.getState();
					AccountRow row = new AccountRow(trDescriptor.getTransportDescriptorName(), login, tr, state, trDescriptor.isDisable(), 
								ResourceManager.getTransportIconByStatus(tr, tm.getCurrentStatus(tr, login)));
					row.setAutoconnect(trDescriptor.getBool("autoconn"));
					adapter.add(row);

				}
				notifyAndSortAdapter();
			}
		});
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.accounts, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// The registration item is shown only in the "licenced" build mode and only while the app
		// is not licensed.
		if (IMplusApp.IMPLUS_BUILD_MODE.equals("licenced") && !SettingsManager.isLicenced()) {
			menu.findItem(R.id.menuRegistration).setVisible(true);
		} else {
			menu.findItem(R.id.menuRegistration).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.menuRegistration:
			FlurryManager.logAction("register", this);
			Intent intent = new Intent(this, LicenceActivity.class);
			startActivity(intent);
			return true;

		case R.id.menuAddAccount:
			FlurryManager.logAction("add-account", this);
			addNewAccount();
			return true;

		case R.id.menuSettings:
			FlurryManager.logAction("settings", this);
			intent = new Intent(this, Preferences.class);
			startActivity(intent);
			return true;

		case R.id.menuAbout:
			FlurryManager.logAction("about", this);
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			return true;

		case R.id.menuExit:
			FlurryManager.logAction("exit", this);
			if (SettingsManager.isExitConfirmationEnabled()) {
				// Removing the dialog first makes showDialog build it again through
				// onCreateDialog, rather than reuse an old instance. The isFinishing check keeps a
				// dialog from being shown on a closing activity.
				removeDialog(27);
				if (!this.isFinishing()) showDialog(27);
			} else {
				IMplusActivity.exitFromIMApplication(this);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater infl = getMenuInflater();
		infl.inflate(R.menu.account_context, menu);

		// The cast holds because onCreate registers the list view for context menus, and list
		// views supply AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		AccountRow accountRow = adapter.getItem(info.position);
		if (accountRow != null) {
			char tr = accountRow.getTr();
			String login = accountRow.getLogin();
			TransportManager tm = IMplusApp.getTransport();
			int state = tm.getCurrentStatus(tr, login);
			// Any status other than 6 hides Edit and Connect and shows Disconnect. A disabled row
			// then also hides Disable and shows Enable, so both blocks can apply to one row.
			if (state != 6) {
				menu.findItem(R.id.menuContextEdit).setVisible(false);
				menu.findItem(R.id.menuContextDisconnect).setVisible(true);
				menu.findItem(R.id.menuContextConnect).setVisible(false);
			}

			if (accountRow.isDisable()) {
				menu.findItem(R.id.menuContextEdit).setVisible(false);
				menu.findItem(R.id.menuContextConnect).setVisible(false);
				menu.findItem(R.id.menuContextDisabled).setVisible(false);
				menu.findItem(R.id.menuContextEnable).setVisible(true);
			}

			menu.setHeaderIcon(ResourceManager.getTransportIconByStatus(tr, 1));
			menu.setHeaderTitle(accountRow.getText());
		}

	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		AccountRow accountRow = null;
		// The rows can be rebuilt between opening the menu and picking an item, so the position is
		// checked against the current count. Without a row, the item goes to the superclass.
		if (info.position >= 0 && info.position < adapter.getCount()) {
			accountRow = adapter.getItem(info.position);
		}

		if (accountRow == null) return super.onContextItemSelected(item);

		switch (item.getItemId()) {

		case R.id.menuContextConnect:
			Map<String,String> params = new HashMap<String, String>();
			params.put("source",getClass().getSimpleName());
			params.put("tr",String.valueOf(accountRow.getTr()));
			FlurryManager.logEvent("connect-acc", params);
			IMplusApp.getTransport().startConnecting(accountRow.getTr(), accountRow.getLogin());
			// State 2 is set locally at once so the spinner shows before the transport reports
			// back; transportStateChanged later replaces it with the real state.
			accountRow.setState(2);
			notifyAndSortAdapter();
			return true;

		case R.id.menuContextDisconnect:
			FlurryManager.logAction("disconnect", this);

			// An MSN account ('M') with an open conference asks first, unless the confirmation
			// setting (default true) has been turned off. The row is stored in the dialog's static
			// field before showing it, because the dialog's buttons read it from there.
			if (accountRow.getTr() == 'M' && 
					SettingsManager.getBooleanProperty("CLOSE_MSN_CONFERENCE_CONFIRM", true) &&
					DialogManager.hasConference(accountRow.getTr(), accountRow.getLogin())) {
				CloseMSNConferencesConfAlert.setLoginAndTransport(accountRow);
				if (!this.isFinishing()) showDialog(CLOSE_MSN_CONFERENCE_DIALOG);
			} else {
				disconnect(accountRow);
			}

			return true;

		case R.id.menuContextEdit:
			FlurryManager.logAction("edit-account", this);
			gotoConfigDialog(accountRow);
			return true;

		case R.id.menuContextRemove:
			FlurryManager.logAction("remove-account", this);
			removeAccount(accountRow);
			return true;

		case R.id.menuContextDisabled:
			FlurryManager.logAction("disable-account", this);
			disableAccount(accountRow);
			return true;

		case R.id.menuContextEnable:
			FlurryManager.logAction("enable-account", this);
			enableAccount(accountRow);
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Reads the current status only after asking the transport to disconnect, so the icon shows
	 * the status that follows the call. The row state is set to 0 locally, whatever the transport
	 * reports later.
	 */
	final void disconnect(AccountRow accountRow) {
		char tr = accountRow.getTr();
		String login = accountRow.getLogin();

		TransportManager tm = IMplusApp.getTransport();
		IMplusApp.getTransport().disconnect(tr, login);
		accountRow.setStatusIcon(ResourceManager.getTransportIconByStatus(tr, tm.getCurrentStatus(tr, login)));
		accountRow.setState(0);
		notifyAndSortAdapter();
	}

	public void clickHandler(View target) {
		switch (target.getId()) {
		// Marks rows as connecting at once; setStateToAll skips disabled rows and rows already in
		// state 1.
		case R.id.btnConnectAll:
			FlurryManager.logAction("connect-all", this);
			IMplusApp.getTransport().connectAll();
			setStateToAll(2);
			break;

		case R.id.btnDisconnectAll:
			FlurryManager.logAction("disconnect-all", this);
			IMplusApp.getTransport().disconnectAll(false);
			// The rows are rebuilt from the descriptors after the disconnect, not edited one by
			// one.
			initAdapter();
			break;

		case R.id.btnAddAccount:
			FlurryManager.logAction("add-account","account-btn");
			addNewAccount();
			break;
		}
	}

	private void notifyAndSortAdapter() {
		// The sort is done in place on the adapter's list with the AccountRow comparator, before
		// the list view is told to redraw.
		adapter.sort(AccountRow.getComparator());
		adapter.notifyDataSetChanged();
	}

	private void gotoConfigDialog(AccountRow accountRow) {
		char tr = accountRow.getTr();
		String login = accountRow.getLogin();
		String trName = TransportManager.getTransportName(tr);
		Intent intent;
		// Facebook accounts ('F') always get their own screen. Other accounts get the custom
		// screen when their descriptor asks for it, and the generic screen otherwise.
		if (tr == 'F') {
			intent = new Intent(this, FbConfActivity.class);
		} else if (IMplusApp.getTransport().getDescriptor(tr, login).isNeedCustomConfigurationActivity()) {
			intent = new Intent(this, CustomConfigurationActivity.class);
		} else {
			intent = new Intent(this, TransportConfActivity.class);
		}

		// "istrconnected" is true for any status other than 6. The transport id is sent as a
		// one-character string.
		intent.putExtra("istrconnected", IMplusApp.getTransport().getCurrentStatus(tr, login) != 6);
		intent.putExtra("trtoconfigure", tr+"");
		intent.putExtra("accnametoconfigure", login);
		intent.putExtra("trnametoconfigure", trName);
		startActivity(intent);
	}

	private void removeAccount(final AccountRow accountRow) {
		final char tr = accountRow.getTr();
		final String login = accountRow.getLogin();

		// A connected account is never removed; the user gets a toast instead. Otherwise the
		// account is removed only after the user confirms.
		if (IMplusApp.getTransport().isConnected(tr, login)) {
			Toast toast = Toast.makeText(this, getString(R.string._cant_remove_connected_acc), Toast.LENGTH_LONG);
			toast.show();
		} else {
			new SafeAlertDialog.Builder(this, "Delete account").setMessage(
					IMplusApp.getInstance().getResources().getString(R.string.delete_account_confirmation, login))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteAccount(tr,login);
							// The row is also removed from the adapter directly, so the list
							// updates without a full rebuild.
							adapter.remove(accountRow);
							notifyAndSortAdapter();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					}).show();
		}
	}

	public void deleteAccount(char tr, String login) {
		// The transport is dropped only when the settings layer reports that it deleted the
		// account.
		if (TransportSettings.getInstance().deleteAccount(tr, login)) {
			IMplusApp.getTransport().removeTransport(tr, login);
		}
		// For Facebook the logout runs and the stored session key is cleared even if the settings
		// deletion failed. The logout results come back to this activity's RequestListener
		// methods.
		if (tr == 'F') {
			Facebook mFacebook = new Facebook(FbConfActivity.APP_ID);
			AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			mAsyncRunner.logout(this, this);

			SettingsManager.setSessionKey(tr, login, "");
		}
	}

	/**
	 * The row is shown as enabled before the transport is told.
	 */
	private void enableAccount(AccountRow accountRow) {
		accountRow.setDisabled(false);
		notifyAndSortAdapter();
		IMplusApp.getTransport().enable(accountRow.getTr(), accountRow.getLogin());
	}

	private void disableAccount(AccountRow accountRow) {
		char tr = accountRow.getTr();
		String login = accountRow.getLogin();
		// A connected account must be disconnected first. One that is still connecting is
		// disconnected here, and then the row and the transport are both marked disabled.
		if (IMplusApp.getTransport().isConnected(tr, login)) {
			Toast t = Toast.makeText(this, getString(R.string.disconnect_account_first), Toast.LENGTH_SHORT);
			t.setGravity(Gravity.BOTTOM, 0, 0);
			t.show();
		} else {
			if (IMplusApp.getTransport().isConnecting(tr, login)) {
				disconnect(accountRow);
			}
			accountRow.setDisabled(true);
			notifyAndSortAdapter();
			IMplusApp.getTransport().disable(tr, login);
		}
	}

	/**
	 * Only enabled rows that are not in state 1 change. For example, rows in states 0, 1 and a
	 * disabled 0 become 2, 1 and 0.
	 */
	private void setStateToAll(int state) {
		int size = adapter.getCount();
		for (int i = 0; i < size; i++) {
			AccountRow row = adapter.getItem(i);
			if (!row.isDisable() && row.getState() != 1) {
				row.setState(state);
			}
		}
		notifyAndSortAdapter();
	}

	private void addNewAccount() {
		Intent intent = new Intent(this, TransportsListActivity.class);
		intent.putExtra("add-pressed", true);
		startActivity(intent);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity and exits the app only when no account is connected or
		// connecting. Otherwise the key gets its default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && !IMplusApp.getTransport().hasConnectedOrInProgress()) {
			finish();
			IMplusApp.getInstance().exit();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The Facebook request and dialog callbacks below only log; onFacebookError with a state
	 * argument ignores the error.
	 */
	public void onComplete(String response, Object state) {
		Logger.i("Fb > onComplete ");

	}

	public void onFacebookError(FacebookError e, Object state) {
	}

	public void onCancel() {
		Logger.i("Fb > onCancel ");
	}

	public void onComplete(Bundle values) {
		Logger.i("Fb > onComplete ");
	}

	public void onError(DialogError e) {
		Logger.i("Fb > onError: " + e.getMessage());
	}

	public void onFacebookError(FacebookError e) {
		Logger.i("Fb > onFacebookError: " + e.getMessage());
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Logger.i("Fb > onFacebookError: " + e.getMessage());
	}

	public void onIOException(IOException e, Object state) {
		Logger.i("Fb > onFacebookError: " + e.getMessage());
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		Logger.i("Fb > onFacebookError: " + e.getMessage());
	}

	/**
	 * A tap opens the row's context menu, unless the account is still connecting, in which case it
	 * shows a wait toast. Any exception is logged, not thrown.
	 */
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		try {
			if (null != v) {
				AccountRow accountRow = adapter.getItem(position);
				if (accountRow != null) {
					String trName = TransportManager.getTransportName(accountRow.getTr());
					if (IMplusApp.getTransport().isConnecting(accountRow.getTr(), accountRow.getLogin())) {
						String msg = getString(R.string.connecting_to__wait, trName);
						Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM, 0, 0);
						toast.show();
					} else {
						v.showContextMenu();
					}
				}
			}
		} catch (Exception ex) {
			Logger.i("AccountsActivity onItemClick(); ", ex);
		}
	}

	/**
	 * Returning false lets the list open the registered context menu. Returning true uses up the
	 * long click, both when the connecting toast is shown and when there is no row.
	 */
	public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
		AccountRow accountRow = adapter.getItem(position);
		if (accountRow != null) {
			String trName = TransportManager.getTransportName(accountRow.getTr());
			if (IMplusApp.getTransport().isConnecting(accountRow.getTr(), accountRow.getLogin())) {
				String msg = getString(R.string.connecting_to__wait, trName);
				Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * State is held in static fields: setLoginAndTransport must store the row before showDialog,
	 * and the constructor stores the activity. Each button calls removeDialog, so the next
	 * disconnect builds a fresh dialog.
	 */
	static class CloseMSNConferencesConfAlert extends AlertDialog  {

		static AccountRow accountRow;
		static AccountsActivity accountsActivity;
		
		public CloseMSNConferencesConfAlert(AccountsActivity activity) {
			super(activity);
			accountsActivity = activity;
			LayoutInflater layoutInflater = getLayoutInflater();
			View mainLayout = layoutInflater.inflate(R.layout.ver4_msn_conf_alert, null);
			mainLayout.findViewById(R.id.msn_alert_yes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogManager.leaveMSNConferences(CloseMSNConferencesConfAlert.accountRow.getTr(), CloseMSNConferencesConfAlert.accountRow.getLogin());
					accountsActivity.disconnect(CloseMSNConferencesConfAlert.accountRow);
					accountsActivity.removeDialog(CLOSE_MSN_CONFERENCE_DIALOG);
				}
			});
			// Does the same as the first button and also saves the confirmation setting as false.
			// Later MSN disconnects then skip this dialog.
			mainLayout.findViewById(R.id.msn_alert_yes_dont_show).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogManager.leaveMSNConferences(CloseMSNConferencesConfAlert.accountRow.getTr(), CloseMSNConferencesConfAlert.accountRow.getLogin());
					accountsActivity.disconnect(CloseMSNConferencesConfAlert.accountRow);
					SettingsManager.setBooleanProperty("CLOSE_MSN_CONFERENCE_CONFIRM", false);
					accountsActivity.removeDialog(CLOSE_MSN_CONFERENCE_DIALOG);
				}
			});
			mainLayout.findViewById(R.id.msn_alert_no).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					accountsActivity.removeDialog(CLOSE_MSN_CONFERENCE_DIALOG);
				}
			});
			setView(mainLayout);
		}

		public static void setLoginAndTransport(AccountRow row) {
			accountRow = row;
		}
	}
	
	/**
	 * The observer is registered before initAdapter, so the first rebuild already sets up the
	 * buttons. The net listener is added only once the adapter exists.
	 */
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.ver4_account_activity);
		inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Button btnConnectAll = (Button) findViewById(R.id.btnConnectAll);
		final Button btnDisconnectAll = (Button) findViewById(R.id.btnDisconnectAll);
		final LinearLayout btnAddNewAccount = (LinearLayout)findViewById(R.id.btnAddAccount);
		final int orientation = getResources().getConfiguration().orientation;

		adapter = new AccountsAdapter(this, new ArrayList<AccountRow>(), true);
		adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				// With rows, the bulk buttons are shown; in portrait the add button loses its text
				// and keeps only left padding. With no rows, the bulk buttons are hidden and the
				// text and even padding come back.
				if (adapter.getCount() > 0) {
					btnConnectAll.setVisibility(View.VISIBLE);
					btnDisconnectAll.setVisibility(View.VISIBLE);
					if (orientation != Configuration.ORIENTATION_LANDSCAPE ) {
						final TextView addNewAccountText = (TextView)btnAddNewAccount.findViewById(R.id.addaccounttext);
						addNewAccountText.setText("");
						// The padding is scaled by density over 160. For example, a DENSITY of 240
						// gives (int)(240 / 160 * 10) = 15 pixels.
						int padding = (int)(IMplusApp.DENSITY / 160.0F * 10.0F);
						btnAddNewAccount.setPadding(padding, 0, 0, 0);
					}
				} else {
					btnConnectAll.setVisibility(View.GONE);
					btnDisconnectAll.setVisibility(View.GONE);
					int padding = (int)(IMplusApp.DENSITY / 160.0F * 10.0F);
					btnAddNewAccount.setPadding(padding, 0, padding, 0);
					final TextView addNewAccountText = (TextView)btnAddNewAccount.findViewById(R.id.addaccounttext);
					addNewAccountText.setText(R.string.add_new_account_btn);
				}

			}
		});
		
		// In landscape the observer never changes this text, so it is set once here.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			final TextView addNewAccountText = (TextView)btnAddNewAccount.findViewById(R.id.addaccounttext);
			addNewAccountText.setText(R.string.add_new_account_btn);
		}
		
		initAdapter();
		setListAdapter(adapter);

		IMplusApp.getTransport().addNetListener(netListener);
		Preferences.addPreferencesListener(prefListener);
		registerForContextMenu(getListView());
		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(this);		

		// Fills the list's empty view with the account placeholder layout. getEmptyView must
		// return a view that contains customempty.
		LinearLayout l = (LinearLayout)getListView().getEmptyView().findViewById(R.id.customempty);
		LinearLayout emptyLayout = (LinearLayout)inflater.inflate(R.layout.ver4_account_empty, null);		
		l.addView(emptyLayout);
	}

	protected void onResume() {
		super.onResume();
		// Runs the rebuild requested through the static reInvalide flag, then clears the flag so
		// it runs once.
		if (reInvalide) {
			initAdapter();
			reInvalide = false;
		}
	}

	protected void onPause() {
		super.onPause();
	}


	protected void onDestroy() {
		super.onDestroy();
		// Removes the listeners added in onCreate so transport and preference events stop reaching
		// this activity.
		IMplusApp.getTransport().removeNetListener(netListener);
		Preferences.removePreferencesListener(prefListener);
	}

	/**
	 * Only a change to "compactmode" is handled. The rows are rebuilt and the adapter is set on
	 * the list again, so rows are inflated with the new layout.
	 */
	private final PreferencesListener prefListener = new PreferencesListener() {
		private String[] keys = {
			"compactmode"
		};

		public void settingsChanged(String key) {
			if (ArrayUtils.contains(keys, key)) {
				handler.post(new Runnable() {
					public void run() {
						initAdapter();
						setListAdapter(adapter);
					}
				});
			}
		}
	};
	
	/**
	 * Builds the MSN conference dialog for its id; every other id goes to the superclass.
	 */
	protected Dialog onCreateDialog(int id) {
		Logger.d("Show dialog " + id + " in " + getLocalClassName());
		
		Dialog dialog;
		switch (id) {
		case CLOSE_MSN_CONFERENCE_DIALOG:
			dialog = new CloseMSNConferencesConfAlert(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
}
