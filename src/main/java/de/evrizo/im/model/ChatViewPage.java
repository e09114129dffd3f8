/*
 * Holds one chat page. It inflates the chat layout, binds a ChatMessageAdapter to its list, and on
 * reinitList refills that adapter from the dialog that DialogManager returns for the stored key.
 * replaceDialogKey swaps the key, so the next reinitList loads a different dialog. A context-menu
 * listener offers copy and quote entries for the pressed message, and invalidate reloads media
 * previews in visible rows whose tag matches a URL.
 */
package de.evrizo.im.model;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.media.MediaCache;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class ChatViewPage {
	private View mView;
	private LayoutInflater inflater;
	private ListView listView;
	private String mKey;
	private ChatMessageAdapter mMessageAdapter;


	public ChatViewPage(Activity rootActivity, String dialogKey) {
		inflater = ThemeUtils.getInflater(rootActivity);
		mKey = dialogKey;
		// The adapter starts empty; rows only arrive through reinitList.
		mMessageAdapter = new ChatMessageAdapter(rootActivity, 0, new ArrayList<Message>());
		mView = inflater.inflate(de.evrizo.implusfull.R.layout.ver6_chat_view, null);
    listView = (ListView) mView.findViewById(de.evrizo.implusfull.R.id.listView1);
    // findViewById returns null when the layout lacks this id, and in that case no adapter or menu
    // listener is attached.
    if (listView != null) {
        listView.setAdapter(mMessageAdapter);
        listView.setOnCreateContextMenuListener(menuListener);
    }
	}
	
	public String getDialogKey() {
		return mKey;
	}
	
	public void reinitList() {
    if (mMessageAdapter != null) {
    	DialogContent content = DialogManager.getDialogByKey(getDialogKey());
  	  // If no dialog matches the key, the method returns early and the adapter keeps its previous
  	  // rows.
  	  if (content == null)
  		  return;
  	  String key = content.getCleOwnerDialog();
  	  if (StringUtils.isNotEmpty(key)) {
  		  ContactListElement cle =  IMplusApp.getContactList().get(key);
  		  if (cle != null) {
  			  mMessageAdapter.updateCle(cle);
  		  }
  	  }
  	  mMessageAdapter.setDialogKey(getDialogKey());
  	  // The clear and the refill happen under the adapter's monitor, so any other block
  	  // synchronized on the adapter waits until the list is complete.
  	  synchronized (mMessageAdapter) {
  		  try {
  	  		mMessageAdapter.clear();
  		  }catch (Exception e) {
				// A failed clear is only logged and the refill still goes ahead, so the new
				// messages are added after the old rows.
				Logger.e("messageAdapter clear error");
			}
        Vector<Message> messages = content.getMessages();
        if (messages != null) {
          for (int i = 0; i < messages.size(); i++) {
            Message msg = messages.elementAt(i);
        		mMessageAdapter.add(msg);
          }
        }
  		}
  		DialogContent dlg = DialogManager.getDialogByKey(mKey);
  		if (dlg != null) {
  			// This overrides the earlier setDialogKey(getDialogKey()) with the key that the dialog
  			// itself reports.
  			mMessageAdapter.setDialogKey(dlg.getDialogKey());
  		}
  	  // The adapter is notified once, after all adds, so the list redraws with the full message
  	  // set.
  	  mMessageAdapter.notifyDataSetChanged();
    }
  }
	
	public View getView() {
		return mView;
	}
	
	private View.OnCreateContextMenuListener menuListener = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

	    Message message = null;

	    // The bounds check leaves message null for a position outside the adapter, and then no
	    // menu is built.
	    if (getAdapter() != null && info != null && info.position >= 0 && info.position < getAdapter().getCount()) message = getAdapter().getItem(info.position);
	    // Date-only rows get no menu entries.
	    if (message != null && menu != null && !message.isDateOnlyMessage())
	    {
	      // Item ids 0, 2, 3 and 4 tell the selection handler which choice was picked.
	      menu.add(0, 0, 0, R.string.copy_message);
	      menu.add(0, 2, 0, R.string.copy_all_chat);
	      menu.add(0, 3, 0, R.string.quote_message);

	      ContactListElement msgCle = IMplusApp.getContactList().get(message.getKey());

	      if (msgCle != null)
	      {
	        // A type-0 message shows the contact's avatar (or the blocked icon), the sender's name
	        // and a contact-info entry. Any other type shows the transport's avatar and name
	        // instead.
	        if (message.getType() == 0)
	        {
	        	menu.setHeaderIcon(msgCle.isBlocked() ? AvatarManager.AVATAR_BLOCKED : AvatarManager.getAvatarForContact(msgCle));
	          menu.setHeaderTitle(message.getName());
	          menu.add(0, 4, 0, R.string.contact_info_title);
	        }
	        else
	        {
	          TransportDescriptor tr_desc = IMplusApp.getTransport().getDescriptor(msgCle.getTransport(),msgCle.getLgn());
	          menu.setHeaderIcon(AvatarManager.getAvatarForTransport(tr_desc));
	          if (tr_desc != null) menu.setHeaderTitle(tr_desc.getTransportDescriptorName());
	        }
	      }
	    }
		}
	};


	/**
	 * @return the listView
	 */
	public ListView getListView() {
		return listView;
	}


	public ChatMessageAdapter getAdapter() {
		return mMessageAdapter;
	}

	/**
	 * @param key The mKey to set.
	 */
	public void replaceDialogKey(String key) {
		this.mKey = key;
	}
	
	
	public void invalidate(String url) {
		// Positions are adapter indexes and children are indexed from the first visible row. For
		// example, first 10 and last 14 give children 0 through 4.
		int start = listView.getFirstVisiblePosition();
		int j = listView.getLastVisiblePosition();
		for (int i = start; i <= j; i++) {
			View view = listView.getChildAt(i-start).findViewWithTag(url);
			if (view != null) {
				// Each view tagged with this url has its preview set again from MediaCache.
				MediaCache.getInstance().setPreview(view, url);
			}
		}
	}
}
