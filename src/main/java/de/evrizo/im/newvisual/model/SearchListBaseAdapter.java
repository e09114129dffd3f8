/*
 * Feeds contact search results into a list view: callers fill it through clear and add, and
 * getView turns each ContactRow into a contact item. Each row's key is looked up in the app-wide
 * contact list when the row is drawn, and that entry decides visibility, blocked state and the
 * favorite star. Nick, status message and transport icon come from the row itself, and views are
 * recycled through a ContactViewHolder kept as the view tag.
 */
package de.evrizo.im.newvisual.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import java.util.ArrayList;

public class SearchListBaseAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	ArrayList<ContactRow> data = new ArrayList<ContactRow>();

	public SearchListBaseAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public synchronized void clear() {
		data.clear();
	}

	/**
	 * Appends without notifying observers, so the caller must call notifyDataSetChanged after a
	 * batch of adds for the list to redraw.
	 */
	public void add(ContactRow cnRow) {
		data.add(cnRow);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ContactRow getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactRow cr = data.get(position);
		ContactViewHolder holder;

		// A recycled view without a holder tag is handled like no view at all. The layout follows
		// the compact-mode setting at inflation time, so a reused view keeps the layout it was
		// created with.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ContactViewHolder();
			if (SettingsManager.isCompactModeDisabled()) {
				convertView = inflater.inflate(
						R.layout.ver4_contact_item, null);
			} else {
				convertView = inflater.inflate(
						R.layout.ver4_contact_item_na, null);
			}
			holder.avatar = (ImageView) convertView.findViewById(R.id.contact_avatar);
			// Forces the avatar to a square of AvatarManager.AVATAR_W_H on both sides, whatever
			// the layout declares.
			holder.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
			holder.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
			holder.trIcon = (ImageView) convertView.findViewById(R.id.contact_tr_icon);
			holder.nickView = (TextView) convertView.findViewById(R.id.contact_nick);
			holder.statusView = (TextView) convertView.findViewById(R.id.contact_status);
			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolder) convertView.getTag();
			// Restores avatar visibility so a reused view starts with its avatar shown.
			resetContactViewAttr(holder);
		}

		// A row whose key is no longer in the contact list is still counted by getCount but is
		// drawn with GONE visibility.
		ContactListElement cle = IMplusApp.getContactList().get(cr.getKey());

		if (cle != null) {
			convertView.setVisibility(View.VISIBLE);
			AvatarManager.displayAvatarForContact(cle, holder.avatar, this);

			boolean isBlocked = cle.isBlocked();
			if (isBlocked) {
				holder.statusView.setText(IMplusApp.getInstance()
						.getResources().getString(de.evrizo.R.string.blocked_contact_msg));
				holder.statusView.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.lock_icon, 0, 0, 0);
			} else {
				String psm = cr.getPsm();
				// Newlines are flattened to spaces; a null or empty message falls back to a text
				// derived from the status.
				if (psm != null && !psm.equals("")) {
					psm = psm.replace("\n", " ");
					holder.statusView.setText(psm);
					holder.statusView.setCompoundDrawablesWithIntrinsicBounds(
							ResourceManager.getContactStatusImage(cr
									.getStatus()), 0, 0, 0);
				} else {
					holder.statusView.setText(ResourceManager
							.getPsmByStatus(cr.getStatus()));
					holder.statusView.setCompoundDrawablesWithIntrinsicBounds(
							ResourceManager.getContactStatusImage(cr
									.getStatus()), 0, 0, 0);
				}
			}

			holder.nickView.setText(cr.getNick());
			if (cle.getIsFavorite()) {
				holder.nickView.setCompoundDrawablesWithIntrinsicBounds(
						ThemeUtils.getContactFavoriteStar(true), 0, 0, 0);
			} else {
				// Clearing matters because a recycled view may still carry the star of a favorite
				// contact.
				holder.nickView.setCompoundDrawablesWithIntrinsicBounds(0, 0,0,0);
			}
			holder.trIcon.setImageResource(cr.getTransportIcon());
		} else {
			convertView.setVisibility(View.GONE);
		}
		return convertView;
	}

	private void resetContactViewAttr(ContactViewHolder holder) {
		holder.avatar.setVisibility(View.VISIBLE);
	}
}
