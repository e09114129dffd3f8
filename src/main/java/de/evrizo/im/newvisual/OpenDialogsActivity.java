/*
 * Lists the open chats of one contact list element for the user to pick from, leaving out one chat
 * id if the intent names it. onCreate reads the element key from the intent extras, and onResume
 * rebuilds the list through reinit. When the element has no one-to-one chat, an extra entry lets
 * the user create one. A tap opens or creates the chat through DialogManager, returns its id as a
 * DIALOG_ID result, and closes the activity.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.SimpleIconifiedText;
import de.evrizo.im.newvisual.model.SimpleIconifiedTextView;
import de.evrizo.im.util.managers.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.Enumeration;

public class OpenDialogsActivity extends IMplusListActivity implements OnItemClickListener {
	/**
	 * Key of the synthetic "create dialog" entry, so onItemClick can tell it apart from real
	 * dialog ids.
	 */
	private static final String CREATE_DIALOG_KEY	= "CREATE_DIALOG";
	/**
	 * Intent extra that names a dialog id to leave out of the list.
	 */
	public static final String EXCEPT_DIALOG_ID		= "EXCEPT_DIALOG_ID";
	private ContactListElement cle;
	private OpenedChatsAdapter dAdapter;
	private String exceptDialogID;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = null;
        if (getIntent() != null) {
        	extras = getIntent().getExtras();
        } 
        if (extras == null) {
        	// Without extras there is no element key, so the activity closes before the layout and
        	// adapter are set up.
        	finish();
        } else {
        	String cleKey = extras.getString("cleKey");
        	if (extras.containsKey(EXCEPT_DIALOG_ID)) {
        		exceptDialogID = extras.getString(EXCEPT_DIALOG_ID);
        	}
        	setContentView(R.layout.opendialogs);
            cle = IMplusApp.getContactList().getElement(cleKey);
            dAdapter = new OpenedChatsAdapter(this);
            getListView().setAdapter(dAdapter);
        }
	}
	
	/**
	 * Rebuilds the adapter from scratch on each resume, so the list reflects dialogs opened or
	 * closed elsewhere.
	 */
	private void reinit() {		
		dAdapter.clear();
		Enumeration<DialogContent> en = cle.getDialogs().elements();
		DialogContent dc = null;
		boolean hasDirectDialog = false;
		while (en.hasMoreElements()) {
			dc = en.nextElement();
			String contactTemp = dc.getCleOwnerDialog();
			// Dialogs whose owner is missing from the contact list are skipped, and so is the
			// excluded dialog id.
			if (contactTemp != null && (IMplusApp.getContactList().containsKey(contactTemp))) {
				if (exceptDialogID != null && exceptDialogID.equals(dc.getDialogID())){
					continue;
				}
				boolean isConference = dc.isConference();
				Drawable optionalIcon;
				// Connection state depends only on cle, so it is the same for every dialog in the
				// loop.
				boolean isCurrentDialogConnected = IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn());
				if (isConference) {
					optionalIcon = ResourceManager.getImageById(AvatarManager.getConferenceAvatarByTransport(cle.getTransport()));
				} else {
					// Conferences get the transport's conference avatar, and direct chats get the
					// owning contact's avatar.
					optionalIcon = AvatarManager.getAvatarForContact(IMplusApp.getContactList().get(contactTemp));
				}
				// 1 = online, 6 = offline
				byte contactStatus = isConference ? (isCurrentDialogConnected ? (byte) 1 : (byte) 6) : (isCurrentDialogConnected ? cle.getStatus() : (byte) 6);
				Drawable mainIcon = ResourceManager.getImageByStatus(cle.getTransport(), contactStatus);
				SimpleIconifiedText sit = new SimpleIconifiedText(dc.getTopic(), dc.getDialogID(), mainIcon, optionalIcon);
				dAdapter.add(sit);
				// Only a non-conference dialog counts as a direct dialog. One such dialog is
				// enough to suppress the create entry.
				if (!isConference && !hasDirectDialog) {
					hasDirectDialog = true;
				}
			}
		}
		if (!hasDirectDialog) {
			// The create entry has no status icon and uses the element's own avatar as its
			// optional icon.
			dAdapter.add(new SimpleIconifiedText(getString(R.string.create_dialog) + " " + cle.getName(), CREATE_DIALOG_KEY, null, AvatarManager.getAvatarForContact(cle)));
		}
		dAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		getListView().setOnItemClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		reinit();
	}
	
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		 FlurryManager.logAction("open-chat", this);
		 String dialogID = null;
		 // For the create entry, DialogManager returns the id of the new dialog; otherwise the
		 // entry's key is itself the dialog id.
		 if (dAdapter.get(position).getKey().equals(CREATE_DIALOG_KEY)) {
			 dialogID = DialogManager.showDialogFor(this, cle, "", -1, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 } else {
			 dialogID = dAdapter.get(position).getKey();
			 DialogManager.showDialogFor(this, (ContactListElement) null, dialogID, -1, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 }
		 // The chosen dialog id goes back to the caller as the activity result.
		 Intent in = new Intent();
		 in.putExtra("DIALOG_ID", dialogID);
		 setResult(Activity.RESULT_OK, in);
		 finish();
	}
	
	private class OpenedChatsAdapter extends BaseAdapter {
		protected ArrayList<SimpleIconifiedText> items = new ArrayList<SimpleIconifiedText>();
		protected Context context;

		public OpenedChatsAdapter(Context c) {
			context = c;
		}

		public void add(SimpleIconifiedText it) {
			items.add(it);
		}

		public SimpleIconifiedText get(int position) {
			// Negative positions return null instead of going to the list, while positions past
			// the end still go to it.
			if (position < 0) {
				return null;
			}
			return items.get(position);
		}
		
		public void clear() {
			items.clear();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just list positions and do not stay stable across reinit.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SimpleIconifiedTextView btv;
			if (convertView == null) {
				btv = new SimpleIconifiedTextView(context, items.get(position));
			} else {
				// A recycled view gets the new item's icons and text: the main status icon on the
				// right and the optional avatar on the left.
				btv = (SimpleIconifiedTextView)convertView;
				btv.setRightIcon(items.get(position).getIcon());
				btv.setLeftIcon(items.get(position).getOptionalIcon());
				btv.setText(items.get(position).getText());
			}
			
			// The text style is set on both new and recycled views, so every row uses size 15 and
			// normal weight.
			btv.setTextStyle(15, Typeface.NORMAL);
			return btv;
		}
	}
}
