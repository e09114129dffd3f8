/*
 * Shows the participants of one conference dialog as a sorted list. It runs either as a
 * dialog-styled fragment over another activity (showDialog) or embedded in this activity, which
 * reads the dialog key from its intent extras. The fragment builds one ContactRow per group of
 * each dialog user found in the contact list. It rebuilds the list on resume and on join/leave
 * events for this dialog, and refreshes it on contact-list changes. Listeners are added in
 * onActivityCreated and removed in onDestroy. Row taps open a chat; info-icon clicks and the
 * context menu show contact info or kick a user.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactList;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.listeners.ChatsStateListener;
import de.evrizo.im.model.listeners.ContactListListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Activity shows list of participants of dialog with user specified by dialog ID.
 * 
 */
public class ConferenceUsersActivity extends BaseFragmentActivity {
	
	/**
	 * Set only in onCreate after the extras checks pass, so it stays null when the activity closes
	 * early, and finish() relies on that.
	 */
	private ConferenceUsersFragment fragment;
	/**
	 * When true, finish() closes without reopening the launch activity on the chat tab; getBoolean
	 * gives false when the extra is absent.
	 */
	private boolean startFromVCL;
	
	/**
	 * The dialog is looked up again by its key, and the fragment is shown under the tag that
	 * handleClick later searches for.
	 */
	public static void showDialog(FragmentActivity activity, DialogContent dialog){
      ConferenceUsersFragment fragment = new ConferenceUsersFragment();
      fragment.setConferenceDialog(DialogManager.getDialogByKey(dialog.getDialogKey()));
      fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
      fragment.show(activity.getSupportFragmentManager(), "participiants_dialog");
	}
	
	/**
	 * Works only after showDialog has shown the fragment on this same activity, because the
	 * fragment is found by that tag.
	 */
	public static void handleClick(FragmentActivity activity, View target){
	    ConferenceUsersFragment fragment = (ConferenceUsersFragment) activity.getSupportFragmentManager().findFragmentByTag("participiants_dialog");
	    fragment.clickHandler(target);
    }

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so that the inflated layout picks it up.
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.participiants_activity);

        //This activity doesn't work if there were no params passed, so close it
        if(this.getIntent() == null){
            this.finish();
            return;
        }
		
        Bundle extras = getIntent().getExtras();

        // Leaving here keeps fragment null, so the overridden finish() does not launch the chat
        // screen.
        if (extras == null) {
            this.finish();
            return;
        }
            
        //Dialog's Id
        String dialogKey = extras.getString("DIALOG_ID");
        startFromVCL = extras.getBoolean("startfromvcl");
        DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
        
        fragment = new ConferenceUsersFragment();
        fragment.setConferenceDialog(dialog);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.participiantsFragment, fragment);
        ft.commit();
	}

    /**
     * Forwards a click from a view whose tag holds an Integer row position, as getView sets on the
     * info icon, to the embedded fragment.
     */
    public void clickHandler(View target) {
        fragment.clickHandler(target);
    }
	
	@Override
	public void finish() {
		// Unless this screen came from VCL, closing it reopens the launch activity on the chat tab
		// of the same dialog; e.g. key "k" gives DIALOG_ID=k and open_tab=chat in a new task.
		if(fragment != null && fragment.getDialogContent() != null && !startFromVCL) {
			Intent in = new Intent(this, IMplusApp.getLaunchActivity());
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			in.putExtra("DIALOG_ID", fragment.getDialogContent().getDialogKey());
			in.putExtra("open_tab", "chat");
			startActivity(in);	
		}
		super.finish();
	}
	
	
	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
	 */
	static class ContactViewHolder {
		ImageView avatar;
		ImageView infoIcon;
		TextView nickView;
		TextView statusView;
	}
	
	/**
	 * Passes resource id 0 to the superclass because getView inflates its own row layout.
	 */
	public static class ParticipantsAdapter extends ArrayAdapter<ContactRow> {
		
		LayoutInflater inflater;

		public ParticipantsAdapter(Context context, ArrayList<ContactRow> list) {
			super(context, 0, list);
			
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	
	
		/**
		 * Builds a row with avatar, nick, status and info icon for a participant.
		 */
		public View getView(final int pos, View convertView, ViewGroup parent) {
			ContactRow contact = getItem(pos);
			ContactViewHolder holder;
			
			// A recycled view is reused only if its tag holds a holder; otherwise a new row is
			// inflated.
			if (convertView == null || convertView.getTag() == null) {
				holder = new ContactViewHolder();
				// A ViewHolder keeps references to children views to avoid unneccessary calls
				// to findViewById() on each row.

				convertView = inflater.inflate(R.layout.ver4_contact_item, null);
				holder.avatar = (ImageView) convertView.findViewById(R.id.contact_avatar);
				// Forces a square avatar of AvatarManager.AVATAR_W_H on both sides.
				holder.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
				holder.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
				
				holder.infoIcon = (ImageView) convertView.findViewById(R.id.contact_info_icon);
				holder.nickView = (TextView) convertView.findViewById(R.id.contact_nick);
				holder.statusView = (TextView) convertView.findViewById(R.id.contact_status);
				
				// The convertView tag is used to store the holder.
				convertView.setTag(holder);

			} else {
				holder = (ContactViewHolder) convertView.getTag();
			}

			// A row whose key is no longer in the contact list is hidden with GONE but keeps its
			// position in the adapter.
			ContactListElement cle = IMplusApp.getContactList().get(contact.getKey());
			if (cle != null) {
				convertView.setVisibility(View.VISIBLE);
				
				AvatarManager.displayAvatarForContact(cle, holder.avatar, this);
								
				// A blocked contact shows the blocked message and a lock icon in place of its PSM.
				if(cle.isBlocked()) {				
					holder.statusView.setText(IMplusApp.getInstance().getString(
							de.evrizo.R.string.blocked_contact_msg));
					holder.statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_icon, 0, 0, 0);
				}else {
					
					String psm = contact.getPsm();
					// An empty or null PSM falls back to text derived from the status; the status
					// icon is the same in both branches.
					if(psm !=null && !psm.equals("")) {
						holder.statusView.setText(psm);
						holder.statusView.setCompoundDrawablesWithIntrinsicBounds(
								ResourceManager.getContactStatusImage(contact.getStatus()), 0, 0, 0);
					}else {
						holder.statusView.setText(ResourceManager.getPsmByStatus(contact.getStatus()));
						holder.statusView.setCompoundDrawablesWithIntrinsicBounds(
								ResourceManager.getContactStatusImage(contact.getStatus()), 0, 0, 0);
					}										
				}

				
				holder.nickView.setText(contact.getNick());		
				
				// show star if the contact is in favourites list.
				if (cle.getIsFavorite()) {
					
						holder.nickView.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getContactFavoriteStar(true), 0, 0, 0);
						
				} else {
					holder.nickView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				holder.infoIcon.setVisibility(View.VISIBLE);
				// The row position is stored on the icon and read back as an Integer by
				// clickHandler.
				holder.infoIcon.setTag(pos);
			}else {
				convertView.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	public static class ConferenceUsersFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener
	{
		/**
		 * Item ids for the context menu, matched in onContextItemSelected.
		 */
		private static final int CONTEXT_MENU_INFO = 1;
		private static final int CONTEXT_MENU_KICK_ITEM = 2;

		/**
		 * Comes from setConferenceDialog or, after recreation, from the key saved in
		 * onSaveInstanceState.
		 */
		private DialogContent dialog;
		private ParticipantsAdapter clAdapter;
		private ListView list;
		
		public void setConferenceDialog(DialogContent dialogContent){
			this.dialog = dialogContent; 
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.participiants, container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {		
			super.onActivityCreated(savedInstanceState);
			// The saved key is used only when no dialog was set through the setter, as happens
			// when the system recreates the fragment.
			if(savedInstanceState != null){
				String dialogKey = savedInstanceState.getString("dialog");
				
				if(dialog == null && StringUtils.isNotEmpty(dialogKey)){
					dialog = DialogManager.getDialogByKey(dialogKey);
				}
			}
			
			clAdapter = new ParticipantsAdapter(getActivity(), new ArrayList<ContactRow>());
			
			// In dialog mode the list lives in the dialog window; when embedded it lives in the
			// host activity's layout.
			if(getShowsDialog()){
				list = (ListView) getDialog().findViewById(R.id.participiants_list);
			}else{
				list = (ListView) getActivity().findViewById(R.id.participiants_list);
			}
			
			list.setOnItemClickListener(this);
			list.setAdapter(clAdapter);
			
			fillList();
			clAdapter.sort(ContactRow.getComparator());
			// Patch to remove the top dividers on ListViews
			UIUtils.tuneListViewDividers(list);
			
			addListeners();
			
			// The long-press context menu is registered only for the non-tablet UI.
			if (!IMplusApp.isTabletUI()) {
				registerForContextMenu(list);
			}
			
			if(dialog != null){
				if(getShowsDialog()){
				  TextView title = (TextView) getDialog().findViewById(R.id.participants_header_title);
				  if (title != null) title.setText(dialog.getTopic());
				}else{
					getActivity().setTitle(dialog.getTopic());
				}
			}
		}		
		
		@Override
		public void onResume() {
			// reinit clears the adapter before filling it again, so the rows added in
			// onActivityCreated are not duplicated.
			super.onResume();
			
			// repaint all main components
			reinit();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Only the key is saved, and onActivityCreated resolves it again through
			// DialogManager.
			if (dialog != null) {
				outState.putString("dialog", dialog.getDialogKey());
			}
			super.onSaveInstanceState(outState);
		}
		
		private DialogContent getDialogContent(){
			return this.dialog;
		}
		
		/**
		 * Contact list listener
		 */
		private ContactListListener contactListener = new ContactListListener() {

			@Override
			public void elementReplaced(ContactListElement cle) {
				// Runs on the app handler. It removes every row for the element's key (one per
				// group), then re-adds rows built from the updated element, but only if the key
				// was already listed, so non-participants are never added. Example: a contact in
				// groups A and B loses both rows and gains two new ones.
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						boolean contains = false;
						int cnt = ConferenceUsersFragment.this.clAdapter.getCount();
						for (int i = 0; i < cnt; i++) {
							ContactRow item = ConferenceUsersFragment.this.clAdapter.getItem(i);
							if(item.getKey().equals(cle.getKey())) {
								ConferenceUsersFragment.this.clAdapter.remove(item);
								contains = true;
								// Stepping the index and count back keeps the loop on the item
								// that shifted into the removed slot.
								i--; cnt--;
							}
						}
						if(contains) {
							if(cle.hasMultigroup()) {
								Vector<String> groups = cle.getGroupIDs();
								for(String grpId : groups){
									ContactRow row = new ContactRow(
											cle.getName(), 
											cle.getPsm(), 
											grpId,
											cle.getKey(),
											cle.getStatus(),
											ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()),
											cle.getIsFavorite());
									
									ConferenceUsersFragment.this.clAdapter.add(row);
								}
							}else {
								ContactRow row = new ContactRow(
										cle.getName(),
										cle.getPsm(), 
										cle.getGroupID(),
										cle.getKey(), 
										cle.getStatus(), 
										ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()),
										cle.getIsFavorite());
								
								ConferenceUsersFragment.this.clAdapter.add(row);
							}
							
							ConferenceUsersFragment.this.clAdapter.notifyDataSetChanged();
							ConferenceUsersFragment.this.clAdapter.sort(ContactRow.getComparator());
						}
					}
				});

			}

			@Override
			public void contactListUpdated() {
				// Only refreshes and re-sorts the existing rows; it does not rebuild them.
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						ConferenceUsersFragment.this.clAdapter.notifyDataSetChanged();
						ConferenceUsersFragment.this.clAdapter.sort(ContactRow.getComparator());
					}
				});
			}

		};
		
		/**
		 * Only join and leave events whose key matches this dialog rebuild the list;
		 * StringUtils.equals also accepts a null key.
		 */
		private NetListener netListener = new NetListener(){
			public void elementJoined(ContactListElement cle, String dialogKey, boolean initiatedByMe, long timestamp) {
				if(dialog != null && StringUtils.equals(dialogKey, dialog.getDialogKey())){
					reinit();
				}
			}
			
			public void elementLeft(ContactListElement cle, String dialogKey, boolean initiatedBySystem, long timestamp) {
				if(dialog != null && StringUtils.equals(dialogKey, dialog.getDialogKey())){
					reinit();
				}
			}
		};
		
		/**
		 * Only the no-unread-messages event repaints the list; the other callbacks do nothing.
		 */
		private ChatsStateListener msListener = new ChatsStateListener() {
			
			@Override
			public void noUnreadMessages() {
				IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						ConferenceUsersFragment.this.clAdapter.notifyDataSetChanged();
					}
				});
			}
			
			@Override
			public void dialogOpened(DialogContent dialogContent) {}
			
			@Override
			public void dialogClosed(String dialogID) {}
			
			@Override
			public void noOpenedDialogs() {}
		};
		
		/**
		 * Each listener added here is removed in removeListeners, which onDestroy calls.
		 */
		private void addListeners(){
        	IMplusApp.getContactList().addContactListListener(contactListener);
		  	IMplusApp.getTransport().addNetListener(netListener);
		  	MessageManager.getInstance().addMsListener(msListener);
		}
		
		private void removeListeners(){
        	IMplusApp.getContactList().removeContactListListener(contactListener);
		  	IMplusApp.getTransport().removeNetListener(netListener);
		  	MessageManager.getInstance().removeMsListener(msListener);
		}
		
		@Override
	    public void onDestroy() {
	    	super.onDestroy();
	    	removeListeners();
	    }
		
		/**
		 * Builds rows from the user keys of the dialog as currently held by DialogManager,
		 * skipping keys that are not in the contact list. Any exception is logged and leaves the
		 * rows added so far in place.
		 */
		private void fillList(){
			if(dialog != null){
			  try{
			    Vector<String> usersKey = DialogManager.getDialogByKey(dialog.getDialogKey()).getUsers();
			    ContactList contacts = IMplusApp.getContactList();
			    
			    //skip users which are not in contact list
				synchronized (usersKey) {
				  for (String userKey : usersKey) {
					if (contacts.containsKey(userKey)) {
                      ContactListElement user = contacts.get(userKey);
                      // A contact in several groups gets one row per group ID.
                      if (user.hasMultigroup()) {
                        Vector<String> groups = user.getGroupIDs();
                        for (String grpId : groups) {
                          ContactRow row = new ContactRow(user.getName(), user
                              .getPsm(), grpId, user.getKey(), user.getStatus(),
                              ResourceManager.getImageResIdByStatus(user.getTransport(), user.getStatus()),
                              user.getIsFavorite());
                          clAdapter.add(row);
                        }
                      } else {
                        ContactRow row = new ContactRow(user.getName(), user
                            .getPsm(), user.getGroupID(), user.getKey(), user
                            .getStatus(), ResourceManager.getImageResIdByStatus(
                            user.getTransport(), user.getStatus()),
                            user.getIsFavorite());
                        clAdapter.add(row);
                      }
					}
				}
			  }
			 }catch(Exception e) {
				 Logger.d("Fill conference users list error" ,e);
			 }
			}
		}
		
		/** reinit all components that need to be repainted */
		private void reinit() {
			// Clears, refills, refreshes and sorts the adapter on the app handler, then shows the
			// empty view in place of the list when no participant rows remain.
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					clAdapter.clear();
					fillList();
					clAdapter.notifyDataSetChanged();
					clAdapter.sort(ContactRow.getComparator());
			    	list.setVisibility(clAdapter.isEmpty() ? View.GONE : View.VISIBLE);
			    	BaseFragmentActivity.findViewById(ConferenceUsersFragment.this, R.id.empty_view).setVisibility(clAdapter.isEmpty() ? View.VISIBLE : View.GONE);
			    }
			});
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			FlurryManager.logAction("open-chat", "ConferenceUsersActivity");

			ContactRow item = clAdapter.getItem(position);
			// Opens a chat with the contact behind the tapped row.
			ContactListElement cle = IMplusApp.getContactList().getElement(item.getKey());
			ContactsFragment.openDialogWithUser(cle);
		}
		

		public void clickHandler(View target) {
			// The tag is the row position that getView set on the info icon.
			int position = ((Integer)target.getTag()).intValue();

			FlurryManager.logAction("contact-info", "ConferenceUsersActivity");
			ContactListElement cle = IMplusApp.getContactList().getElement(clAdapter.getItem(position).getKey());
			IMplusActivity.showContactInfo(getActivity(), cle);
		}

		/** Creation of context menu for list of contacts */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{

			menu.add(0, CONTEXT_MENU_INFO, 0, de.evrizo.R.string.user_info).setIcon(R.drawable.user_info_btn);
			// The kick item is offered only when the dialog's transport supports XMPP conferences,
			// so dialog must be set here.
			if (TransportDescriptor.isServiceSupportXMPPConference(dialog.getTransport())) {	
		    	menu.add(0, CONTEXT_MENU_KICK_ITEM, 0, de.evrizo.R.string.kick_user).setIcon(R.drawable.clear_btn);		    	
		    }
		}

	    @Override
	    public boolean onContextItemSelected(MenuItem item)
	    {
	    	boolean result = false;
	    	
	    	// menuInfo.position indexes the adapter directly; hidden GONE rows still count as
	    	// positions.
	    	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        if (menuInfo != null) {
	        	switch (item.getItemId())
				{
					case CONTEXT_MENU_INFO:
					{
						FlurryManager.logAction("contact-info", "ConferenceUsersActivity");	
						ContactListElement cle = IMplusApp.getContactList().getElement(clAdapter.getItem(menuInfo.position).getKey());
						IMplusActivity.showContactInfo(getActivity(), cle);
						
						result = true;
						break;
					}
					case CONTEXT_MENU_KICK_ITEM:
					{
						FlurryManager.logAction("contact-info", "ConferenceUsersActivity");	
						ContactListElement cle = IMplusApp.getContactList().getElement(clAdapter.getItem(menuInfo.position).getKey());
						// Sends the kick request for the contact's transport, login and ID in this
						// dialog, then closes the host activity.
						IMplusApp.getTransport().kickXMPPConferenceRoom(cle.getTransport(), cle.getLgn(), cle.getID(), dialog.getDialogID());
						
						getActivity().finish();
						
						result = true;	
						break;
					}
				}
	        }
	        
	    	return result;	   
	    }
	}
}
