package de.evrizo.im.visual.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListAdapterData;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import org.apache.commons.lang.StringUtils;

/**
 * Grouped contact list of the contacts screen: group headers and, in expanded groups, their
 * contacts. The rows come from ContactListAdapterData, which notifies this adapter on changes.
 */
public class ContactsAdapter extends BaseAdapter {

    /**
     * Hold contact data (view).
     */
    public static class ContactViewHolder {
        public CircleImageView avatar;
        public CheckBox invite;
        public TextView nickView;
        public TextView statusView;
        public TextView unreadCounterView;
        public ImageView trIcon;
    }

    private static class ContactGroupViewHolder {
        TextView groupName;
        TextView groupSize;
    }

    private ContactListAdapterData adata;
    private final LayoutInflater inflater;

    private final Runnable taskUpdateSection = new Runnable() {
        public void run() {
            initAdapterInUI();
        }
    };

    public ContactsAdapter(Context context, ContactListAdapterData data) {
        adata = data;
        inflater = ThemeUtils.getInflater(context);
        adata.setAdapter(this);
    }

    public void initAdapter() {
        adata.initAdapter();
    }

    public void initAdapterInUI() {
        adata.initAdapterInUI();
    }

    /**
     * Rebuilds the rows after delay ms; a newer call replaces a pending one.
     */
    public void restartTaskUpdateSection(int delay) {
        IMplusApp.mHandler.removeCallbacks(taskUpdateSection);
        IMplusApp.mHandler.postDelayed(taskUpdateSection, delay);
    }

    /**
     * Detaches this adapter from its data.
     */
    public void removeAdata() {
        IMplusApp.mHandler.removeCallbacks(taskUpdateSection);
        adata.removeAdapter();
    }

    @Override
    public int getCount() {
        return adata.datatable_size();
    }

    @Override
    public Object getItem(int position) {
        return adata.datatable_get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns null for group headers and for positions out of range.
     */
    public ContactRow getChild(int i) {
        return (i >= 0 && i < adata.datatable_size() && adata.datatable_get(i) instanceof ContactRow) ? (ContactRow) adata.datatable_get(i) : null;
    }

    /**
     * -1 when the position holds no group header.
     */
    public int getGroupIndexByPosition(int position) {
        int result = -1;
        if (position >= 0 && position < adata.datatable_size() && adata.datatable_get(position) instanceof String) {
            result = adata.groups_indexOf((String) adata.datatable_get(position));
        }
        return result;
    }

    public int getContactAmount(int group) {
        return adata.getContactAmount(group);
    }

    public boolean groups_isOpened(int group) {
        return adata.groups_isOpened(group);
    }

    public void groups_setOpened(int group, boolean opened, boolean update) {
        adata.groups_setOpened(group, opened, update);
    }

    public void setAllGroupsOpened(boolean opened) {
        adata.groups_setAllOpened(opened);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object object = getItem(position);
        if (object instanceof String) {
            return getGroupView(adata.groups_indexOf((String) object), convertView);
        }
        return getContactView(convertView, (ContactRow) object);
    }

    private View getContactView(View convertView, ContactRow contact) {
        ContactViewHolder holder;
        // A recycled view is reused only when it already shows a contact.
        if (convertView == null || !(convertView.getTag() instanceof ContactViewHolder)) {
            holder = new ContactViewHolder();
            convertView = inflater.inflate(SettingsManager.isCompactModeDisabled() ? R.layout.ver4_contact_item : R.layout.ver4_contact_item_na, null);
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.contact_avatar);
            holder.trIcon = (ImageView) convertView.findViewById(R.id.contact_tr_icon);
            holder.nickView = (TextView) convertView.findViewById(R.id.contact_nick);
            holder.statusView = (TextView) convertView.findViewById(R.id.contact_status);
            holder.unreadCounterView = (TextView) convertView.findViewById(R.id.contact_unread_count);
            if (holder.avatar != null) {
                holder.avatar.setCornerRadius(SettingsManager.gerAvatarRadius());
            }
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        ContactListElement cle = IMplusApp.getContactList().get(contact.getKey());
        // The element can leave the contact list before the data catches up, so its row is hidden.
        if (cle == null) {
            convertView.setVisibility(View.GONE);
        } else {
            convertView.setVisibility(View.VISIBLE);
            if (holder.avatar != null) {
                if (SettingsManager.isCompactModeDisabled()) {
                    holder.avatar.setVisibility(View.VISIBLE);
                    AvatarManager.displayAvatarForContact(cle, holder.avatar, this);
                } else {
                    holder.avatar.setVisibility(View.GONE);
                }
            }
            if (cle.isBlocked()) {
                holder.statusView.setText(IMplusApp.getInstance().getString(de.evrizo.R.string.blocked_contact_msg));
                holder.statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_icon, 0, 0, 0);
            } else {
                String psm = contact.getPsm();
                if (StringUtils.isNotEmpty(psm)) {
                    holder.statusView.setText(psm.replace("\n", " "));
                } else {
                    holder.statusView.setText(ResourceManager.getPsmByStatus(contact.getStatus()));
                }
                holder.statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getContactStatusImage(contact.getStatus()), 0, 0, 0);
            }
            holder.nickView.setText(contact.getNick());
            holder.nickView.setCompoundDrawablesWithIntrinsicBounds(cle.getIsFavorite() ? ThemeUtils.getContactFavoriteStar(true) : 0, 0, 0, 0);
            holder.trIcon.setImageResource(contact.getTransportIcon());
            if (holder.unreadCounterView != null) {
                int newMsgs = cle.getNewMessagesCount();
                holder.unreadCounterView.setText(String.valueOf(newMsgs));
                holder.unreadCounterView.setVisibility(newMsgs > 0 ? View.VISIBLE : View.GONE);
            }
        }
        return convertView;
    }

    private View getGroupView(int group, View convertView) {
        ContactGroupViewHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof ContactGroupViewHolder)) {
            convertView = inflater.inflate(SettingsManager.isCompactModeDisabled() ? R.layout.ver4_contact_group_item : R.layout.ver4_contact_group_item_na, null);
            holder = new ContactGroupViewHolder();
            holder.groupName = (TextView) convertView.findViewById(R.id.contact_group_name);
            holder.groupSize = (TextView) convertView.findViewById(R.id.contact_group_size);
            convertView.setTag(holder);
        } else {
            holder = (ContactGroupViewHolder) convertView.getTag();
        }
        holder.groupName.setText(adata.groups_get(group));
        // online / total, only the total when offline contacts have their own group or are hidden
        if (SettingsManager.isShowOfflineGroupEnable() || SettingsManager.isHideOfflineEnabled()) {
            holder.groupSize.setText(String.valueOf(adata.getContactAmount(group)));
        } else {
            holder.groupSize.setText(adata.getOnlineAmount(group) + " / " + adata.getContactAmount(group));
        }
        return convertView;
    }
}
