/*
 * Lets the user pick phone contacts and invite them by SMS. On tablets the picker is shown as a
 * dialog fragment; on phones it is hosted by this activity. The fragment loads SMS-capable
 * contacts on a background thread, sorts them by name and shows them in a checkbox list. Checked
 * states are kept in the saved-state bundle, keyed by contact id. Send opens the SMS composer
 * directly for one contact, or goes through confirm dialog 27 for several.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactSource;
import de.evrizo.im.model.DeviceContactView;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.DeviceContactAdapter;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Phone-only host for BeepSMSInvitationFragment. It adds the toolbar and the check-all and
 * uncheck-all menu, and builds dialog 27.
 */
public class BeepSMSInvitationActivity extends BaseFragmentActivity {
	/**
	 * Set in onCreate, either newly created or found again after a restore. The menu handlers
	 * forward to it, so it must be non-null before a menu item is chosen.
	 */
	private BeepSMSInvitationFragment fragment;

	public BeepSMSInvitationActivity() {
		super();
	}

	/**
	 * Tablets show the fragment as a title-less dialog. Phones start this activity, which embeds
	 * the fragment.
	 */
	public static void show(FragmentActivity activity) {
		if (IMplusApp.isTabletUI()) {
			BeepSMSInvitationFragment fragment = new BeepSMSInvitationFragment();
			fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			// close() looks the fragment up by this exact tag, so the two strings must match.
			fragment.show(activity.getSupportFragmentManager(), "beep_sms_invitation_fragment");
		} else {
			Intent intent = new Intent(activity, BeepSMSInvitationActivity.class);
			activity.startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.ver6_beep_sms_invitation_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(de.evrizo.R.string.beep_invitation_sms_title);
		toolbar.setLogo(null);
		setSupportActionBar(toolbar);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// After a restore the fragment manager has already re-added the fragment. Looking it up by
		// container id avoids adding a second copy.
		if (icicle == null) {
			fragment = new BeepSMSInvitationFragment();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.beepSMSInvitationFragment, fragment);
			ft.commit();
		} else {
			fragment = (BeepSMSInvitationFragment) fragmentManager.findFragmentById(R.id.beepSMSInvitationFragment);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.invite_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.checkAll:
				fragment.checkAll(true);
				return true;
			case R.id.uncheckAll:
				fragment.checkAll(false);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundles) {
		Logger.d("Show dialog with Bundles " + id + " in " + getClass().getSimpleName());
		Dialog dialog;
		switch (id) {
			// Dialog 27 is requested by the send button when more than one contact is checked. The
			// bundle carries selectedItems, selectedUsers and selectedUsersNames.
			case 27:
				dialog = MainActivity.createBeepSendMultipleSMSDialog(this, bundles);
				break;
			default:
				dialog = super.onCreateDialog(id, bundles);
		}
		return dialog;
	}

	public static class BeepSMSInvitationFragment extends BaseInviteDialogFragment implements AdapterView.OnItemLongClickListener {
		/**
		 * Passed as the count argument to getSMSContacts when loading contacts.
		 */
		private final int SHOW_USERS_COUNT = 30;
		/**
		 * Kept because the adapter is usually built later, on the loader thread, which then
		 * reapplies the saved checks from this bundle.
		 */
		private Bundle restoredState;

		public BeepSMSInvitationFragment() {
			super();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.ver6_beep_sms_invite, container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			RelativeLayout relativeLayout = (RelativeLayout) BaseFragmentActivity.findViewById(this, R.id.beepSMSInviteLayout);
			if (IMplusApp.isTabletUI()) {
				// Caps the dialog at 70% of the screen height. For example, a 1000-pixel screen
				// gives a height of 700.
				relativeLayout.getLayoutParams().height = (int) (IMplusApp.SCREEN_HEIGHT * 0.70);
			}
			restoredState = savedInstanceState;
			initControls();

			if (savedInstanceState != null) {
				if (adapter != null) { // adapter might be not setuped at UI
										// thread yet
					int size = adapter.getCount();
					// Keys are contact ids turned into strings. A missing key reads as false, so
					// contacts that were not saved come back unchecked.
					for (int i = 0; i < size; i++) {
						DeviceContact contact = adapter.getItem(i);
						if (contact != null) {
							boolean tag = savedInstanceState.getBoolean(Integer.toString(contact.getId()));
							contact.setTag(tag);
						}
					}
				}
			}
		}

		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			if (adapter != null) {
				int size = adapter.getCount();
				for (int i = 0; i < size; i++) {
					DeviceContact contact = adapter.getItem(i);
					if (contact != null) {
						// Only checked contacts are written. Unchecked ones are left out, which
						// restore then treats as false.
						if (contact.getTag() == Boolean.TRUE) {
							savedInstanceState.putBoolean(Integer.toString(contact.getId()), true);
						}
					}
				}
			}
			super.onSaveInstanceState(savedInstanceState);
		}

		/**
		 * On create context menu.
		 *
		 * @param menu
		 *            the menu
		 * @param v
		 *            the v
		 * @param menuInfo
		 *            the menu info
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);

			getActivity().getMenuInflater().inflate(R.menu.device_contact_context, menu);

			final AdapterView.AdapterContextMenuInfo contenxtMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Assumes the adapter is already set and the position is inside it. The menu can only
			// open on a list row, so this holds.
			DeviceContact contact = adapter.getItem(contenxtMenuInfo.position);
			menu.setHeaderTitle(contact.getName());
		}

		/**
		 * On context item selected.
		 *
		 * @param item
		 *            the item
		 * @return true, if successful
		 */
		@Override
		public boolean onContextItemSelected(MenuItem item) {
			boolean onContextItemSelected;
			if (item == null) {
				onContextItemSelected = super.onContextItemSelected(item);
			} else {
				final ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
				// Without adapter info the selected row is unknown, so the item is reported as not
				// handled.
				if (menuInfo == null) {
					onContextItemSelected = false;
				} else {
					final AdapterView.AdapterContextMenuInfo contenxtMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
					int id = item.getItemId();
					// Only the user-info item does anything here. Every path still ends by passing
					// the item to super.
					if (id == R.id.menuContextUserInfo) {
						DeviceContact contact = adapter.getItem(contenxtMenuInfo.position);
						if (contact == null) {
							return super.onContextItemSelected(item);
						}
						showUserInfo(contact.getName());
					}
					onContextItemSelected = super.onContextItemSelected(item);
				}
			}
			return onContextItemSelected;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			if (getActivity() != null) {
				final CharSequence[] items = { getString(de.evrizo.R.string.user_info) };

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				final DeviceContact contact = (DeviceContact)parent.getItemAtPosition(position);
				builder.setTitle(contact.getName());
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						showUserInfo(contact.getName());
					}
				});
				AlertDialog alert = builder.create();
				// The dialog is skipped if the activity is finishing, because showing a window on
				// a closing activity can fail.
				if (!getActivity().isFinishing()) {
					alert.show();
				}
			}
			// Always returns true, so the long press is consumed even when no dialog was shown.
			return true;
		}

		/**
		 * Static, so it uses whichever activity is active at the moment rather than the fragment.
		 * The phone numbers become the composer's address. The names only shape the message body.
		 */
		public static void createSMSIntent(final String checkedUsers, final String[] checkedUsersNames) {
			Activity activity = IMplusApp.getActiveActivity();
			try {
				if (activity != null && checkedUsersNames != null) {
					Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
					smsIntent.setType("vnd.android-dir/mms-sms");

					// A null or empty address leaves the composer without a recipient. This
					// happens on the no-contacts path, which passes "".
					if (StringUtils.isNotEmpty(checkedUsers)) {
						smsIntent.putExtra("address", checkedUsers);
					}

					int selectedItems = checkedUsersNames.length;
					// With exactly one name the greeting becomes the header, a space and the name;
					// for example ["Ann"] gives header + " Ann". With zero or several names it is
					// the header alone, and the invite link fills the second format argument.
					smsIntent.putExtra("sms_body", activity.getString(de.evrizo.R.string.beep_invitation_text, (
						selectedItems == 1 ? activity.getString(de.evrizo.R.string.beep_invitation_text_header) + " " + checkedUsersNames[0]
							: activity.getString(de.evrizo.R.string.beep_invitation_text_header)), "http://www.im-vendor.example/en/products/details.php?product=im&amp;platform=android"));

					activity.startActivity(smsIntent);
					// Logs the number of names as friendsCount. In the no-contacts case this is
					// "0".
					FlurryManager.logEvent("beep-invite-sms-send", "friendsCount",
						Integer.toString(selectedItems));
				}
			} catch (Exception e) {
				Logger.w("no SMS intent found");
				SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(activity, "SMS intent not found Alert");
				builder.setMessage(activity.getString(de.evrizo.R.string.cant_start_activity)).setCancelable(false)
					.setPositiveButton(activity.getString(de.evrizo.R.string.exit), null);
				builder.show();
			}
		}

		/**
		 * Opens the device contact card for the given contact name.
		 *
		 * @param contactName
		 */
		private void showUserInfo(String contactName) {
			// -1 means no device contact matches the name, and nothing is opened.
			int idInDeviceCL = DeviceContactsManager.getInstance().getContactId(contactName);
			if (idInDeviceCL != -1) {
				try {
					// Opens the system contact card by id through the contacts content URI.
					IMplusApp.getActiveActivity().startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("content://com.android.contacts/contacts/" + idInDeviceCL)));
				} catch (ActivityNotFoundException e) {
					Logger.w("Can't show device contact info");
				}
			}
		}

		private void initControls() {
			final SafeProgressDialog progressDialog = new SafeProgressDialog(getActivity());
			progressDialog.setMessage(getString(de.evrizo.R.string.beep_invitation_loading));

			if (!getActivity().isFinishing()) {
				progressDialog.show();
			}
			final Button btnSend = (Button) BaseFragmentActivity.findViewById(this, R.id.btnSend);
			final ListView lstContacts = (ListView) BaseFragmentActivity.findViewById(this, R.id.lstUsers);
			// Phones get a context menu on each row. Tablets use the long-click dialog from
			// onItemLongClick instead.
			if (!IMplusApp.isTabletUI()) {
				registerForContextMenu(lstContacts);
			} else {
				lstContacts.setOnItemLongClickListener(this);
			}

			// Contacts load off the UI thread. Only setAdapter, or the composer and close when there
			// are no contacts, is posted to the UI thread; the progress dialog is cancelled through
			// UIUtils.safeDialogCancel straight from this thread.
			new Thread("sms-contacts-loader") {
				@Override
				public void run() {
					ArrayList<DeviceContact> contacts = DeviceContactsManager.getInstance().getSMSContacts(
						IMplusApp.getContactList().getContactLists('B'), SHOW_USERS_COUNT);

					// With no contacts there is nothing to choose. The empty composer is opened
					// and the picker closes, both on the UI thread.
					if (contacts.size() == 0) {
						UIUtils.safeDialogCancel(progressDialog);
						IMplusApp.mHandler.post(new Runnable() {
							public void run() {
								createSMSIntent("", new String[] {});
								close();
							}
						});
					} else {
						Logger.d("SMS Invite items:" + contacts.size());

						// Sorts case-insensitively by name. A null contact or null name sorts as an
						// empty name.
						Collections.sort(contacts, new Comparator<DeviceContact>() {
							public int compare(final DeviceContact o1, final DeviceContact o2) {
								String n1 = (o1 == null || o1.getName() == null) ? "" : o1.getName();
								String n2 = (o2 == null || o2.getName() == null) ? "" : o2.getName();
								return n1.compareToIgnoreCase(n2);
							}
						});

						// The fragment may have been detached while loading. In that case no
						// adapter is built, but the progress dialog is still cancelled and the
						// analytics event is still sent.
						FragmentActivity act = getActivity();
						if (act != null) {
							adapter = new DeviceContactAdapter(act, contacts, DeviceContactView.PHONE);
							adapter.showCheckboxes(true);
							// The checks are reapplied here, before the adapter is attached.
							// onActivityCreated ran while the adapter was still null.
							if (restoredState != null) {
								for (int i = 0; i < adapter.getCount(); i++) {
									DeviceContact contact = adapter.getItem(i);
									if (contact != null) {
										contact.setTag(restoredState.getBoolean(Integer.toString(contact.getId())));
									}
								}
							}
							// The adapter is attached on the UI thread because ListView must only
							// be touched there.
							act.runOnUiThread(new Runnable() {
								public void run() {
									lstContacts.setAdapter(adapter);
								}
							});
						}

						UIUtils.safeDialogCancel(progressDialog);

						// Sends one entry per DeviceContactSource value, holding how many loaded
						// contacts came from that source.
						Map<String, String> params = new HashMap<String, String>();
						for (DeviceContactSource s : DeviceContactSource.values()) {
							params.put(s.toString(), Integer.toString(getContactsCountBySource(contacts, s)));
						}
						FlurryManager.logEvent("beep-invite-sms-options-loaded", params);
					}
				}
			}.start();

			btnSend.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					final int selectedItems = selectedItems();
					// One selection goes straight to the composer. More than one packs the count,
					// phones and names into a bundle for confirm dialog 27. Zero does nothing.
					if (selectedItems == 1) {
						createSMSIntent(getCheckedUsersPhones(), getCheckedUsersNames());
					} else if (selectedItems > 1) {
						final Bundle bundle = new Bundle();
						bundle.putString("selectedItems", String.valueOf(selectedItems));
						bundle.putString("selectedUsers", getCheckedUsersPhones());
						bundle.putStringArray("selectedUsersNames", getCheckedUsersNames());
						// The host activity's onCreateDialog builds dialog 27 from this bundle. On
						// tablets the picker closes right after asking for it.
						getActivity().showDialog(27, bundle);
						if (IMplusApp.isTabletUI()) close();
					}
				}
			});
		}

		/**
		 * On tablets the fragment is found by its show() tag and detached. commitAllowingStateLoss
		 * lets this run from a posted runnable even after state has been saved. On phones the host
		 * activity is finished instead.
		 */
		private void close() {
			if (IMplusApp.isTabletUI()) {
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return;
				}
				BaseDialogFragment fragment = (BaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("beep_sms_invitation_fragment");
				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.detach(fragment);
				ft.commitAllowingStateLoss();
			} else {
				Activity act = getActivity();
				if (act != null) {
					act.finish();
				}
			}
		}
	}
}
