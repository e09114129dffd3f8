/*
 * Shows the user's contact list as one flat list of group headers and contact rows, with a panel
 * above it for the user's own avatar and status text. It also hosts the dialogs for choosing a
 * global status, blocking, renaming and removing contacts. A ContactsBaseAdapter holds rows per
 * group plus a flat datatable, which ContactListTableComparator orders for display. Contact-list,
 * network, preference and chat listeners feed changes into that adapter. Adapter changes from
 * these listeners are posted to the static handler, so rebuilds, single-row updates, resorts and
 * the debounced section rebuild (taskUpdateSections) run in the order they were posted. The
 * adapter, the inflater and the contact-list listener are static: they outlive one activity
 * instance and are only created while still null.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.listeners.ChatsStateListener;
import de.evrizo.im.model.listeners.ContactListListener;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.SimpleIconifiedTextView;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.StoredStatus;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Tapping a contact row opens a chat with that contact. A long press opens a context menu built
 * from the row's ContactListElement and the capabilities of its transport descriptor.
 */
public class ContactsActivity extends IMplusListActivity implements AdapterView.OnItemClickListener {

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog; they must stay distinct from each
	 * other within this activity.
	 */
	private static final int STATUS_DIALOG_ID = 1;
	private static final int CLEAR_STATUS_DIALOG_ID = 2;
	/**
	 * Request code handed to DialogManager.showDialogFor when opening a chat, not a showDialog id,
	 * even though it shares the value 1 with STATUS_DIALOG_ID.
	 */
	public static int DIALOG_CODE = 1;
	public static int OPENED_DIALOG_ID = 2;
	private static final int ACCAUNT_STATE_DIALOG_ID = 3;
	private static final int SERVICES_NOT_CONNECTED_ID = 4;
	private static final int GOOGLE_MAP_ID = 5;
	private static final int PROVIDER_STATUS_ID = 6;
	private static final int INVISIBLE_NOTIF_DIALOG_ID = 7;
	private static final int EXIT_DIALOG_ID = 8;
	private static final int DND_NOTIF_DIALOG_ID = 9;
	/**
	 * Created when the class is initialized, so it binds to that thread's Looper. Adapter changes
	 * from the listeners are posted through it, and posts without a delay run in the order they
	 * were made.
	 */
	private static final Handler handler = new Handler();
	private ListView expListView;
    /**
     * Static, so it survives activity recreation; onCreate only builds and fills a new one while
     * this is null, and prefListener replaces it when a layout-related setting changes.
     */
    private static ContactsBaseAdapter adapter;
    private RelativeLayout userPanel;
	private ImageView userAvatar;
	private TextView userPsm;
	private StatusAdapter sla;
	/**
	 * Obtained from the application context once and shared by every row view this class inflates.
	 */
	private static LayoutInflater inflater;
    private SimpleIconifiedTextView title;
    /**
     * Static and checked for null in registerListeners, so the contact-list listener is added to
     * the contact list at most once per process.
     */
    private static ContactListListener contactListListener;
    private Formatter placeUrl = new Formatter();

    /**
     * Holder stored as a contact row's tag so a recycled row skips findViewById; getContactView
     * and getGroupView tell contact and group views apart by the class of this tag.
     */
    public static class ContactViewHolder {
		TextView nickView;
		TextView statusView;
		TextView unreadCounterView;
		ImageView trIcon;
		ImageView avatar;
		CheckBox invite;
	}
	
	/**
	 * Tag of a group header view: the group name and its "online / total" count.
	 */
	private final static class ContactGroupViewHolder {
		TextView groupName;
		TextView groupSize;
	}

	/**
	 * Tag of a row in the status dialog: status icon, selection checkbox image and the status
	 * text.
	 */
	private final static class ContactStatusViewHolder {
		ImageView icon;
		ImageView checkboxIcon;
		TextView statusView;
	}
	
	/**
	 * One fast-scroll section: a group name, the first character of a contact's nick (or id when
	 * the nick is empty), and the datatable position of the first row found for that pair.
	 */
	public class CustomSection {
        private String group;
        private char character;
        private int position;

        /**
         * Key in alphaIndexer; group "Friends" and nick "anna" give "Friendsa", so sections are
         * per group and per exact, case-sensitive first character.
         */
        public String getCode() {
			return group + character;
        }

        /**
         * The contact string must be non-empty, since charAt(0) throws on an empty string;
         * position stays 0 with this constructor.
         */
        CustomSection(String group, String contact) {
            this.group = group;
            this.character = contact.charAt(0);
        }
        
        public CustomSection(String group, String contact, int i) {
        	this.group = group;
        	this.character = contact.charAt(0);
        	this.position = i;
		}

        public int getPosition() {
			return position;
		}

	    @Override
	    public String toString() {
	        // Dash-separated label, e.g. "Friends-a"; getCode joins the same parts without the
	        // dash.
	        return group + "-" + character;
	    }

	    public String getGroup() {
			return group;
		}

	    public String getChar() {
			return "" + character;
		}
    }
    
    /**
     * Remembers the id of the dialog that was open, so onRetainNonConfigurationInstance can hand
     * it to the next instance and onCreate can show it again.
     */
    private class DialogTask {
		int mDialogID;

		public DialogTask(int id){
			mDialogID = id;
		}
		
		public int getDialogID(){
			return mDialogID;
		}
    	
    }
	
	/**
	 * Clearing dialogTask when the status dialog is dismissed stops it from being shown again
	 * after a configuration change.
	 */
	private final DialogInterface.OnDismissListener dialogListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			dialogTask = null;
		}
	}; 

    /**
     * Backs the status-picker list: built-in statuses and stored custom ones, with the row
     * matching the current global status drawn highlighted, bold and checked.
     */
    private class StatusAdapter extends BaseAdapter {
    	protected ArrayList<StoredStatus> items = new ArrayList<StoredStatus>();
    	private String globalStatus;

    	public StatusAdapter() {
    		if (IMplusApp.getTransport().getGlobalStatus() == 7) {
				globalStatus = IMplusApp.getInstance().getString(R.string.st_iamhere);
			} else {
				globalStatus = IMplusApp.getTransport().hasConnectedTransports() ? IMplusApp.getTransport().getGlobalStatusPsm(-1) : getString(R.string.st_offline);
			}
		}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		ContactStatusViewHolder holder;
    		StoredStatus status = get(position);

    		// Reuse/inflate view
    		if (convertView == null) {
    			holder = new ContactStatusViewHolder();
    			convertView = inflater.inflate(R.layout.ver4_status_item, null);
    			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
    			holder.checkboxIcon = (ImageView) convertView.findViewById(R.id.checkboxicon);
    			holder.statusView = (TextView) convertView.findViewById(R.id.status_label);
    			// Row height follows compact mode: 50 when compact mode is disabled, 35 otherwise.
    			UIUtils.setViewHeight(holder.statusView, SettingsManager.isCompactModeDisabled() ? 50 : 35);
    			convertView.setTag(holder);
    		} else {
    			holder = (ContactStatusViewHolder) convertView.getTag();
    			// A recycled row may still show the checked image from its previous status; it is
    			// reset to unchecked before being filled again.
    			resetStatusViewAttr(holder);
    		}

    		if (status != null) {
    			convertView.setVisibility(View.VISIBLE);
    			holder.icon.setImageDrawable(ResourceManager.getImageByGlobalStatus(items.get(position).getStatus()));
    			String text = status.getText();
    			byte statusByte = status.getStatus();
    			holder.statusView.setText(text);
    			holder.statusView.setTypeface(getTypeFace(text, statusByte));
    			holder.checkboxIcon.setImageResource(isSelected(text, statusByte));
    			
    			// Selection rule shared with getTypeFace, isSelected and
    			// getPositionForGlobalStatus. Invisible (5) matches by status byte; an empty label
    			// matches the built-in text of the status; otherwise the row text must equal the
    			// label.
    			if (IMplusApp.getTransport().getGlobalStatus() == 5) {
					if (statusByte == 5) {
						convertView.setBackgroundResource(R.drawable.ver4_status_list_selector);
					} else {
						convertView.setBackgroundDrawable(null);
					}
				} else if (StringUtils.isEmpty(globalStatus)) {
					String strPsm;
					switch (IMplusApp.getTransport().getGlobalStatus()) {
					case 1:
						strPsm = getString(R.string.st_online);
						break;
					case 2:
						strPsm = getString(R.string.st_away);
						break;
					case 3:
						strPsm = getString(R.string.st_dnd);
						break;
					case 4:
						strPsm = getString(R.string.st_na);
						break;
					case 6:
						strPsm = getString(R.string.st_offline);
						break;
					default:
						strPsm = "";
						break;
					}
					if (text.equals(strPsm)) {
						convertView.setBackgroundResource(R.drawable.ver4_status_list_selector);
					} else {
						convertView.setBackgroundDrawable(null);
					}
				} else if (text.equals(globalStatus)) {
        			convertView.setBackgroundResource(R.drawable.ver4_status_list_selector);
        		} else {
        			convertView.setBackgroundDrawable(null);
        		}
    		} else {
    			// hide the item
    			convertView.setVisibility(View.GONE);
    		}

    		return convertView;
    	}

		/**
		 * Bold marks the selected row, decided by the same three-way rule as the background in
		 * getView.
		 */
		private Typeface getTypeFace(String text, byte statusByte) {
			Typeface typeface;
			if (IMplusApp.getTransport().getGlobalStatus() == 5) {
				typeface =  statusByte == 5 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
			} else if (StringUtils.isEmpty(globalStatus)) {
				String strPsm;
				switch (IMplusApp.getTransport().getGlobalStatus()) {
				case 1:
					strPsm = getString(R.string.st_online);
					break;
				case 2:
					strPsm = getString(R.string.st_away);
					break;
				case 3:
					strPsm = getString(R.string.st_dnd);
					break;
				case 4:
					strPsm = getString(R.string.st_na);
					break;
				case 6:
					strPsm = getString(R.string.st_offline);
					break;
				default:
					strPsm = "";
					break;
				}
				typeface = text.equals(strPsm) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
			} else
				typeface = text.equals(globalStatus) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
			return typeface;
		}

		/**
		 * Returns a drawable resource id, checkbox for the selected row and checkbox_white for
		 * every other row, using the same rule as getTypeFace.
		 */
		private int isSelected(String text, byte statusByte) {
			int i;
			if (IMplusApp.getTransport().getGlobalStatus() == 5) {
				i =  statusByte == 5 ? R.drawable.checkbox : R.drawable.checkbox_white;
			} else if (StringUtils.isEmpty(globalStatus)) {
				String strPsm;
				switch (IMplusApp.getTransport().getGlobalStatus()) {
				case 1:
					strPsm = getString(R.string.st_online);
					break;
				case 2:
					strPsm = getString(R.string.st_away);
					break;
				case 3:
					strPsm = getString(R.string.st_dnd);
					break;
				case 4:
					strPsm = getString(R.string.st_na);
					break;
				case 6:
					strPsm = getString(R.string.st_offline);
					break;
				default:
					strPsm = "";
					break;
				}
				i = text.equals(strPsm) ? R.drawable.checkbox : R.drawable.checkbox_white;
			} else
				i = text.equals(globalStatus) ? R.drawable.checkbox : R.drawable.checkbox_white;
			return i;
		}

		private void resetStatusViewAttr(ContactStatusViewHolder holder) {
    		holder.checkboxIcon.setImageResource(R.drawable.checkbox_white);
    	}

    	/**
    	 * add, insert and remove change the list only; callers such as the clear-status dialog
    	 * call notifyDataSetInvalidated themselves.
    	 */
    	public void add(StoredStatus status) {
    		items.add(status);
    	}

    	public void insert(int location, StoredStatus status) {
    		items.add(location, status);
    	}

    	public void remove(int position) {
    		items.remove(position);
    	}

    	public StoredStatus get(int position) {
    		return items.get(position);
    	}

    	@Override
    	public int getCount() {
    		return items.size();
    	}

    	/**
    	 * Returns the position, not the StoredStatus; click handlers read statuses through
    	 * get(position).
    	 */
    	@Override
    	public Object getItem(int position) {
    		return position;
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

		/**
		 * Index of the row to scroll to when the dialog opens. Falls back to 0 when nothing
		 * matches, e.g. a label "at work" that no stored status text equals.
		 */
		public int getPositionForGlobalStatus() {
			if (IMplusApp.getTransport().getGlobalStatus() == 5) {
				for (int i = 0; i < items.size(); i++)
					if (items.get(i).getStatus() == 5)
						return i;
			} else {
				if (StringUtils.isEmpty(globalStatus)) {
					// no psm: look for the built-in text of the global status
					byte status = IMplusApp.getTransport().getGlobalStatus();
					String strPsm; 
					switch (status) {
					case 1:
						strPsm = getString(R.string.st_online);
						break;
					case 2:
						strPsm = getString(R.string.st_away);
						break;
					case 3:
						strPsm = getString(R.string.st_dnd);
						break;
					case 4:
						strPsm = getString(R.string.st_na);
						break;
					case 6:
						strPsm = getString(R.string.st_offline);
						break;
					default:
						strPsm = "";
						break;
					}
					for (int i = 0; i < items.size(); i++)
						if (items.get(i).getText().equals(strPsm))
							return i;
					return 0;
				}
				for (int i = 0; i < items.size(); i++)
					if (items.get(i).getText().equals(globalStatus))
						return i;
			}
			return 0;
		}
	}
    
    /**
     * Reacts to transport events: refreshes the own-status panel, the avatar and affected contact
     * rows. Most callbacks post to handler before touching views or the adapter.
     */
    private final NetListener netListener = new NetListener() {

		public void avatarUpdated(ContactListElement cle, String path) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
    	
        // Unlike the other callbacks, this one updates the panel directly, without posting to
        // handler.
        public void globatStatusChanged(byte status, String psm) {
			if (userPsm != null) {
				userPsm.setText(composeStatusPsmString());
				userPsm.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getImageByGlobalStatus(IMplusApp.getTransport().getGlobalStatus()), null, null, null);
			}
			
		}

		@Override
		public void connectionSuccessful(char transport, String login, byte code) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (userPsm != null) {
						userPsm.setText(composeStatusPsmString());
						userPsm.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getImageByGlobalStatus(IMplusApp.getTransport().getGlobalStatus()), null, null, null);
						updateAvatar(true);
					}
					adapter.reinitSectionsForGroup();

					// The "ratedialog" flag is set before showing, so the dialog is offered once;
					// if the activity is finishing, the flag is reset so it can be offered later.
					if (!IMplusApp.getTransport().hasDisconnectedTransports() && (IMplusActivity.needShowRateDialog())) {
						SettingsManager.setBooleanProperty("ratedialog", true);
						SafeDialog d = IMplusActivity.createRateDialog(ContactsActivity.this);
						if (!isFinishing()) {
							d.show();
						} else {
							SettingsManager.setBooleanProperty("ratedialog", false);
						}
					}
				}
			});
		}

		@Override
		public void transportDisconnected(char transport, String login) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (userPsm != null && !IMplusApp.getTransport().hasConnectedTransports()) {
						userPsm.setText(IMplusApp.getTransport().hasConnectedTransports() 
								? composeStatusPsmString() : getString(R.string.st_offline));
						userPsm.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getImageByGlobalStatus(6), null, null, null);
					}
					
				}
			});
			onCLChanged();
		}


		@Override
		public void transportAvatarUpdated(char transport, String login) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateAvatar(true);
				}
			});
		}
		
		@Override
		public void messageReceived(Message msg, String dialogID) {
			if (msg != null && IMplusApp.getContactList() != null) {
    			ContactListElement sender = IMplusApp.getContactList().get(msg.getKey());
    			if (sender != null) {
    				updateSingleContact(sender);
    			}
			}
		}
	};

	private final PreferencesListener prefListener = new PreferencesListener() {
		
		// Settings that change row layout, grouping or offline filtering; any other key leaves the
		// list as it is.
		private String[] keys = new String[] {"compactmode", "showgroups", "showofflinegroup", "hideoffline"};
		
		@Override
		public void settingsChanged(final String key) {
			if (ArrayUtils.contains(keys, key)) {
				handler.post(new Runnable() {
                
					@Override
					public void run() {
						// A new adapter is built instead of refreshing the old one, so rows are
						// inflated again with the layout and grouping of the new settings.
						adapter = new ContactsBaseAdapter(ContactsActivity.this, 0);
						initAdapter();
						setListAdapter(adapter);
						updateAvatar(true);
					}
				});
			}
			
		}
	};

	/**
	 * Full rebuild of the list from the contact list; see initAdapter.
	 */
	private void onCLChanged() {
		initAdapter();
	}
	
	/**
	 * Reloads the user avatar. With compact mode disabled, the avatar shows and the panel is 48
	 * high; otherwise the avatar is hidden and the panel is 35 high. repaint forces an invalidate
	 * of a visible avatar.
	 */
	private void updateAvatar(boolean repaint) {
		userAvatar.setImageDrawable(AvatarManager.getUserAvatar());
		if (SettingsManager.isCompactModeDisabled()) {
			userAvatar.setVisibility(View.VISIBLE);
			if (repaint) {
				userAvatar.invalidate();
			}
			UIUtils.setViewHeight(userPanel, 48);
		} else {
			userAvatar.setVisibility(View.GONE);
			userAvatar.setVisibility(View.GONE);
			UIUtils.setViewHeight(userPanel, 35);
		}
	}

	/**
	 * Rebuilds the adapter in three posted steps. The first clears and refills it, the second
	 * resorts datatable, and the third rebuilds sections after 50 ms. That order matters, since
	 * reinitSectionsForGroup records datatable.indexOf positions, which are only meaningful once
	 * sorted.
	 */
	private void initAdapter() {
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.clear();
				
				// Compact mode draws 2-pixel delimiter lines between rows; with compact mode
				// disabled, dividers are removed.
				if (expListView != null && !SettingsManager.isCompactModeDisabled()) {
					expListView.setDivider(new ColorDrawable(getResources().getColor(R.color.contactdelimiter)));
					expListView.setDividerHeight(2);
				} else {
					expListView.setDivider( null );
					expListView.setDividerHeight(0);
				}
				
				Enumeration<ContactListElement> enumeration = IMplusApp.getContactList().elements();
				boolean isHideOfflineContacts = SettingsManager.isHideOfflineEnabled();
		        while (enumeration.hasMoreElements()) {
		            ContactListElement cle = enumeration.nextElement();
		            
		            // Only contacts visible in the contact list are added, and offline ones
		            // (status 6) are skipped while hide-offline is on.
		            if (cle.isVisibleInCL()) {
		            	if (!isHideOfflineContacts || cle.getStatus() != 6) {
		            		ContactRow contactRow = new ContactRow(cle.getName(), cle.getPsm(), getGroupName(cle), cle.getKey(), cle.getStatus(), ResourceManager.getTransportIconByStatus(cle.getTransport(), cle.getStatus()));
		            		
		            		// load avatar only if user is online and there are less than 100 rows in the list
		            		if (cle.getStatus() != 6 && adapter.getCount() < 100) {
		            			AvatarManager.getAvatarForContact(cle);
		            		}
		            		
		            		// Added without resorting; the whole datatable is sorted once by the
		            		// next posted step instead of after every row.
		            		adapter.add(contactRow.getGroup(), contactRow, false);
		            		
		            		adapter.notifyDataSetChanged();
		            	} 
		            }
		        }
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.resort();
			    adapter.notifyDataSetChanged();
			}
		});
		// Debounce: removing a pending section rebuild before posting a new one means a burst of
		// changes triggers a single reinitSectionsForGroup.
		handler.removeCallbacks(taskUpdateSections);
		handler.postDelayed(taskUpdateSections, 50);
	}

	/**
	 * Paired with unregisterListeners in onDestroy, except the static contact-list listener, which
	 * is only created once.
	 */
	private void registerListeners() {
		
		if (contactListListener == null) {
			registerContactListListener();
		}
		
		IMplusApp.getTransport().addNetListener(netListener);
		Preferences.addPreferencesListener(prefListener);
		MessageManager.getInstance().addMsListener(chatsStateListener);
	}

	private void unregisterListeners() {
		
		IMplusApp.getTransport().removeNetListener(netListener);
		Preferences.removePreferencesListener(prefListener);
		MessageManager.getInstance().removeMsListener(chatsStateListener);
	}

	/**
	 * Keeps the adapter in step with single contact-list changes; a full contactListUpdated
	 * rebuilds everything through initAdapter.
	 */
	private void registerContactListListener() {
		
		contactListListener = new ContactListListener() {
			@Override
			public void elementAdded(final ContactListElement cle) {
				
				// The row is built on the caller's thread, but inserting it (with resort) is
				// posted, so it cannot interleave with a rebuild already queued on handler.
				if (cle.isVisibleInCL()) {
					boolean isHideOfflineContacts = SettingsManager.isHideOfflineEnabled();
					if (!isHideOfflineContacts || cle.getStatus() != 6) {
						final ContactRow contactRow = new ContactRow(cle.getName(), cle.getPsm(), getGroupName(cle), cle.getKey(), cle.getStatus(), ResourceManager.getTransportIconByStatus(cle.getTransport(), cle.getStatus()));
						handler.post(new Runnable() {
							public void run() {
								adapter.add(contactRow.getGroup(), contactRow, true);
							
								// Sections are rebuilt 100 ms after the last change in a burst,
								// not once per added contact.
								handler.removeCallbacks(taskUpdateSections);
								handler.postDelayed(taskUpdateSections, 100);
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}

			@Override
			public void contactListUpdated() {
				initAdapter();
			}

			@Override
			public void elementRemoved(final ContactListElement cle) {
				handler.post(new Runnable() {
					public void run() {
						if (!adapter.remove(getGroupName(cle), cle.getKey()))
							if (!adapter.remove(IMplusApp.getInstance().getString(R.string.undefined_gr_l), cle.getKey())) {
								adapter.remove(IMplusApp.getInstance().getResources().getString(R.string.offline_contacts), cle.getKey());
								}
						handler.removeCallbacks(taskUpdateSections);
						handler.postDelayed(taskUpdateSections, 100);
						adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void elementChanged(ContactListElement cle) {
				updateSingleContact(cle);
			}

		};

		IMplusApp.getContactList().addContactListListener(contactListListener);
	}
	
	/**
	 * Handles clicks on the own-status panel by opening the status picker.
	 */
	public void clickHandler(View target) {
		switch (target.getId()) {
		case R.id.account_own_wrapper:
			FlurryManager.logAction("my-status", "contacts-my-status-panel");

			// Dropping the cached dialog makes onCreateDialog build the status list again, so it
			// reflects the current global status and stored statuses.
			removeDialog(STATUS_DIALOG_ID);
			if (!isFinishing()) {
				showDialog(STATUS_DIALOG_ID);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ver4_contacts_activity);
	    
		expListView = getListView();

		// Both inflater and adapter are static: a recreated activity reuses them, and only the
		// first creation fills the adapter.
		if (inflater == null) {
            inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (adapter == null) {
            adapter = new ContactsBaseAdapter(this, 0);
    		initAdapter();      
        }
        registerListeners();
        setListAdapter(adapter);
        registerForContextMenu(expListView);
        expListView.setOnItemClickListener(this);
        
        userPanel = (RelativeLayout) findViewById(R.id.account_own_wrapper);
        userPsm = (TextView) findViewById(R.id.account_own_status);
        userAvatar = (ImageView) findViewById(R.id.account_own_avatar);
        updateAvatar(false);
				
		// While connected, the panel shows the composed status text and its icon; otherwise it
		// shows offline text with the status-6 icon.
		if (IMplusApp.getTransport().hasConnectedTransports()) {
            userPsm.setText(composeStatusPsmString());
			userPsm.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getImageByGlobalStatus(IMplusApp.getTransport().getGlobalStatus()), null, null, null);
		} else {
			userPsm.setText(IMplusApp.getTransport().hasConnectedTransports() ? IMplusApp.getTransport().getGlobalStatusPsm() : getString(R.string.st_offline));
			userPsm.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getImageByGlobalStatus(6), null, null, null);
		}

		if (expListView != null && !SettingsManager.isCompactModeDisabled()) {
			expListView.setDivider(new ColorDrawable(getResources().getColor(R.color.contactdelimiter)));
			expListView.setDividerHeight(2);
		} else {
			expListView.setDivider( null );
			expListView.setDividerHeight(0);
		}
        
        // Set by onRetainNonConfigurationInstance when a status dialog was open, so a rotation
        // shows the same dialog again.
        if (this.getLastNonConfigurationInstance() != null) {
        	dialogTask = (DialogTask) this.getLastNonConfigurationInstance();
        	if (!isFinishing()) {
        		showDialog(dialogTask.getDialogID());
        	}
        }
        
        // The list's empty view must contain a LinearLayout with id customempty; the empty-list
        // layout is inflated into it.
        LinearLayout customEmpty = (LinearLayout) getListView().getEmptyView().findViewById(R.id.customempty);
		LinearLayout emptyLayout = (LinearLayout) inflater.inflate(R.layout.ver4_contacts_empty, null);
		customEmpty.addView(emptyLayout);
	}

	/**
	 * Text shown in the own-status panel. Invisible (5) always shows the invisible string; other
	 * statuses show the global psm or, when it is empty, the built-in name. Status 4 with no psm
	 * gives the "not available" string; unknown statuses return the psm unchanged.
	 */
	public String composeStatusPsmString() {
		byte globalStatus = IMplusApp.getTransport().getGlobalStatus();

		String strPsm;
		if (globalStatus == 5) {
		 strPsm = getString(R.string.st_invisible);
		} else {
			strPsm = IMplusApp.getTransport().getGlobalStatusPsm(); 
		}
		
		if (StringUtils.isEmpty(strPsm))
		{
			switch (globalStatus) {
			case 1:
				strPsm = getString(R.string.st_online);
				break;
			case 2:
				strPsm = getString(R.string.st_away);
				break;
			case 3:
				strPsm = getString(R.string.st_dnd);
				break;
			case 4:
				strPsm = getString(R.string.st_na);
				break;
			case 6:
				strPsm = getString(R.string.st_offline);
				break;
			default:
				break;
			}
		}
		
		return strPsm;
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// Identity check: the avatar is reloaded only when AvatarManager returns a different
		// drawable object from the one shown.
		if (userAvatar.getDrawable() != AvatarManager.getUserAvatar()) {
			updateAvatar(true);
		}
			
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Listeners are removed before the superclass tears the activity down, so no network or
		// preference callback reaches a destroyed instance.
		unregisterListeners();
		
		super.onDestroy();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contacts, menu);
        return true;
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The registration entry shows only in a "licenced" build that is not yet licensed.
		if (IMplusApp.IMPLUS_BUILD_MODE.equals("licenced") && !SettingsManager.isLicenced()) {
			menu.findItem(R.id.menuRegistration).setVisible(true);
		} else {
			menu.findItem(R.id.menuRegistration).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent;
    	switch(item.getItemId()) {
	        case R.id.menuRegistration:
	        	FlurryManager.logAction("register", this);
	        	
	        	intent = new Intent(ContactsActivity.this, LicenceActivity.class);
				startActivity(intent);
	        	return true;
	        case R.id.menuSettings:
	        	FlurryManager.logAction("settings", this);
	        	
	        	intent = new Intent(ContactsActivity.this, Preferences.class);
				startActivity(intent);
	            return true;
	        case R.id.menuAbout:
	        	FlurryManager.logAction("about", this);
	        	
	        	intent = new Intent(ContactsActivity.this, AboutActivity.class);
				startActivity(intent);
				return true;
	        case R.id.menuExit:
				FlurryManager.logAction("exit", this);
				
				// With exit confirmation on, the cached dialog is dropped and shown fresh;
				// otherwise the application exits right away.
				if (SettingsManager.isExitConfirmationEnabled()) {
					removeDialog(EXIT_DIALOG_ID);

					if (!isFinishing()) {
						showDialog(EXIT_DIALOG_ID);
					}
				} else {
					IMplusActivity.exitFromIMApplication(ContactsActivity.this);
				}
				return true;

			case R.id.menuAddContact:
				FlurryManager.logAction("add-contact", this);
				
				// Adding a contact needs at least one descriptor that is both connected and
				// supports adding contacts; otherwise the services-not-connected dialog appears.
				boolean has_connected = false;
				Enumeration<TransportDescriptor> trList = IMplusApp.getTransport().getDescriptors().elements();
				while (trList.hasMoreElements()) {
					TransportDescriptor tr_desc = trList.nextElement();   
					if (tr_desc.isConnected() && tr_desc.isSupportContactAdd()) {
						has_connected = true;
						break;
					}
				}
				if (!has_connected) {
					if (!isFinishing()) {
						showDialog(SERVICES_NOT_CONNECTED_ID);
					}
				} else {
					Intent in = new Intent(ContactsActivity.this, AddContactActivity.class);
					// Empty extras open the add-contact screen with nothing prefilled, unlike the
					// context-menu entry, which passes the contact's login, service and id.
					in.putExtra("login", "");
					in.putExtra("service", "");
					in.putExtra("contactid", "");
					startActivity(in);
				}
				
				return true;
        	case R.id.menuSearchContact:
				FlurryManager.logAction("search-contacts", this);
				
				onSearchRequested();
        		return true;
        	case R.id.menuMyStatus:
				FlurryManager.logAction("my-status", this);
				
				removeDialog(STATUS_DIALOG_ID);
				if (!isFinishing()) {
					showDialog(STATUS_DIALOG_ID);
				}
        		return true;
            default:
	        	return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu position indexes datatable, so a long press on a group header gives null and no
		// menu is built.
		ContactRow contact = adapter.getChild(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
		
		if (contact != null) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.contacts_context, menu);
			
			ContactListElement cle = IMplusApp.getContactList().getElement(contact.getKey());
			
            TransportDescriptor trDesc = null;
            if (cle != null && IMplusApp.getTransport() != null) {
                trDesc = IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn());
            }

			// Add appears only for contacts that are not from the contact list; rename and remove
			// are hidden when the transport does not support them.
			if (cle != null && !cle.isFromCL()) { 
				menu.findItem(R.id.menuContextAddContact).setVisible(true);
			}
			if (cle != null && trDesc != null && !trDesc.isSupportContactRename()) { 
				menu.findItem(R.id.menuContextRenameContact).setVisible(false);
			}
			if (cle != null && trDesc != null && !trDesc.isSupportContactDelete()) { 
				menu.findItem(R.id.menuContextRemoveContact).setVisible(false);
			}
			// Block and unblock are mutually exclusive, chosen by the contact's current blocked
			// state.
			if (cle != null && cle.isBlocked()) {
			    menu.findItem(R.id.menuContextUnblockContact).setVisible(true);
	            menu.findItem(R.id.menuContextBlockContact).setVisible(false);
			} else {
			    menu.findItem(R.id.menuContextUnblockContact).setVisible(false);
                menu.findItem(R.id.menuContextBlockContact).setVisible(true);
			}

			menu.setHeaderIcon(contact.getTransportIcon());
			menu.setHeaderTitle(contact.getNick());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent in) {
		// Result code 10 finishes the activity and exits the application; codes 5 and 7 carry a
		// status and psm to store.
		if ( resultCode == 10 ) {
			this.finish();
			IMplusApp.getInstance().exit();
		} else if (resultCode == 5 && in != null) {
			Bundle extras = in.getExtras();
            if (extras != null) {
            	byte st = extras.getByte("globalstatus");
            	String psm  = extras.getString("globalstatuspsm");

                StatusManager.getInstance().storeStatus(new StoredStatus(st, psm));
            }
		} else if (resultCode == 7 && in != null) {
			Bundle extras = in.getExtras();
            if (extras != null) {
            	byte st = extras.getByte("globalstatus");
            	String psm  = extras.getString("globalstatuspsm");

                StatusManager.getInstance().storeStatus(new StoredStatus(st, psm));

            	// With "globalstatus.set", the stored status is also applied, and all services
            	// connect unless some are already connecting.
            	boolean setStatus = extras.getBoolean("globalstatus.set");
				if (setStatus) {
					IMplusApp.getTransport().setGlobalStatus(st, psm);
					if (!IMplusApp.getTransport().isConnectingConnectedServices()) {
						IMplusApp.getTransport().connectAll();
			    	}
				} 
            }
		}

	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Header rows give a null contact; the selection is then consumed without doing anything.
		ContactRow contact = adapter.getChild(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
		
		if (contact == null) {
			return true;
		}
		
		final ContactListElement cle = IMplusApp.getContactList().getElement(contact.getKey());
		
		Intent in;
		switch (item.getItemId()) {
		case R.id.menuContextUserInfo:  
			FlurryManager.logAction("contact-info", this);
			
			// show contact info
			IMplusActivity.showContactInfo(ContactsActivity.this, cle);
			return true;
		case R.id.menuContextHistory:
			FlurryManager.logAction("history", this);
			
			showHistory(cle);
			return true;
        case R.id.menuContextAddContact:
        	FlurryManager.logAction("add-contact", "contact-popup-menu");
        	
        	in = new Intent(ContactsActivity.this, AddContactActivity.class);
			in.putExtra("login", cle.getLgn());
			in.putExtra("service", TransportManager.getTransportName(cle.getTransport()));
			in.putExtra("contactid", cle.getID());
			startActivity(in);
            return true;
        case R.id.menuContextBlockContact:
			FlurryManager.logAction("block-contact", this);
			
			// The block only takes effect on Yes; the list is then invalidated so the row redraws
			// with the lock icon and blocked text.
			new SafeAlertDialog.Builder(this, "Block contact")
					.setMessage(R.string._shure_block_contact)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							MessageManager.getInstance().blockContact(cle);
							adapter.notifyDataSetInvalidated();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// cancel
						}
					}).show();
			return true;
        case R.id.menuContextUnblockContact:
			FlurryManager.logAction("unblock-contact", this);
			
			MessageManager.getInstance().unblockContact(cle);
			adapter.notifyDataSetInvalidated();
			return true;
        case R.id.menuContextRenameContact:
			FlurryManager.logAction("rename-contact", this);
			
		    // The edit box starts with the current name, and the trimmed text is sent as the new
		    // name.
		    final EditText nickView = new EditText(this);
			nickView.setSingleLine();
			nickView.setText(cle.getName());
			
			new SafeAlertDialog.Builder(this, "Rename contact")
					.setTitle(getString(R.string.rename) + " " + cle.getName())
					.setView(nickView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							if (cle != null) {
								IMplusApp.getTransport().sendRenameContact(cle, nickView.getText().toString().trim());
								
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(nickView.getWindowToken(), 0);
							}
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(nickView.getWindowToken(), 0);
						}
					}).show();
				// The soft keyboard is forced open for the edit box; both buttons hide it again.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			return true;
        case R.id.menuContextRemoveContact:
			FlurryManager.logAction("delete-contact", this);
			
			new SafeAlertDialog.Builder(this, "Remove contact")
					.setMessage(R.string._shure_remove_contact)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (cle == null) {
				    			return;
				    		}
    							// Deletes straight away when the transport code is not 'Y', the
    							// contact is blocked, or its group is the address-book group.
    							// Otherwise a second dialog asks whether to pass true to
    							// sendDelContact. Either answer clears the contact's messages too.
    							if (!((cle.getTransport() == 'Y') && !(cle.isBlocked())) || cle.getGroupID().equals(IMplusApp.getInstance().getString(R.string.address_book))) {
								IMplusApp.getTransport().sendDelContact(cle, false);
								MessageManager.getInstance().clearMessagesASync(cle, null);
							} else {
								try {
									// The first dialog is cancelled before the follow-up question
									// is shown; an IllegalArgumentException from the cancel is
									// ignored.
									UIUtils.safeDialogCancel(dialog);
								} catch (IllegalArgumentException e) {
									// NOP
								}
								new SafeAlertDialog.Builder(ContactsActivity.this, "Remove contact Yahoo")
										.setMessage(getResources().getString(R.string.remove_from_yah_addrrss_book1) + " " + cle.getName() + " " + getResources().getString(R.string.remove_from_yah_addrrss_book2))
										.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												IMplusApp.getTransport().sendDelContact(cle, true);
												MessageManager.getInstance().clearMessagesASync(cle, null);
											}
										})
										.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												IMplusApp.getTransport().sendDelContact(cle, false);
												MessageManager.getInstance().clearMessagesASync(cle, null);
											}
										}).show();
    							}
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// NOP
						}
					}).show();
			return true;
	}
		return super.onContextItemSelected(item);
	}

	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		ContactRow contact = adapter.getChild(position);
		if (contact == null) {
			return;
		}
		
		ContactListElement cle = IMplusApp.getContactList().getElement(contact.getKey());
		if (cle == null) {
			return;
		}
		
		FlurryManager.logAction("open-chat", this);
		
		openChatDialog(cle);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return dialogTask != null ? dialogTask: super.onRetainNonConfigurationInstance();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {

		Logger.d("Show dialog " + id + " in " + getLocalClassName());
		switch (id) {
		// dialogTask is set only when the real status picker is built; with no configured
		// accounts, a warning is shown instead, and it removes itself on OK.
		case STATUS_DIALOG_ID:
			if (IMplusApp.getTransport().hasConfiguredAccounts()) {
				dialogTask = new DialogTask(id);
				return createStatusDialog();
			} else {
				return new AlertDialog.Builder(this)
				.setMessage(getString(R.string.accounts_empty_warning))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	removeDialog(STATUS_DIALOG_ID);
                    }})
                .setCancelable(true)
				.create();
			}
		case CLEAR_STATUS_DIALOG_ID: {
			// Clears the psm of the current status for status 1, 2 or 5 and updates title when
			// set. It then drops stored statuses from list position 4 onward and trims the picker
			// to its first five entries.
			return new AlertDialog.Builder(this)
	        .setTitle(getResources().getString(R.string.clear_status_notif))
	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	byte status = IMplusApp.getTransport().getGlobalStatus();
					
					switch (status) {
					case 1:
						IMplusApp.getTransport().setGlobalStatus(status, "");
						if (title != null) {
							title.setText(getString(R.string.st_online));
						}
						break;
					case 2:
						IMplusApp.getTransport().setGlobalStatus(status, "");
						if (title != null) {
							title.setText(getString(R.string.st_away));
						}
						break;
					case 5:
						IMplusApp.getTransport().setGlobalStatus(status, "");
						if (title != null) {
							title.setText(getString(R.string.st_invisible));
						}
						break;
					}

					// Each stored status from position 4 to the end is removed from StatusManager
					// by id, before the adapter itself is trimmed.
					for (int i = 4; i < sla.getCount(); i++)
						StatusManager.getInstance().removeStatus(sla.get(i).getId());
					
					while (sla.getCount() > 5)
						sla.remove(sla.getCount()-1);
					sla.notifyDataSetInvalidated();						

	            }
	        })
	        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                
	        	}
	        })
	        .create();
	    }
		// Yes switches the main activity to its accounts tab.
		case ACCAUNT_STATE_DIALOG_ID: {
			return new AlertDialog.Builder(this)
			.setMessage(
					getString(R.string.accaunt_state_dialog_title))
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									MainActivity.getInstance().setTab("accounts", null);
								}
							}).setNegativeButton(
									getString(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,int which) {
										}
									}).create();

		}
		case SERVICES_NOT_CONNECTED_ID: {
			return new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string._transport_not_connect))
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
		}
		// Location-sharing agreement dialog, shown before status 7 can use location. A read-only
		// text in a scroll view holds the agreement, and editor actions on it are consumed.
		case GOOGLE_MAP_ID: {
			ScrollView scrollView = new ScrollView(this);
			TextView editText = new TextView(this);
			editText.setVerticalScrollBarEnabled(true);
			scrollView.addView(editText);
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					return true;
				}
			});
			editText.setText(R.string.google_map_agree);

			return new AlertDialog.Builder(this)
					.setView(scrollView)
					.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SettingsManager.setBooleanProperty("AGREED_LOCATION_SHARE", false);
						}
					}).setNegativeButton(getString(R.string.i_agree), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SettingsManager.setBooleanProperty("AGREED_LOCATION_SHARE", true);
							// After consent, location listeners start if the "gps" provider is on;
							// otherwise a dialog offering the location settings is posted. A
							// failing provider check counts as disabled.
							boolean isProviderEnabled = false;
							try {
								isProviderEnabled = Utils.lm.isProviderEnabled("gps");
							} catch (Exception ex) {
								Logger.w("LocationManager.isProviderEnabled(); ", ex);
							}
							if (isProviderEnabled) {
								Utils.enableLocationListeners();
							} else {
								IMplusApp.mHandler.post(new Runnable() {

									@Override
									public void run() {
										if (!isFinishing()) {
											showDialog(PROVIDER_STATUS_ID);
										}
									}
								});
							}
							// The status picker is removed after agreeing, so it is rebuilt the
							// next time it opens.
							removeDialog(STATUS_DIALOG_ID);
						}
					}).create();
		}
		// Opens the system location settings; if no activity handles that intent, an info alert is
		// shown instead.
		case PROVIDER_STATUS_ID: {
			return new AlertDialog.Builder(this)
					.setMessage(R.string.gps_is_disable)
					.setPositiveButton(R.string.gps_settings_l,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
									} catch (ActivityNotFoundException e) {
										IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null, null);
										Logger.d("Activity not found: GPS settings");
									}
				                    removeDialog(STATUS_DIALOG_ID);
								}
							}).setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// NOP
										}
									}).create();
		}
		// Warns that invisible or do-not-disturb is not supported by some transport; the property
		// key lets "don't show" suppress later warnings.
		case INVISIBLE_NOTIF_DIALOG_ID: {
			return createInformDialogForUser(R.string.invisible_status_notif, getString(R.string.st_invisible),
					"DONNOT_SHOW_INV_STATUS_NOTIF");
		}
		case EXIT_DIALOG_ID: {
			return IMplusActivity.createExitConfirmationDialog(this);
		}  
		case DND_NOTIF_DIALOG_ID: {
			return createInformDialogForUser(R.string.invisible_status_notif, getString(R.string.st_dnd),
					"DONNOT_SHOW_DND_STATUS_NOTIF");
		}  
		default:
			return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Builds a title-less dialog from a three-button layout: the middle button is hidden, Yes only
	 * closes, and the third button sets the given property to true before closing.
	 */
	private Dialog createInformDialogForUser(int textresid, String status, final String property) {
		LinearLayout dialogLayout = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ver4_dialog_with_3buttons_alert, null);

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		((TextView)dialogLayout.findViewById(R.id.alerttext)).setText(getString(textresid, status));
		
		Button buttonOK = (Button) dialogLayout.findViewById(R.id.button1);
		buttonOK.setText(R.string.yes);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { UIUtils.safeDialogCancel(dialog); }
		});

		dialogLayout.findViewById(R.id.button2).setVisibility(View.GONE);
		
		Button buttonDontAsk = (Button) dialogLayout.findViewById(R.id.button3);
		buttonDontAsk.setText(R.string.dont_show);
		buttonDontAsk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsManager.setBooleanProperty(property, true);
				UIUtils.safeDialogCancel(dialog);
			}
		});
		
		dialog.setContentView(dialogLayout);
		return dialog;
	}
	
	private void openChatDialog(ContactListElement user) {
		openDialogWithUser(user, this);
	}
	
	/**
	 * No dialogs opens a new chat with a null dialog id, and one non-conference dialog opens
	 * directly. Otherwise, the first dialog with unread messages in the Hashtable's enumeration
	 * order opens. If none has unread messages, the open-dialogs screen starts for this contact.
	 */
	public static void openDialogWithUser(ContactListElement user, Activity caller) {
		int countOfDialogs = user.getCountOfDialogs();
		Logger.d("Count of " +  countOfDialogs);
		if (countOfDialogs == 0) {
			DialogManager.showDialogFor(caller, user, null, DIALOG_CODE);
		} else if (countOfDialogs == 1) {
			// The single dialog is opened directly only when it is not a conference; a conference
			// falls through to the unread scan below.
			DialogContent dialog = user.getDialogByIndex(0);
			if (dialog != null && !dialog.isConference()) {
				DialogManager.showDialogFor(caller, user, dialog.getDialogID(), DIALOG_CODE);
			} else if (countOfDialogs >= 1){
				Enumeration<DialogContent> e = user.getDialogs().elements();
				while ( e.hasMoreElements() ) {
					dialog = e.nextElement();
					if ( dialog.getNewMessageCount() > 0 ) {
						DialogManager.showDialogFor(caller, user, dialog.getDialogID(), DIALOG_CODE);
						return;
					}
				}
				Intent in = new Intent(caller, OpenDialogsActivity.class);
				in.putExtra("cleKey", user.getKey());
				caller.startActivity(in);
			}
		} else if (countOfDialogs >= 1){
			Enumeration<DialogContent> e = user.getDialogs().elements();
			DialogContent dialog;
			while ( e.hasMoreElements() ) {
				dialog = e.nextElement();
				if ( dialog.getNewMessageCount() > 0 ) {
					DialogManager.showDialogFor(caller, user, dialog.getDialogID(), DIALOG_CODE);
					return;
				}
			}
			Intent in = new Intent(caller, OpenDialogsActivity.class);
			in.putExtra("cleKey", user.getKey());
			caller.startActivity(in);
		}
	}

	/**
	 * Before opening history, messages of the contact's one-to-one dialog are saved, so the
	 * history screen includes the current conversation. The one-to-one dialog is the first one
	 * whose first user is this contact.
	 */
	private void showHistory(ContactListElement cle) {
		
		//Получает коллекцию всех диалогов контакта
		Hashtable <String, DialogContent> dialogs = cle.getDialogs();
		Enumeration<DialogContent> enumDialog = dialogs.elements();
		//Получает нужный диалог
		DialogContent need = null;
		while(enumDialog.hasMoreElements()){
			DialogContent curDialog = enumDialog.nextElement();
			Vector<String> users = curDialog.getUsers(); //Получает всех участвующих в диалоге
			if(users.size() > 0){
				if(users.get(0).equals(cle.getKey())){
					need = curDialog;
					break;
				}
			}
		}
		
		if(need != null){
			need.saveMessages();
		}
		
		Intent in = new Intent(this, HistoryActivity.class);
		in.putExtra("cleKey", cle.getKey());
		// Request code 1; onActivityResult reacts to the result code only, not to this request
		// code.
		startActivityForResult(in, 1);
	}
	
    /**
     * Group under which a contact's row is filed. With groups off, it is always the all-contacts
     * group. With groups on, an offline contact goes to the offline group when offline contacts
     * are shown in their own group; otherwise it goes to its own group id.
     */
    private String getGroupName(ContactListElement cle) {
    	String groupName = getString(R.string.all_contacts);
    	if (SettingsManager.isShowGroupsEnabled()) {
    		if (cle.getStatus() == 6 && !SettingsManager.isHideOfflineEnabled() && SettingsManager.isShowOfflineGroupEnable())
        		groupName = getResources().getString(R.string.offline_contacts);
    		else
    			groupName = cle.getGroupID();
		}
		return groupName;
	}

	/**
	 * Builds the status picker. Six built-in statuses (1, 2, 3, 7, 5, 6) come first, then stored
	 * statuses from the database. A stored status whose text is the default one moves to the top
	 * and shifts the built-in block down.
	 */
	private Dialog createStatusDialog() {
		StatusManager sm = StatusManager.getInstance();
		int startposBuiltInStatuses = 0;
		int countBuiltInStatuses = 0;
		ArrayList<StoredStatus> statuslist = sm.getStatusesFromDB();

		sla = new StatusAdapter();
		sla.add(new StoredStatus((byte) 1, getString(R.string.st_online)));
		countBuiltInStatuses++;
		sla.add(new StoredStatus((byte) 2, getString(R.string.st_away)));
		countBuiltInStatuses++;
		sla.add(new StoredStatus((byte) 3, getString(R.string.st_dnd)));
		countBuiltInStatuses++;
		sla.add(new StoredStatus((byte) 7, getString(R.string.st_iamhere)));
		countBuiltInStatuses++;
		sla.add(new StoredStatus((byte) 5, getString(R.string.st_invisible)));
		countBuiltInStatuses++;
		sla.add(new StoredStatus((byte) 6, getString(R.string.st_offline)));
		countBuiltInStatuses++;

		// Each stored status with the default text raises startposBuiltInStatuses by one, since it
		// is inserted in front of the built-ins.
		Iterator<StoredStatus> it = statuslist.iterator();
		while (it.hasNext()) {
			StoredStatus status = it.next();
			// the default status text goes on top, before the built-in statuses
			if (status.getText().equals("On Android with IM+")) {
				sla.insert(0, status);
				startposBuiltInStatuses++;
			} else {
				sla.add(status);
			}
		}

		// Example: with one default-text status on top, the built-ins are at positions 1 to 6.
		// Clicking any of them sends an empty psm, while positions 0 and 7 onward send their
		// stored text.
		final int startposBuiltInStatusesParam = startposBuiltInStatuses;
		final int countBuiltInStatusesParam = countBuiltInStatuses;

		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout statusLayout = (LinearLayout) li.inflate(R.layout.ver4_statusdialog, null);
		((ListView) statusLayout.findViewById(R.id.statuseslist)).setAdapter(sla);
		((ListView) statusLayout.findViewById(R.id.statuseslist)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String psm = sla.get(position).getText();
				// built-in statuses are set without psm
				if (position >= startposBuiltInStatusesParam && position < startposBuiltInStatusesParam + countBuiltInStatusesParam) {
					psm = "";
				}
				byte newStatus = sla.get(position).getStatus();
				FlurryManager.logAction("select-psm", ContactsActivity.this);

				// Status 7 does not set the global status here; it asks for location consent or
				// starts location listeners. Without consent, only the agreement dialog opens and
				// the picker stays.
				if (newStatus == 7) {
					placeUrl.format("");
					if (!SettingsManager.getBooleanProperty("AGREED_LOCATION_SHARE", false) && !isFinishing()) {
						showDialog(GOOGLE_MAP_ID);
					}
					if (SettingsManager.getBooleanProperty("AGREED_LOCATION_SHARE", false)) {
						boolean isProviderEnabled = false;
						try {
							isProviderEnabled = Utils.lm.isProviderEnabled("gps");
						} catch (Exception ex) {
							Logger.w("LocationManager.isProviderEnabled(); ", ex);
						}
						if (isProviderEnabled) {
							Utils.enableLocationListeners();
						} else {
							IMplusApp.mHandler.post(new Runnable() {

								@Override
								public void run() {
									if (!isFinishing()) {
										showDialog(PROVIDER_STATUS_ID);
									}
								}
							});
						}
						removeDialog(STATUS_DIALOG_ID);
					}
				} else if (newStatus == 6) {
					IMplusApp.getTransport().setGlobalStatus(newStatus, getString(R.string.st_offline));
					Utils.disableLocationListeners();
					IMplusApp.getTransport().disconnectAll(false);
					removeDialog(STATUS_DIALOG_ID);
				} else {
					Utils.disableLocationListeners();
					IMplusApp.getTransport().setGlobalStatus(newStatus, psm);
					removeDialog(STATUS_DIALOG_ID);
				}

				// Tells the user when some transport cannot use invisible or do-not-disturb,
				// unless that warning was suppressed with "don't show".
				if (newStatus == 5 && !SettingsManager.getBooleanProperty("DONNOT_SHOW_INV_STATUS_NOTIF", false)
						&& IMplusApp.getTransport().hasUnsupportedStatus((byte) 5) && !isFinishing()) {
					showDialog(INVISIBLE_NOTIF_DIALOG_ID);
				}
				if (newStatus == 3 && !SettingsManager.getBooleanProperty("DONNOT_SHOW_DND_STATUS_NOTIF", false)
						&& IMplusApp.getTransport().hasUnsupportedStatus((byte) 3) && !isFinishing()) {
					showDialog(DND_NOTIF_DIALOG_ID);
				}

				// Without configured accounts, the transports list opens with "add-pressed" set.
				if (!IMplusApp.getTransport().hasConfiguredAccounts()) {
					Intent in = new Intent(ContactsActivity.this, TransportsListActivity.class);
					in.putExtra("add-pressed", true);
					startActivity(in);
				}
				// Any status other than offline reconnects all services unless some are already
				// connecting.
				if (!IMplusApp.getTransport().isConnectingConnectedServices() && newStatus != 6) {
					IMplusApp.getTransport().connectAll();
				}
			}
		});
		((ListView) statusLayout.findViewById(R.id.statuseslist)).setSelection(sla.getPositionForGlobalStatus());

		Button createStatusButton = (Button) statusLayout.findViewById(R.id.create_new_statuses);
		createStatusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryManager.logAction("new-status", ContactsActivity.this);

				Intent in = new Intent(getApplicationContext(), EditGlobalStatusActivity.class);
				in.putExtra("globalstatus", (byte) 1);
				in.putExtra("globalstatuspsm", "");
				// Request code 5 leads to the result handling in onActivityResult that stores the
				// new status.
				startActivityForResult(in, 5);
				removeDialog(STATUS_DIALOG_ID);
			}
		});

		Button manageStatusesButton = (Button) statusLayout.findViewById(R.id.manage_all_statuses);
		manageStatusesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryManager.logAction("manage-statuses", ContactsActivity.this);

				Intent in = new Intent(getApplicationContext(), CustomStatusesActivity.class);
				in.putExtra("globalstatus", (byte) 1);
				in.putExtra("globalstatuspsm", "");
				startActivityForResult(in, 6);
				removeDialog(STATUS_DIALOG_ID);
			}
		});

		// Title-less, centred dialog. dialogListener clears dialogTask on dismiss, so a closed
		// picker is not restored after rotation.
		Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(statusLayout);
		d.getWindow().setGravity(Gravity.CENTER);
		d.setOnDismissListener(dialogListener);
		return d;
	}

	/**
	 * Moves a changed contact by removing its old row and adding a fresh one, so name, status or
	 * group changes re-sort it. With groups on, the old row is looked for under its group id, then
	 * the offline group; with groups off, under all-contacts.
	 */
	private void updateSingleContact(final ContactListElement cle) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (SettingsManager.isShowGroupsEnabled()) {
					if (!adapter.remove(cle.getGroupID(), cle.getKey())) {
						adapter.remove(getString(R.string.offline_contacts), cle.getKey());
					}
				} else {
					adapter.remove(getString(R.string.all_contacts), cle.getKey());
				}

				// Hidden contacts, and offline ones while hide-offline is on, are only removed and
				// not added back.
				if (cle.isVisibleInCL()) {
					boolean isHideOfflineContacts = SettingsManager.isHideOfflineEnabled();
					if (!isHideOfflineContacts || cle.getStatus() != 6) {
						ContactRow contactRow = new ContactRow(cle.getName(), cle.getPsm(), getGroupName(cle), cle.getKey(), cle.getStatus(), ResourceManager.getTransportIconByStatus(cle.getTransport(), cle.getStatus()));
						adapter.add(contactRow.getGroup(), contactRow, true);

						handler.removeCallbacks(taskUpdateSections);
						handler.postDelayed(taskUpdateSections, 100);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Sort facility
	 */
	public enum SortParameter {
	    TYPE_ASCENDING,
	    GROUP_ASCENDING,
	    NAME_ASCENDING,
	    NAME_DESCENDING,
	    STATUS_ASCENDING
	}
	
	/**
	 * Orders fast-scroll sections: the offline group last, other groups by case-sensitive name,
	 * then by first character ignoring case.
	 */
	private static class ContactListComparator implements Comparator<CustomSection> {

	    /**
	     * Resolved once, when the class is initialized.
	     */
	    final private static String OFFLINE = IMplusApp.getInstance().getString(R.string.offline_contacts);
		private SortParameter[] parameters;

	    public ContactListComparator(SortParameter[] parameters) {
	        this.parameters = parameters;
	    }

	    public int compare(CustomSection cs1, CustomSection cs2) {
	        if ((cs1 != null) && (cs2 != null)) {
	            // Analyze all sort parameters
	            int comparison = 0;
	            for (SortParameter parameter : parameters) {
	                switch (parameter) {
	                case GROUP_ASCENDING: {
	                	String group1 = cs1.getGroup();
	                	String group2 = cs2.getGroup();
	                	
	                	comparison = 0;
	                	// Example: "Offline" versus "Work" gives 1, so the offline group sorts
	                	// after every other group whatever their names.
	                	if (group1.equals(OFFLINE) && !group2.equals(OFFLINE))
	                		comparison = 1;
	                	if (group2.equals(OFFLINE) && !group1.equals(OFFLINE))
	                		comparison = -1;
	                	if (comparison == 0)
	                		comparison = group1.compareTo(group2);
	                	break;
	                }
	                case NAME_ASCENDING: {
	                	String s1 = cs1.getChar();
	                	String s2 = cs2.getChar();
	                	comparison = s1.toLowerCase().compareTo(s2.toLowerCase());

	                    break;
	                }
	                }
	                if (comparison != 0) {
	                    return comparison;
	                }
	            }
	        }
	        return 0;
	    }
	}
	
	/**
	 * Orders datatable entries: group header Strings and ContactRows. Within a group, the header
	 * comes first, then online rows, then offline rows, each by nick.
	 */
	private static class ContactListTableComparator implements Comparator<Object> {

	    final private static String OFFLINE = IMplusApp.getInstance().getString(R.string.offline_contacts).toLowerCase();
		private SortParameter[] parameters;

	    public ContactListTableComparator(SortParameter[] parameters) {
	        this.parameters = parameters;
	    }

	    public int compare(Object object1, Object object2) {
	        if ((object1 != null) && (object2 != null)) {
	            // Analyze all sort parameters
	            int comparison = 0;
	            for (SortParameter parameter : parameters) {
	                switch (parameter) {
	                case GROUP_ASCENDING: {
	                	// The keys are swapped on purpose together with the comparisons below. The
	                	// net result is still ascending and case-insensitive, with the offline
	                	// group last: "Family" sorts before "work".
	                	String group1 = getGroupKey(object2);
	                	String group2 = getGroupKey(object1);
	                	
	                	comparison = 0;
	                	if (group2.equals(OFFLINE) && !group1.equals(OFFLINE))
	                		comparison = 1;
	                	if (group1.equals(OFFLINE) && !group2.equals(OFFLINE))
	                		comparison = -1;
	                	if (comparison == 0)
	                		comparison = group2.compareTo(group1);
	                	break;
	                }
	                // Offline rows (status 6) count as 1 and everything else as 0, so offline rows
	                // follow online ones; headers count as 0.
	                case STATUS_ASCENDING: {
	                	int status1 = getStatusFromObject(object1);
	                	int status2 = getStatusFromObject(object2);
	                	status1 = status1 == 6 ? 1 : 0;
	                	status2 = status2 == 6 ? 1 : 0;
	                	comparison = status1 - status2;
	                	break;
	                }
	                // The key is group plus nick, so a header "work" sorts before its row
	                // "workanna" because a prefix sorts first.
	                case NAME_ASCENDING: {
	                	comparison = getKeyFromObject(object1).compareTo(getKeyFromObject(object2));

	                    break;
	                }
	                }
	                if (comparison != 0) {
	                    return comparison;
	                }
	            }
	            return comparison;
	        }
	        return 0;
	    }

		/**
		 * Headers have no status and count as 0, the same as an online row.
		 */
		private int getStatusFromObject(Object object) {
			int status = 0;
			if (object instanceof ContactRow) {
				ContactRow cr = (ContactRow) object;
				status = cr.getStatus();
			}
			return status;
		}

		private String getGroupKey(Object object) {
			String group = null;
			if (object instanceof ContactRow) {
				ContactRow cr = (ContactRow) object;
				group = cr.getGroup().toLowerCase();
			} else {
				group = object.toString().toLowerCase();
			}
			return group;
		}

		private String getKeyFromObject(Object object) {
			String keyFromObject = null;
			if (object instanceof ContactRow) {
				ContactRow cr = (ContactRow) object;
				keyFromObject = (cr.getGroup().toLowerCase() + cr.getNick().toLowerCase());
			} else {
				keyFromObject = object.toString().toLowerCase();
			}
			return keyFromObject;
		}
	}

	/**
	 * Holds the contact list in parallel per-group lists and flattens it into datatable, the
	 * displayed sequence of header Strings and ContactRows. It also provides the section index for
	 * fast scrolling.
	 */
	private class ContactsBaseAdapter extends ArrayAdapter<ContactRow> implements FastScrollView.SectionIndexer {
	    private CustomSection[] sections;
        /**
         * Group names, in case-insensitive order with the offline group last; index i here matches
         * index i in data, online and contact_amount.
         */
        private ArrayList<String> groups = new ArrayList<String>();
		/**
		 * Rows of each group: online rows sorted by nick first, then offline rows sorted by nick.
		 */
		private ArrayList<ArrayList<ContactRow>> data = new ArrayList<ArrayList<ContactRow>>(0);
		/**
		 * Number of non-offline rows per group, shown as the first number in the header.
		 */
		private ArrayList<Integer> online = new ArrayList<Integer>();
		private ArrayList<Integer> contact_amount = new ArrayList<Integer>();
		/**
		 * Displayed rows in order; getView and getChild index into it directly by list position.
		 */
		private ArrayList<Object> datatable = new ArrayList<Object>();
		/**
		 * Section code to section. The first contact seen for a code wins; insertion order does
		 * not matter, since getSections is sorted separately.
		 */
		private LinkedHashMap<String, CustomSection> alphaIndexer = new LinkedHashMap<String, CustomSection>();

        public ContactsBaseAdapter(Context context, int textviewresource) {
			super(context, textviewresource);
		}

		/**
		 * Null for group headers and for positions beyond datatable.
		 */
		public ContactRow getChild(int i) {
			return (i < datatable.size() && datatable.get(i) instanceof ContactRow) ? (ContactRow)datatable.get(i) : null;
		}

	    /**
	     * Rebuilds the sections too, so getSections returns an empty array after clearing.
	     */
	    public void clear() {
	    	groups.clear();
	    	data.clear();
	    	online.clear();
	    	contact_amount.clear();
	    	datatable.clear();
	    	reinitSectionsForGroup();
	    	notifyDataSetChanged();
	    }
	    
	    /**
	     * Adds the group if needed, then inserts the row in order. Counters only change when the
	     * insert succeeds, so a duplicate key in the same status range leaves them as they are.
	     */
	    public void add(String group, ContactRow contact, boolean resort) {
			synchronized (groups) {
				int i = addGroup(group);
				if(addContactRowToList(group, contact, data.get(i), resort)) {
					if (contact.getStatus() != 6) {
						int k = online.get(i);
						k++;
						online.set(i, k);
					}
					contact_amount.set(i, data.get(i).size());
				}
			}
		}

	    /**
	     * Returns false when the group or the key is not found. Removing a group's last row also
	     * drops the group and its header from every list.
	     */
	    public boolean remove(String group, String key) {
			boolean result = false;
			synchronized (groups) {
				int i = groups.indexOf(group);
				
				if (i != -1) {
					ArrayList<ContactRow> items = data.get(i);
					
					for (ContactRow item : items) {
						if (item.getKey().equals(key)) {
							if (item.getStatus() != 6) {
								int k = online.get(i);
								k--;
								online.set(i, k);
							}
							items.remove(item);
							datatable.remove(item);
							contact_amount.set(i, data.get(i).size());
							result = true;
							break;
						}
					}
					if (result) {
						if (items.size() == 0) {
							data.remove(i);
							groups.remove(i);
							online.remove(i);
							contact_amount.remove(i);
							datatable.remove(group);
						}
						notifyDataSetChanged();
					}
				}
			}
			return result;
		}

	    /**
	     * Inserts a new group before the first group whose lowercased name is greater, or before
	     * the offline group. For example, "home" goes between "Family" and "Work". The offline
	     * group is always appended at the end. Returns the group's index.
	     */
	    public int addGroup(String group) {
			int i = groups.indexOf(group);
			
			if (i == -1) {
				String offline_group = getString(R.string.offline_contacts);
				if (!group.equals(offline_group)) {
					int j = 0;
					int SIZE = groups.size();
					String groupLowercase = group.toLowerCase();
					for (; j < SIZE; ++j) {
						String s = groups.get(j);
						if (s.equals(offline_group) || s.toLowerCase().compareTo(groupLowercase) > 0) {
							break;
						}
					}
					groups.add(j, group);
					data.add(j, new ArrayList<ContactRow>());
					online.add(j, 0);
					contact_amount.add(j, 0);
				} else {
					groups.add(group);
					data.add(new ArrayList<ContactRow>());
					online.add(0);
					contact_amount.add(0);
				}
				i = groups.indexOf(group);
				// The header String is appended at the end of datatable; its place is set by the
				// next resort.
				datatable.add(group);
			}
			return i;
		}

	    /**
	     * Inserts a row so the group keeps online rows before offline ones, each sorted by
	     * lowercased nick. Returns false for a duplicate key or on any exception, which is logged.
	     */
	    private final boolean addContactRowToList(String group, ContactRow contact, ArrayList<ContactRow> items, boolean resort) {
	    	try {
	    		
	    		String nickLowerCase = contact.getNick().toLowerCase(); 
	    		
	    		ContactRow tmp;
				int i = 0;
				int SIZE = items.size();
				int status = contact.getStatus();
				
				// Finds the index of the first offline row, i.e. the end of the online part.
				for (; i < SIZE; ++i) {
					tmp = items.get(i);
					if (tmp.getStatus() == 6) {
						break;
					}
				}
				// An online contact searches 0 up to the first offline row; an offline contact
				// searches from there to the end. Example: [alice, carol | bob(offline)] + online
				// "bea" searches 0..2 and stops at carol, giving index 1.
				if (status != 6) {
					SIZE = i;
					i = 0;
				}
				for (; i < SIZE; ++i) {
					tmp = items.get(i);
					// Duplicates are only detected inside the searched range.
					if (tmp.getKey().equals(contact.getKey())) {
						return false;
					} else if (tmp.getNick().toLowerCase().compareTo(nickLowerCase) > 0) {
						break;
					}
				}
				// datatable gets the row appended; it stays unsorted unless resort is true or a
				// later resort runs.
				items.add(i, contact);
				datatable.add(contact);
				if (resort) {
					resort();
				}
				return true;
			} catch (Exception e) {
				Logger.w("addContactItemToList(). contact: " + contact.getKey(), e);
			}
			return false;
		}
	    
	    /**
	     * Sorts datatable by group, status and nick; see ContactListTableComparator.
	     */
	    private void resort() {
			Collections.sort(datatable, getComparatorForContactList());
		}
	    
	    /**
	     * Rebuilds alphaIndexer and the sorted sections array from the current groups. The
	     * recorded positions are datatable indexes, so datatable should be sorted first.
	     */
	    private void reinitSectionsForGroup() {
		    
	    	alphaIndexer.clear();
		    for (int g = 0; g < groups.size(); g++) {
		    	String groupName = groups.get(g);
		    	ArrayList<ContactRow> contacts = data.get(g);
				for (int j = 0; j < contacts.size(); j++) {
					ContactRow contact = contacts.get(j);
					ContactListElement account = IMplusApp.getContactList().get(contact.getKey());
					if (account != null) {
						// With groups off, the section label comes from the contact's live status,
						// so sections read online and offline instead of the all-contacts group.
						if (!SettingsManager.isShowGroupsEnabled()) {
							if (account.getStatus() == 6)
								groupName = getString(R.string.offline_contacts);
							else
								groupName = getString(R.string.online);
						}
				    	// An empty nick falls back to the contact's id for the section's first
				    	// character.
				    	String id = StringUtils.isEmpty(contact.getNick()) ? account.getID() : contact.getNick();
						String key = groupName + id.charAt(0);
						 if (!alphaIndexer.containsKey(key))	            	 
							 alphaIndexer.put(key, new CustomSection(groupName, id, datatable.indexOf(contact)));
					}
				}
		    }
		    
		    Collection<CustomSection> sectionLetters = alphaIndexer.values();
	        ArrayList<CustomSection> sectionList = new ArrayList<CustomSection>(sectionLetters);
	        // Sections are sorted with getComparator, group and first character, independently of
	        // alphaIndexer's insertion order.
	        Collections.sort(sectionList, ContactsActivity.getComparator());
	        sections = new CustomSection[sectionList.size()];
	        sectionList.toArray(sections);
	      }

		/**
		 * Finds a row by group and key; if several match, the last one is returned.
		 */
		public ContactRow getChild(String group, String key) {
			ContactRow result = null;
			synchronized (groups) {
				int i = groups.indexOf(group);
				
				if (i != -1) {
					ArrayList<ContactRow> items = data.get(i);
					
					for (ContactRow item : items) {
						if (item.getKey().equals(key)) {
							result = item;
						}
					}
				}
			}
			return result;
		}

        /**
         * Fills a contact row. A recycled view is reused only when its tag is a ContactViewHolder,
         * and a group view forces a fresh inflate. Contacts gone from the contact list get a
         * hidden row.
         */
        private View getContactView(View convertView, ContactRow contact) {
        	ContactViewHolder holder;

    		// The layout follows compact mode at inflate time, with the full layout when compact
    		// mode is disabled and the "_na" layout otherwise.
    		if (convertView == null || convertView.getTag() instanceof ContactGroupViewHolder) {
    			holder = new ContactViewHolder();
    			if (SettingsManager.isCompactModeDisabled()) {
    				convertView = inflater.inflate(R.layout.ver4_contact_item, null);
    			} else {
    				convertView = inflater.inflate(R.layout.ver4_contact_item_na, null);
    			}

    			holder.avatar = (ImageView) convertView.findViewById(R.id.contact_avatar);
    			holder.trIcon = (ImageView) convertView.findViewById(R.id.contact_tr_icon);
    			holder.nickView = (TextView) convertView.findViewById(R.id.contact_nick);
    			holder.statusView = (TextView) convertView.findViewById(R.id.contact_status);
    			holder.unreadCounterView = (TextView) convertView.findViewById(R.id.contact_unread_count);

    			convertView.setTag(holder);
    		} else {
    			holder = (ContactViewHolder) convertView.getTag();
    			resetContactViewAttr(holder);
    		}
    		
    		
            ContactListElement cle = IMplusApp.getContactList().get(contact.getKey());
            if (cle != null) {
            	convertView.setVisibility(View.VISIBLE);

        		// A blocked contact shows the blocked-avatar image (or no avatar in compact mode),
        		// the blocked text and a lock icon instead of its psm.
        		if (cle.isBlocked()) {
        			if (SettingsManager.isCompactModeDisabled())
        				holder.avatar.setImageDrawable(AvatarManager.AVATAR_BLOCKED);
        			else 
        				holder.avatar.setVisibility(View.GONE);
        			holder.statusView.setText(getString(R.string.blocked_contact_msg));
        			holder.statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_icon, 0, 0, 0);
        		} else {
					if (SettingsManager.isCompactModeDisabled()) {
						holder.avatar.setImageDrawable(AvatarManager.getAvatarForContact(cle));
					} else {
						holder.avatar.setVisibility(View.GONE);
					}
					String psm = contact.getPsm();
					if (psm != null && !psm.equals("")) {
						// Newlines become spaces so a multi-line psm fits on the status line; an
						// empty or null psm shows the built-in status text.
						psm = psm.replace("\n", " ");
						holder.statusView.setText(psm);
						holder.statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getContactStatusImage(contact.getStatus()),0,0,0);
					} else {
						holder.statusView.setText(ResourceManager.getPsmByStatus(contact.getStatus()));
						holder.statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getContactStatusImage(contact.getStatus()),0,0,0);
					}
        		}
        		// The unread counter shows only when there are new messages, e.g. "3" for three
        		// unread.
        		int newMsgs = cle.getNewMessagesCount();
        		holder.unreadCounterView.setText(String.valueOf(newMsgs));
        		holder.unreadCounterView.setVisibility(newMsgs > 0 ? View.VISIBLE : View.GONE);
        		holder.nickView.setText(contact.getNick());
        		holder.trIcon.setImageResource(contact.getTransportIcon());
    			
            } else {
            	convertView.setVisibility(View.GONE);    
            }

    		return convertView;
    	}

    	/**
    	 * Undoes what a previous fill may have changed: the avatar may have been hidden and the
    	 * counter shown.
    	 */
    	private void resetContactViewAttr(ContactViewHolder holder) {
			holder.avatar.setVisibility(View.VISIBLE);
			holder.unreadCounterView.setVisibility(View.INVISIBLE);
		}

		/**
		 * Fills a group header. A recycled view is reused only when its tag is a
		 * ContactGroupViewHolder. An index outside groups is labelled "---" plus the index.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        	String groupName;
			if (groupPosition >= 0 && groupPosition < groups.size()) {
				groupName = groups.get(groupPosition);
			} else {
				groupName = "---" + groupPosition;
			}
			
        	ContactGroupViewHolder holder;
            
        	if (convertView == null || convertView.getTag() instanceof ContactViewHolder){
            	if (SettingsManager.isCompactModeDisabled()) {
            		convertView = inflater.inflate(R.layout.ver4_contact_group_item, null);
    			} else {
    				convertView = inflater.inflate(R.layout.ver4_contact_group_item_na, null);
    			}
            	holder = new ContactGroupViewHolder();
    			holder.groupName = (TextView) convertView.findViewById(R.id.contact_group_name);
    			holder.groupSize = (TextView) convertView.findViewById(R.id.contact_group_size);

    			convertView.setTag(holder);
    		} else {
    			holder = (ContactGroupViewHolder) convertView.getTag();
    		}
            
            holder.groupName.setText(groupName);
            
			// Shows "online / total", e.g. "3 / 5". When offline contacts are hidden or in their
			// own group, only the total is shown.
			String size = String.valueOf(online.get(groupPosition)) + " / " + String.valueOf(contact_amount.get(groupPosition));
			if (needShowTotal())
				size = contact_amount.get(groupPosition).toString();
			holder.groupSize.setText(size);

            convertView.setClickable(false);
            return convertView;
        }

		private boolean needShowTotal() {
			return (SettingsManager.isShowOfflineGroupEnable() || SettingsManager.isHideOfflineEnabled());
		}

        @Override
		public int getCount() {
			int total = 0;
			synchronized (contact_amount) {
				if (!contact_amount.isEmpty()) {
					for (int i : contact_amount) {
						total += 1 + i;
					}
					return total;
				}
			}
			return total;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= 0 && position < datatable.size()) {
				Object object = datatable.get(position);
				if (object instanceof String) {
					return getGroupView(groups.indexOf(object), true, convertView, parent);
				}
				return getContactView(convertView, (ContactRow)object);
			} else {
				if (convertView == null) {
                    convertView = inflater.inflate(R.layout.ver4_contact_item, null);
                }
				convertView.setVisibility(View.GONE);           
	    	}
			return convertView;
		}

		  /**
		   * Datatable position of the first row in a section; any failure, such as a bad index or
		   * missing sections, gives -1.
		   */
		  public int getPositionForSection(int section) {
			  int i = -1;
			  try {
				  i = alphaIndexer.get(sections[section].getCode()).getPosition();
			  } catch (Exception e) {
			}
			  return i;
		    }

		    @Override
			public int getSectionForPosition(int position) {
		    	int prevIndex = 0;
		    	for (int i = 0; i < sections.length; i++) {
		    		if (getPositionForSection(i) > position) {
		    			break;
		    		}
		    		prevIndex = i;
		    	}
		        return prevIndex;
			}

		@Override
		public CustomSection[] getSections() {
			return sections;
		}
	}

	/**
	 * Section order: group first, then first character.
	 */
	public static Comparator<? super ContactsActivity.CustomSection> getComparator() {
        return getComparator(SortParameter.GROUP_ASCENDING, SortParameter.NAME_ASCENDING);
    }

	public static Comparator<CustomSection> getComparator(SortParameter... sortParameters) {
        return new ContactListComparator(sortParameters);
    }

	/**
	 * Walks every list position and releases the cached avatar of each contact row still in the
	 * contact list; header positions give no row and are skipped.
	 */
	public void releaseAvatarsInCache() {
		for (int i = 0; i < adapter.getCount(); i++) {
			ContactRow row = adapter.getChild(i);
			ContactListElement cle = row != null ? IMplusApp.getContactList().get(row.getKey()) : null;
			if (cle != null) {
				AvatarManager.releaseAvatarForContact(cle);
			}
		}
	}
	
	/**
	 * Order used for datatable: group, then offline after online, then nick.
	 */
	public static Comparator<? super Object> getComparatorForContactList() {
        return getComparatorForContactList(SortParameter.GROUP_ASCENDING, SortParameter.STATUS_ASCENDING, SortParameter.NAME_ASCENDING);
    }

	public static Comparator<Object> getComparatorForContactList(SortParameter... sortParameters) {
        return new ContactListTableComparator(sortParameters);
    }

	/**
	 * With no transport connected or connecting, Back finishes the activity and exits the whole
	 * application instead of just closing this screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK) && (!IMplusApp.getTransport().hasConnectedOrInProgress())) {
			finish();
			IMplusApp.getInstance().exit();
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			FlurryManager.logAction("search-contacts", "search-key-pressed");
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Posted with a delay after list changes and removed before each new post, so a burst of
	 * changes leads to one section rebuild.
	 */
	private final Runnable taskUpdateSections = new Runnable() {
		@Override
		public void run() {
			adapter.reinitSectionsForGroup();
		}
	};
	
	/**
	 * Only dialogOpened has an effect: it redraws rows so unread counters and similar values are
	 * refreshed.
	 */
	private ChatsStateListener chatsStateListener = new ChatsStateListener() {
		
		@Override
		public void noUnreadMessages(String key) {
			// NOP
		}
		
		@Override
		public void noOpenedDialogs() {
			// NOP
		}
		@Override
		public void dialogOpened(final DialogContent dialog) {
			if (dialog != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();					
					}
				});
			}
		}
		
		@Override
		public void dialogClosed(String dialogID) {
			// NOP
		}
	};
	
	/**
	 * Non-null while the status picker built by onCreateDialog is open; set there and cleared by
	 * dialogListener on dismiss.
	 */
	private DialogTask dialogTask;


}
