/*
 * Shows a detail screen for one contact-list element, found through the transport char, id and
 * login passed as intent extras. onCreate fills the fixed header rows from the element, then draws
 * extra profile rows from cached UserInfo, or shows a spinning icon while the account is connected
 * and waits for netListener.userInfoReceived. Each extra row is inflated by drawAdditionalField
 * and appended to parentLayout through a post to the main handler. Many views are registered for a
 * context menu with one copy item, and contextMenuView carries the chosen view from
 * onCreateContextMenu to onContextItemSelected. Favorite changes stay in memory until onPause, and
 * netListener is attached in onResume and removed in onPause.
 */
package de.evrizo.im.newvisual;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListAdapterData;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ContactListManager;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.implusfull.R;

import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ContactInfoActivity extends IMplusActivity {

	/**
	 * The contact being shown; resolved once in onCreate, and if it can't be found the activity
	 * finishes before any content view is set.
	 */
	private ContactListElement cle;
	private ImageView avatar;
	/**
	 * Spinner shown while profile info is pending; it stays null when cached info exists or the
	 * account is not connected, so drawAdditionalInfo null-checks it.
	 */
	private ImageView processingIcon;
	/**
	 * Root of the inflated screen; parentLayout is the container inside it that receives the
	 * additional rows.
	 */
	private LinearLayout contactInfoLayout;
	private LinearLayout parentLayout;
	/**
	 * Favorite flag snapshot taken in onResume; onPause compares against it so the manager is only
	 * called when the star actually changed.
	 */
	private boolean currentFavoriteState;

	/**
	 * Keys drawn first and in this order; the array index becomes the row's id offset, e.g.
	 * "phone" at index 7 gets itemLayout id + 7. Keys not listed here are drawn afterwards in a
	 * second pass.
	 */
	private final String[] predefinedParameters = new String[] { "fullname", "firstname",
			"middlename", "lastname", "nick", "gender", "age",
			"phone", "mobile-phone", "home-phone", "work-phone",
			"primary-email", "email", "birthday", "description",
			"interests", "interests-popular", "url", "lastSeen" };

	/**
	 * Fixed id given to every additional row's value TextView, single-line or multi-line, so a
	 * value can be found inside its row layout with findViewById.
	 */
	private final int MULTILINE_FIELD_ID = 45186;

	/**
	 * Set once a lastSeen value has been parsed and formatted; after that drawAdditionalField
	 * drops any further lastSeen field, so repeated user info deliveries add no second last-seen
	 * row.
	 */
	boolean lastSeenReceived = false;

	/**
	 * View picked as the copy source by the latest onCreateContextMenu call; read back in
	 * onContextItemSelected.
	 */
	private View contextMenuView;

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		// Theme applied before anything is inflated, so the inflated layouts pick it up.
		ThemeUtils.onActivityCreateSetTheme(this);

		if (getIntent() == null) {
			finish();
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				finish();
			} else {
				// Bundle.getChar yields 0 when "tr" is absent; a missing or empty id or login
				// becomes "" so the lookup key is built from non-null parts.
				char tr = extras.getChar("tr");
				String id = StringUtils.isEmpty(extras.getString("id")) ? "" : extras.getString("id");
				String lgn = StringUtils.isEmpty(extras.getString("login")) ? "" : extras.getString("login");

				String cleKey = ContactListElement.getCLEKey(tr, id, lgn);
				cle = IMplusApp.getContactList().get(cleKey);
				if (cle == null) {
					finish();
				} else {

					contactInfoLayout = (LinearLayout)ThemeUtils.getInflater(this).inflate(R.layout.ver6_contactinfo_activity, null);
					parentLayout = (LinearLayout)contactInfoLayout.findViewById(R.id.additional_info_layout);
					setContentView(contactInfoLayout);
					Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
					toolbar.setTitle(getString(de.evrizo.R.string.contact_info_title));
					setSupportActionBar(toolbar);

					avatar = (ImageView)contactInfoLayout.findViewById(R.id.avatarimage);
					// Avatar forced to the big square size before the image is set in
					// updateAvatar.
					avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H_BIG;
					avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H_BIG;

					// Only for transport 'B' does tapping the avatar open the matching device
					// address-book entry.
					if (cle.getTransport() == 'B') {
						avatar.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								goToAddressBook();
							}
						});
					}
					updateAvatar(cle);

					// this handles favorite user star
					final ImageView favoriteUserStar = (ImageView)contactInfoLayout.findViewById(R.id.favorite_user_star);
					// Extends the star's tap area within its parent, with 50 as the margin
					// argument.
					UIUtils.touchDelegate(favoriteUserStar, (View)favoriteUserStar.getParent(), 50);
					favoriteUserStar.setImageResource(ThemeUtils.getContactFavoriteStarBig(cle.getIsFavorite()));
					favoriteUserStar.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (cle != null) {
								// Only the in-memory flag and icon change here; storing the new
								// state happens in onPause.
								cle.setIsFavorite(!cle.getIsFavorite());
								favoriteUserStar.setImageResource(ThemeUtils.getContactFavoriteStarBig(cle.getIsFavorite()));
							}
						}
					});

					TextView serviceName = (TextView)contactInfoLayout.findViewById(R.id.service);
					serviceName.setText(TransportManager.getTransportName(cle.getTransport()));

					LinearLayout contactInfoServiceLayout = (LinearLayout)contactInfoLayout.findViewById(R.id.contactInfoServiceLayout);
					// Rows registered like this get the copy menu; onCreateContextMenu takes the
					// caption from the first child and the value from the second.
					registerForContextMenu(contactInfoServiceLayout);

					TextView nickName = (TextView)contactInfoLayout.findViewById(R.id.nickname);
					nickName.setText(cle.getName());
					// Tapping the nickname toggles the favorite state exactly as the star does.
					nickName.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (cle != null) {
								cle.setIsFavorite(!cle.getIsFavorite());
								favoriteUserStar.setImageResource(ThemeUtils.getContactFavoriteStarBig(cle.getIsFavorite()));
							}
						}
					});
					registerForContextMenu(nickName);

					ImageView statusIcon = (ImageView)contactInfoLayout.findViewById(R.id.statusicon);
					statusIcon.setImageResource(ResourceManager.getContactStatusImage(cle.getStatus()));

					TextView contactId = (TextView)contactInfoLayout.findViewById(R.id.contactid);
					contactId.clearFocus();
					// For transport 'F' the ID row, its caption and divider are hidden and not
					// registered for copying.
					if (cle.getTransport() != 'F') {
						contactId.setText(cle.getID());

						LinearLayout contactInfoContactLayout = (LinearLayout)contactInfoLayout.findViewById(R.id.contactlayout);
						registerForContextMenu(contactInfoContactLayout);
					} else {
						contactInfoLayout.findViewById(R.id.contactid_cap).setVisibility(View.GONE);
						contactId.setVisibility(View.GONE);
						contactInfoLayout.findViewById(R.id.imageline3).setVisibility(View.GONE);
					}

					// An empty display name hides the whole row together with its top divider.
					if (StringUtils.isEmpty(cle.getDisplayName())) {
						contactInfoLayout.findViewById(R.id.display_name_layout).setVisibility(View.GONE);
						contactInfoLayout.findViewById(R.id.display_name_top_line).setVisibility(View.GONE);
					} else {
						TextView displayName = (TextView)contactInfoLayout.findViewById(R.id.display_name);
						displayName.setText(cle.getDisplayName());

						LinearLayout contactInfoDisplayNameLayout = (LinearLayout)contactInfoLayout.findViewById(R.id.display_name_layout);
						registerForContextMenu(contactInfoDisplayNameLayout);
					}

					setContactStatus();

					// May be null, in which case the account row keeps its layout text.
					TransportDescriptor t = IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn());

					TextView accountName = (TextView)contactInfoLayout.findViewById(R.id.account);
					LinearLayout contactInfoAccountNameLayout = (LinearLayout)contactInfoLayout.findViewById(R.id.accountlayout);
					registerForContextMenu(contactInfoAccountNameLayout);
					if (t != null) {
						String accountNameText = t.getTransportDescriptorName();
						// The login is appended when it differs from the descriptor name, except
						// for 'F'; e.g. name "Work" and login "a@b" give "Work (a@b)".
						if (!accountNameText.equals(cle.getLgn()) && cle.getTransport() != 'F') {
							accountNameText += " (" + cle.getLgn() + ")";
						}
						accountName.setText(accountNameText);
					}

					// With a group the row shows the group id and can be copied; without one the
					// row and its divider are hidden.
					if (cle.isGroipDefined()) {
						TextView groupName = (TextView)contactInfoLayout.findViewById(R.id.group);
						groupName.setText(cle.getGroupID());

						LinearLayout contactInfoGroupNameLayout = (LinearLayout)contactInfoLayout.findViewById(R.id.grouplayout);
						registerForContextMenu(contactInfoGroupNameLayout);
					} else {
						contactInfoLayout.findViewById(R.id.grouplayout).setVisibility(View.GONE);
						contactInfoLayout.findViewById(R.id.imageline4).setVisibility(View.GONE);
					}

					// online notification checkbox
					final CheckBox onlineNotificationCheckBox = (CheckBox)contactInfoLayout.findViewById(R.id.notification_checkbox);
					onlineNotificationCheckBox.setChecked(cle.hasOnlineNotification());
					// The listener is attached after setChecked, so setting the initial state does
					// not write to the store or send features to the transport.
					onlineNotificationCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							cle.setHasOnlineNotification(isChecked);
							// A change is stored as 1 or 0, sent to the transport, refreshes the
							// tablet contact list adapter when it exists, and is logged as an
							// analytics event.
							ContactListStore.getInstance().updateContactOnlineNotifType(cle, isChecked ? 1 : 0);
							IMplusApp.getTransport().sendFeaturesForContact(isChecked, cle.getTransport(), cle.getLgn(), cle.getID());

							if (IMplusApp.isTabletUI()) {
								ContactListAdapterData contactListAdapter = IMplusApp.getContactList().getContactListAdapter();
								if (contactListAdapter != null) {
									contactListAdapter.initAdapter();
								}
							}

							FlurryManager.logEvent("change-contact-online-notif", "contact-info-change-online-notif",
									String.valueOf(isChecked));
						}
					});

					// Transport 'B' hides the notification row and its description.
					if (cle.getTransport() == 'B') {
						contactInfoLayout.findViewById(R.id.notificationlayout).setVisibility(View.GONE);
						contactInfoLayout.findViewById(R.id.notification_decription).setVisibility(View.GONE);
					}

					// Online notification text
					TextView onlineNotificationCap = (TextView)contactInfoLayout.findViewById(R.id.notification_cap);
					// Tapping the caption flips the checkbox, which runs the listener above.
					onlineNotificationCap.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							onlineNotificationCheckBox.setChecked(!onlineNotificationCheckBox.isChecked());
						}
					});

					// Cached info is drawn at once; otherwise a spinner is shown only while the
					// account is connected, and the rows arrive later through netListener.
					UserInfo userInfo = TransportManager.getUserInfo(cle.getTransport(), cle.getID(), cle.getLgn(), false);
					if (userInfo != null) {
						drawAdditionalInfo(userInfo);
					} else {
						if (IMplusApp.getTransport() != null && IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn())) {
							Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ver4_rotate_icon);
							Drawable animationImage = (IMplusApp.getInstance().getResources().getDrawable(R.drawable.connecting));
							processingIcon = (ImageView)contactInfoLayout.findViewById(R.id.processingIcon);

							// Transport 'B' hides the spinner instead of animating it.
							if (cle.getTransport() == 'B') {
								processingIcon.setVisibility(View.GONE);
							} else {
								processingIcon.setImageDrawable(animationImage);
								processingIcon.startAnimation(animation);
							}
						}
					}

					// adds URL optional field;
					if (cle != null) {
						if (cle.getTransport() == 'F') {
							drawURL("http://www.facebook.com/", 1);
						} else if (cle.getTransport() == 'V' || cle.getTransport() == '4') {
							drawURL("http://www.vk.com/", 0);
						} else if (cle.getTransport() == 'O') {
							drawURL("http://www.odnoklassniki.ru/profile/", 0);
						} else if (cle.getTransport() == 'I') {
							String profileId = cle.getID();
							// The literal 7-character prefix is stripped before the ID goes into
							// the URL.
							if (profileId.startsWith("##aim##")) {
								profileId = profileId.substring(7);
							}

							drawAdditionalField("url", "http://www.icq.com/people/" + profileId, 100);
						} else if (cle.getTransport() == 'D') {
							drawURL("http://www.renren.com/", 0);
						} else if (cle.getTransport() == '3') {
							drawAdditionalField("url", "http://b.mig33.com/u/" + cle.getID(), 100);
						} else if (cle.getTransport() == 'U') {
							drawURL("http://weibo.cn/u/", 0);
						} else if (cle.getTransport() == 'H') {
							drawAdditionalField("url", "http://i.feixin.10086.cn/" + cle.getID(), 100);
						}
					}
				} // if-else
			} // if-else
		} // if-else
	}

	/**
	 * Uses the ID from idStartingIndex up to the first '@'; e.g. "x12345@host" with start 1 gives
	 * "12345". An ID with no '@' (indexOf -1) or with '@' at or before the start index draws no
	 * row.
	 */
	private void drawURL(String prefix, int idStartingIndex) {
		if (cle.getID().indexOf("@") > idStartingIndex) {
			drawAdditionalField("url", prefix + cle.getID().substring(idStartingIndex, cle.getID().indexOf("@")), 100);
		}
	}

	/**
	 * Called from onCreate and again after block or unblock; a blocked contact shows a lock icon
	 * and the blocked message, padded with two spaces from the icon. Otherwise the personal
	 * message, with newlines turned into spaces, or the status-derived text is shown, and the icon
	 * is cleared so an unblock removes the lock.
	 */
	private void setContactStatus(){
		TextView statusText = (TextView)contactInfoLayout.findViewById(R.id.status);

		registerForContextMenu(statusText);

		if (cle.isBlocked()) {
			statusText.setText("  " + IMplusApp.getInstance().getString(de.evrizo.R.string.blocked_contact_msg));
			statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_icon, 0, 0, 0);
		} else {
			String psm = cle.getPsm();
			if (psm != null && !psm.equals("")) {
				psm = psm.replace("\n", " ");
				statusText.setText(psm);
			} else {
				statusText.setText(ResourceManager.getPsmByStatus(cle.getStatus()));
			}
			statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Persists only when the flag differs from the onResume snapshot, so toggling twice makes
		// no call.
		if (cle != null && currentFavoriteState != cle.getIsFavorite()) {
			ContactListManager.getInstance().updateFavorite(cle, cle.getIsFavorite(), false);
		}

		// Detached while paused so no avatar or user-info callbacks reach this screen in the
		// background.
		IMplusApp.getTransport().removeNetListener(netListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The snapshot is retaken on every resume, so a state saved in the last onPause becomes
		// the new baseline.
		currentFavoriteState = cle.getIsFavorite();

		IMplusApp.getTransport().addNetListener(netListener);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// For the nickname and status TextViews the view itself is the copy source and the header
		// is picked by id; for row layouts child 0 is the caption used as header and child 1 is
		// the value, taken from inside a scroll view when it is one.
		String headerString = "";
		View menuView = null;
		if (v instanceof TextView) {
			if (v.getId() == R.id.nickname) {
				headerString = getResources().getString(de.evrizo.R.string.additional_contact_info_nick);
			} else if (v.getId() == R.id.status) {
				headerString = getResources().getString(de.evrizo.R.string._status_field_cap);
			}
			menuView = v;
		} else if (v instanceof LinearLayout) {
			for(int i=0; i<((ViewGroup)v).getChildCount(); i++){
				View nextChild = ((ViewGroup)v).getChildAt(i);
				if (i == 0) {
					headerString = ((TextView)nextChild).getText().toString();
				} else if (i == 1) {
					if (nextChild instanceof HorizontalScrollView || nextChild instanceof ScrollView) {
						menuView = ((ViewGroup)nextChild).getChildAt(0);
					} else {
						menuView = nextChild;
					}
				}
			}
		}
		// The header is cut at its last colon, e.g. "Phone:" becomes "Phone"; a colon at index 0
		// leaves it unchanged.
		int pos = headerString.lastIndexOf(":");
		if (pos > 0 && pos < headerString.length()) {
			headerString = headerString.substring(0, pos);
		}

		if (menuView != null) {
			contextMenuView = menuView;
			menu.setHeaderTitle(headerString);
			// The item id is the value view's id, so the view can be found again on selection; the
			// findItem check avoids adding a second copy item with the same id.
			if (menu.findItem(menuView.getId()) == null) {
				menu.add(0, menuView.getId(), 0, getString(de.evrizo.R.string.copy));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The copy source is resolved in order: the remembered contextMenuView when its id
		// matches, else a TextView with that id, else a LinearLayout with that id whose
		// MULTILINE_FIELD_ID child holds the value.
		TextView textView = null;

		if (contextMenuView instanceof TextView && contextMenuView.getId() == item.getItemId()) {
			textView = (TextView)contextMenuView;
		} else if (findViewById(item.getItemId()) instanceof TextView) {
			textView = (TextView)findViewById(item.getItemId());
		} else if (findViewById(item.getItemId()) instanceof LinearLayout) {
			textView = (TextView)(((LinearLayout)findViewById(item.getItemId())).findViewById(MULTILINE_FIELD_ID));
		}

		if (textView != null) {
			UIUtils.copyToClipboard(textView.getText(), ContactInfoActivity.this);
		}
		// The text is copied first; the returned flag still comes from the superclass.
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_info, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Block and unblock show the action opposite to the current state when blocking is
		// supported; rename and delete follow the descriptor's flags. Without a descriptor these
		// items keep the visibility from the menu resource.
		if (cle != null) {
			TransportManager transportManager = IMplusApp.getTransport();
			if (transportManager != null) {
				TransportDescriptor trDesc = transportManager.getDescriptor(cle.getTransport(), cle.getLgn());
				if (trDesc != null) {
					if (trDesc.isSupportContactBlocking()) {
						menu.findItem(R.id.menuBlockContact).setVisible(!cle.isBlocked());
						menu.findItem(R.id.menuUnblockContact).setVisible(cle.isBlocked());
					} else {
						menu.findItem(R.id.menuBlockContact).setVisible(false);
						menu.findItem(R.id.menuUnblockContact).setVisible(false);
					}
					menu.findItem(R.id.menuRenameContact).setVisible(trDesc.isSupportContactRename());
					menu.findItem(R.id.menuRemoveContact).setVisible(trDesc.isSupportContactDelete());
				}
			}

			// The address-book item is made visible only for transport 'B'; other transports keep
			// the menu resource default.
			if (cle.getTransport() == 'B') {
				menu.findItem(R.id.menuUserInfo).setVisible(true);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True for every handled item except block, which returns the dialog helper's result.
		boolean returnVal = true;
		switch (item.getItemId()) {
		case R.id.menuUserInfo:
			goToAddressBook();
			break;
		case R.id.menuRenameContact:
			ContactsFragment.showRenameContactDialog(cle, ContactInfoActivity.this, (TextView) contactInfoLayout.findViewById(R.id.nickname));
			break;
		case R.id.menuRemoveContact:
			ContactsFragment.showRemoveContactDialog(null, cle, ContactInfoActivity.this, true);
			break;
		case R.id.menuBlockContact:
			// After confirming, the contact is blocked, the contact list adapter is invalidated
			// and the status line is redrawn, so the lock shows without reopening the screen.
			DialogInterface.OnClickListener blockPositiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					MessageManager.getInstance().blockContact(cle);
					ContactsFragment.notifyInvalidateDataForContactsAdapter();
					setContactStatus();
				}
			};
			returnVal = ContactsFragment.showBlockContactDialog(cle, ContactInfoActivity.this, blockPositiveListener);
			break;
		case R.id.menuUnblockContact:
			// Unblocking happens at once, with no confirmation dialog.
			ContactsFragment.unBlockContact(cle);
			ContactsFragment.notifyInvalidateDataForContactsAdapter();
			setContactStatus();
			break;
		case R.id.menuOpenChat:
			ContactsFragment.openDialogWithUser(cle);
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
			break;
		}

		return returnVal;
	}


	private void goToAddressBook() {
		// -1 means no stored device-contact id; the name is then looked up, and if that also gives
		// -1 nothing happens.
		int idInDeviceCL = cle.getIdInDeviceCLStore();

		if (idInDeviceCL == -1) {
			idInDeviceCL = DeviceContactsManager.getInstance().getContactId(cle.getName());
		}

		if (idInDeviceCL != -1) {
			try{
				// Opens the contacts provider entry for that id; a missing handler or any other
				// throwable is only logged and this screen stays open.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/contacts/" + idInDeviceCL)));
			} catch (ActivityNotFoundException activityNotFoundException) {
				Logger.e("can't show device contacts info. let's show im+ info. ActivityNotFoundException");
			} catch (Throwable tr) {
				Logger.e("can't show device contacts info. let's show im+ info. Throwable", tr);
			}
		}

	}

	private void drawAdditionalInfo(UserInfo userInfo) {

		// Stopping the spinner goes through the main handler whether this runs from onCreate or
		// from the netListener runnable.
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (processingIcon != null) {
					processingIcon.clearAnimation();
					processingIcon.setVisibility(View.GONE);
				}
			}
		});

		if (userInfo != null) {

			// first, draw the predefined fields in their fixed order
			@SuppressWarnings("unchecked")
			Hashtable<String, String> hashtableClone = (Hashtable<String, String>)userInfo.getHashtable().clone();

			int length = predefinedParameters.length;
			for (int i = 0; i < length; i++) {
				String parameterKey = predefinedParameters[i];
				if (hashtableClone.containsKey(parameterKey)) {
					drawAdditionalField(parameterKey, (String) userInfo.getHashtable().get(parameterKey), i);
					hashtableClone.remove(parameterKey);
				}
			}

			// then draw whatever fields are left
			int weight = 0;
			if ((!hashtableClone.isEmpty())) {
				for (Map.Entry<String, String> entry : hashtableClone.entrySet()) {
					drawAdditionalField(entry.getKey(), entry.getValue(), weight);
					weight++;
				}
			}
		}
	}

	private void drawAdditionalField(String parameterString, String value, int i) {

		boolean isMultiline = false;

		Resources resources = IMplusApp.getInstance().getResources();

		// Known keys map to localized captions; any other key stays as given and is shown as its
		// own caption.
		if ("fullname".equals(parameterString)) {
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_fullname);
		} else if ("firstname".equals(parameterString)) {
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_firstname);
		} else if ("middlename".equals(parameterString)) {
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_middlename);
		} else if ("lastname".equals(parameterString)) {
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_lastname);
		} else if ("nick".equals(parameterString)) {
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_nick);
		} else if ("gender".equals(parameterString)) {
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_gender);
		} else if ("age".equals(parameterString)) {
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_age);
		} else if ("phone".equals(parameterString)) {
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_phone);
		} else if ("mobile-phone".equals(parameterString)) {
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_mobile_phone);
		} else if ("home-phone".equals(parameterString)) {
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_home_phone);
		} else if ("work-phone".equals(parameterString)) {
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_work_phone);
		} else if ("primary-email".equals(parameterString)) {
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_primary_email);
		} else if ("email".equals(parameterString)) {
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_email);
		} else if ("birthday".equals(parameterString)) {
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_birthday);
		} else if ("description".equals(parameterString)) {
			isMultiline = true;
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_description);
		} else if ("interests".equals(parameterString)) {
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_interests);
		} else if ("interests-popular".equals(parameterString)) {
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_interests_popular);
		} else if ("url".equals(parameterString)) {
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_url);
		} else if ("lastSeen".equals(parameterString)) {
			// Once a lastSeen has been formatted, any later lastSeen field is dropped whole and no
			// row is added.
			if (lastSeenReceived) {
				return;
			}
			parameterString = resources.getString(de.evrizo.R.string.additional_contact_info_last_seen);

			try {
				// The value is parsed as a long timestamp, shifted by Utils.getGateDiff(), and
				// shown as long date plus time in the device format; if parsing fails the raw
				// value is shown and the flag stays false.
				long lastSeen = Long.parseLong(value) - Utils.getGateDiff();
				java.text.DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(IMplusApp.getInstance().getApplicationContext());
				java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(IMplusApp.getInstance().getApplicationContext());

				value = dateFormat.format(lastSeen) + ", " + timeFormat.format(lastSeen);
				lastSeenReceived = true;
			} catch (NumberFormatException e) {
				Logger.d("lastSeen parse error", e);
			}
		}

		final LinearLayout itemLayout = (LinearLayout)ThemeUtils.getInflater(this).inflate(R.layout.ver4_contactinfo_additional_item, null);

		LinearLayout linearLayout = (LinearLayout)itemLayout.findViewById(R.id.additionalContactInfoLayout);
		// The row layout and its horizontal scroll both get itemLayout id + i, the id the copy
		// menu item receives for a row.
		linearLayout.setId(itemLayout.getId() + i);
		registerForContextMenu(linearLayout);

		TextView parameterText = (TextView)itemLayout.findViewById(R.id.additionalContactInfoParameter);
		ScrollView scrollView = null;
		HorizontalScrollView horizontalScrollview = (HorizontalScrollView)itemLayout.findViewById(R.id.additionalContactInfoHScroll);
		horizontalScrollview.setId(itemLayout.getId() + i);

		TextView infoValue;

		// Only "description" uses the vertical scroll view; it is shown and the horizontal one
		// hidden.
		if (isMultiline) {
			scrollView = (ScrollView)itemLayout.findViewById(R.id.additionalContactInfoVScroll);
			scrollView.setId(itemLayout.getId() + i);
			scrollView.setVisibility(View.VISIBLE);
			horizontalScrollview.setVisibility(View.GONE);
			infoValue = (TextView)itemLayout.findViewById(R.id.additionalContactInfoValueMultiline);
		} else {
			infoValue = (TextView)itemLayout.findViewById(R.id.additionalContactInfoValue);
		}
		// Because every value view shares this id, lookups by it have to be scoped to a single
		// row.
		infoValue.setId(MULTILINE_FIELD_ID);

		registerForContextMenu(infoValue);

		// Outside the tablet UI the caption width is 70 scaled by RESDENSITY, with smaller text
		// sizes.
		if (!IMplusApp.isTabletUI()) {
			LayoutParams parameterTextLayoutParams = parameterText.getLayoutParams();
			((LinearLayout.LayoutParams)parameterTextLayoutParams).width = (int)(70 * IMplusApp.RESDENSITY);
			parameterText.setTextSize(12);
			infoValue.setTextSize(14);
		}

		parameterText.setText(parameterString);
		// A null value is shown as empty text.
		infoValue.setText(value != null ? value : "");

		parameterText.invalidate();
		infoValue.invalidate();

		if (isMultiline) {
			ViewTreeObserver vto = infoValue.getViewTreeObserver();
			final ScrollView finalScrollView = scrollView;
			final TextView view = infoValue;
			// After layout, text spanning 3 or more lines caps the vertical scroll at 58 scaled by
			// RESDENSITY; e.g. height 150 with line height 40 gives 3 rows and the cap. The
			// listener stays attached and runs on every global layout.
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					if (view != null && itemLayout != null) {
						int heightInRows = view.getHeight() / view.getLineHeight();

						if (heightInRows >= 3) {
							LayoutParams scrollViewLayoutParams = finalScrollView.getLayoutParams();
							((LinearLayout.LayoutParams)scrollViewLayoutParams).height = (int)(58 * IMplusApp.RESDENSITY);

							if (finalScrollView != null) {
								finalScrollView.invalidate();
							}
						}
					}
				}
			});
		}

		// Rows are appended in the order their posts run, not sorted by their id offset.
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				parentLayout.addView(itemLayout);
			}
		});
	}

	private void updateAvatar(ContactListElement cle) {
		// Avatar chosen for the contact-info screen; called at creation and again from netListener
		// on avatar updates.
		Drawable bitmap = AvatarManager.getAvatarForContactInfo(cle);

		avatar.setImageDrawable(bitmap);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 45 produces a dialog; any other id returns null.
		Logger.d("Show dialog " + id + " in " + this.getClass().getSimpleName());

		Dialog dialog = null;
		switch (id) {
			case 45:
				dialog = UIUtils.createOTROfferAlert(this);
				break;
		}
		return dialog;
	}

	/**
	 * Callbacks may come from outside the UI thread, so UI work is posted to the main handler;
	 * avatar updates are filtered by element key so only this contact's image is redrawn.
	 */
	private final NetListener netListener = new NetListener() {
		@Override
		public void avatarUpdated(final ContactListElement cle, String path) {
			if (ContactInfoActivity.this.cle != null && (cle != null) && ContactInfoActivity.this.cle.getKey().equals(cle.getKey())) {
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateAvatar(ContactInfoActivity.this.cle);
					}
				});
			}
		}

		@Override
		public void userInfoReceived(final UserInfo userInfo) {
			// Each delivered UserInfo is drawn through drawAdditionalInfo, which also stops the
			// spinner.
			IMplusApp.mHandler.post(new Runnable() {
				@Override
				public void run() {
					drawAdditionalInfo(userInfo);
				}
			});
		}
	};
}
