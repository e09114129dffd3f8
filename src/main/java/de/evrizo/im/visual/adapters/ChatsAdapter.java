package de.evrizo.im.visual.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ChatsListAdapterData;
import de.evrizo.im.model.ChatsListAdapterData.IChatsBaseAdapterRow;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

/**
 * Grouped list of the open chats: delimiters (a day or an account) and, in expanded delimiters,
 * their dialogs. The rows come from ChatsListAdapterData, which notifies this adapter on changes.
 */
public class ChatsAdapter extends BaseAdapter {

    private static class ChatViewHolder {
        CircleImageView avatar;
        TextView nickView;
        TextView lastMessageView;
        TextView unreadCounterView;
        ImageView trIcon;
    }

    private static class DelimiterViewHolder {
        TextView name;
        TextView size;
    }

    private ChatsListAdapterData adata;
    private final LayoutInflater inflater;

    public ChatsAdapter(ChatsListAdapterData data, LayoutInflater inflater) {
        adata = data;
        this.inflater = inflater;
        adata.setAdapter(this);
        adata.initAdapter();
    }

    public void reinitAdapter() {
        adata.initAdapter();
    }

    /**
     * Detaches this adapter from its data.
     */
    public void removeAdata() {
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
     * Returns null for delimiters and for positions out of range.
     */
    public DialogContent getChild(int position) {
        DialogContent result = null;
        if (position >= 0 && position < adata.datatable_size()) {
            IChatsBaseAdapterRow row = adata.datatable_get(position);
            if (!row.isGroup()) {
                result = (DialogContent) row.getValueObject();
            }
        }
        return result;
    }

    /**
     * -1 when the position holds no delimiter.
     */
    public int getDelimiterIndexByPosition(int position) {
        int result = -1;
        if (position >= 0 && position < adata.datatable_size()) {
            IChatsBaseAdapterRow row = adata.datatable_get(position);
            if (row.isGroup()) {
                result = adata.groups_indexOf(row);
            }
        }
        return result;
    }

    public int getChatAmount(int delimiter) {
        return adata.getChatAmount(delimiter);
    }

    public boolean delimiter_isOpened(int delimiter) {
        return adata.days_isOpened(delimiter);
    }

    public void delimiter_setOpened(int delimiter, boolean opened) {
        adata.groups_setOpened(delimiter, opened);
    }

    public void setAllGroupsOpened(boolean opened) {
        adata.groups_setAllOpened(opened);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IChatsBaseAdapterRow row = adata.datatable_get(position);
        if (row.isGroup()) {
            return getDelimiterView(row, convertView);
        }
        return getChatView((DialogContent) row.getValueObject(), convertView);
    }

    private View getDelimiterView(IChatsBaseAdapterRow row, View convertView) {
        DelimiterViewHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof DelimiterViewHolder)) {
            convertView = inflater.inflate(SettingsManager.isCompactModeDisabled() ? R.layout.ver4_contact_group_item : R.layout.ver4_contact_group_item_na, null);
            holder = new DelimiterViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.contact_group_name);
            holder.size = (TextView) convertView.findViewById(R.id.contact_group_size);
            convertView.setTag(holder);
        } else {
            holder = (DelimiterViewHolder) convertView.getTag();
        }
        holder.name.setText(String.valueOf(row.getValueObject()));
        int index = adata.groups_indexOf(row);
        holder.size.setText(index >= 0 ? String.valueOf(adata.getChatAmount(index)) : "");
        return convertView;
    }

    private View getChatView(DialogContent dialog, View convertView) {
        ChatViewHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof ChatViewHolder)) {
            convertView = inflater.inflate(SettingsManager.isCompactModeDisabled() ? R.layout.ver4_chats_item : R.layout.ver4_chats_item_na, null);
            holder = new ChatViewHolder();
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.chats_item_avatar);
            holder.nickView = (TextView) convertView.findViewById(R.id.chats_item_nick);
            holder.lastMessageView = (TextView) convertView.findViewById(R.id.chats_item_status);
            holder.unreadCounterView = (TextView) convertView.findViewById(R.id.chats_item_unread_count);
            holder.trIcon = (ImageView) convertView.findViewById(R.id.chats_item_tr_icon);
            if (holder.avatar != null) {
                holder.avatar.setCornerRadius(SettingsManager.gerAvatarRadius());
            }
            convertView.setTag(holder);
        } else {
            holder = (ChatViewHolder) convertView.getTag();
        }

        ContactListElement cle = dialog.getCleOwnerDialog() == null ? null : IMplusApp.getContactList().get(dialog.getCleOwnerDialog());
        holder.nickView.setText(dialog.getTopic());
        Message last = dialog.getLastMessage();
        holder.lastMessageView.setText(last == null ? "" : last.getText());
        int unread = dialog.getNewMessageCount();
        holder.unreadCounterView.setText(String.valueOf(unread));
        holder.unreadCounterView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        if (dialog.isConference()) {
            holder.trIcon.setImageResource(ResourceManager.getConferenceIconByTransport(dialog.getTransport()));
            if (holder.avatar != null) {
                holder.avatar.setImageResource(AvatarManager.getConferenceAvatarByTransport(dialog.getTransport()));
            }
        } else if (cle != null) {
            holder.trIcon.setImageResource(ResourceManager.getTransportIconByStatus(cle.getTransport(), cle.getStatus()));
            if (holder.avatar != null) {
                AvatarManager.displayAvatarForContact(cle, holder.avatar, dialog, this);
            }
        }
        return convertView;
    }
}
