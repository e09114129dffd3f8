/*
 * Keeps a chat's messages in an ArrayAdapter list and renders them as list rows. When a message
 * from a new calendar day arrives, a date-only separator entry is added ahead of it. add and
 * insert decide for each message whether it starts its own row (isNeedShowTime) and keep a single
 * lastVisibleMsg flag on the newest shown message. A follower glued to the message before it gets
 * an empty placeholder row, and getMessege appends its text to the row that starts the run.
 * Colours are read once in the constructor; styles, smileys and gluing come from updateStyles, and
 * setDialogKey and setSearchPhraze set state that rendering reads.
 */
package de.evrizo.im.newvisual.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.media.MediaCache;
import de.evrizo.im.media.MediaData;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.OutputMessagesBuffer;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.util.ChatMessageLeadingMarginSpan2;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.implusfull.R;
import de.evrizo.inappbilling.items.ProductsCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Lint's locale check is suppressed for the locale-less toLowerCase calls used to match the search
 * highlight.
 */
@SuppressLint("DefaultLocale")
public class ChatMessageAdapter extends ArrayAdapter<Message> {
    
    /**
     * Themed inflater from ThemeUtils, used for every row this adapter builds.
     */
    private LayoutInflater inflater;

    /**
     * Colour fields hold ARGB values resolved once in the constructor from theme resource ids, so
     * a theme change needs a new adapter.
     */
    private int incoming_nick_color = 0;
    private int outcoming_nick_color = 0;
    private int system_message_color = 0;
    private int message_color = 0;
    private int date_color = 0;
    private int phone_date_color = 0;
    /**
     * Text-appearance resource ids passed to setTextAppearance; they stay 0 until updateStyles
     * runs.
     */
    private int nick_style = 0;
    private int message_style = 0;
    private int time_style = 0;
	
    /**
     * Paddings are dp values turned into pixels with the app density when the class is
     * initialized; at density 2.0 they come to 10, 24 and 106 px.
     */
    private final static int PADDING_LEFT = (int) (5f * IMplusApp.RESDENSITY);
    private final static int LAST_MSG_PADDING_BOTTOM = (int) (12f * IMplusApp.RESDENSITY);
    private final static int GLUING_PADDING_LEFT = (int) (53f * IMplusApp.RESDENSITY);

    /**
     * layoutPaddingBottom comes from settings in updateStyles. avatarWidth is measured when a
     * message row is first inflated (avatar width plus its right margin) and is 0 before that.
     */
    private int layoutPaddingBottom, avatarWidth;
    /**
     * Stays false unless the platform has LeadingMarginSpan2, because updateStyles only reads the
     * setting when the static probe succeeded.
     */
    private boolean isGluingEnabled;
    private ChatMessageAdapterListener callback;
    private boolean showSmiles;
    /**
     * Contact of the open dialog; only its transport is read, by isItBeepChat.
     */
    private ContactListElement cle;
    /**
     * Dialog key that selects the smiley transport and scopes media previews; smileys are skipped
     * while it is empty.
     */
    private String mDialogKey;
    /**
     * Search phrase, already lower-cased by setSearchPhraze, that is highlighted in rendered
     * message text.
     */
    private String mSearchStringToHighlight;

    private static boolean isLeadingMarginAvailable;

    static {
        // Class.forName throws when the platform lacks the nested LeadingMarginSpan2 type, and the
        // catch then leaves gluing permanently disabled.
        try {
            Class.forName("android.text.style.LeadingMarginSpan$LeadingMarginSpan2");
            isLeadingMarginAvailable = true;
        } catch (Exception e) {
            isLeadingMarginAvailable = false;
        }
    }

    public ChatMessageAdapter(Context context, int textViewResourceId, List<Message> objects) {
        super(context, textViewResourceId, objects);
        inflater = ThemeUtils.getInflater(context);

        Resources res = IMplusApp.getInstance().getResources();
        incoming_nick_color = res.getColor(ThemeUtils.getIncomingNickColor());
        outcoming_nick_color = res.getColor(ThemeUtils.getOutgoingNickColor());
        system_message_color = res.getColor(ThemeUtils.getSystemMessageColor());
        message_color = res.getColor(ThemeUtils.getMessageColor());
        phone_date_color = res.getColor(ThemeUtils.getPhoneDateColor());
        date_color = res.getColor(ThemeUtils.getChatDateColor());

        // Fills the style fields and paddings; without this call every setTextAppearance would get
        // resource id 0.
        updateStyles();
    }

    public void updateCle(ContactListElement newCle){
        cle = newCle;
    }

    /**
     * True only when a dialog contact is set and its transport is 'B'; getMessageView then shows
     * the raw status icon instead of reducing it to 2, 4, 10 or hidden.
     */
    private boolean isItBeepChat(){
        return cle != null && cle.getTransport() == 'B';
    }

    @Override
    public void insert(Message object, int index) {
        // Reads the entry currently at index, which the new message will displace, to decide
        // whether a date separator is needed.
        Message first = getItem(index);
        // type 2: system message
        if (first.getYMDDate().equals(object.getYMDDate()) || object.getType() == 2) {
            // If that slot holds a separator, the index moves one step so the message lands after
            // the separator rather than before it.
            if (first.isDateOnlyMessage()) {
                index++;
            }
            super.insert(object, index);
            if(this.getCount() > 1){
                // The new message's flag is computed against its new predecessor, and the
                // displaced message is recomputed too, because its predecessor has just changed.
                object.setNeedShowTime(getShowTime(index, object));
                if(index + 1 < this.getCount()){
                    Message next = getItem(index + 1);
                    next.setNeedShowTime(getShowTime(index + 1, next));
                }
            }else{
                object.setNeedShowTime(true);
            }
        } else {
            // A different day: the separator takes slot index and the message goes to index + 1,
            // so it always starts its own row.
            object.setNeedShowTime(true);
            insertDateSeparator(object.getDate(), index);
            super.insert(object, index + 1);
        }


        if(object.isNeedShowTime()){
            // Searches from the end for the message that currently carries lastVisibleMsg. The
            // flag only moves to the new message when it sits after that one. For example,
            // inserting into [sep, A*] at 0 on the same day gives [sep, B, A*]: B lands at 1,
            // which is not greater than 2, so A keeps the flag.
            int prevLastVisibleIndex = -1;
            Message m;
            for(int i = this.getCount() - 1;i >= 0; i--){
                m = getItem(i);
                if(m.isLastVisibleMsg()){
                    prevLastVisibleIndex = i;
                    break;
                }
            }

            if(index > prevLastVisibleIndex){
                if(prevLastVisibleIndex > -1){
                    getItem(prevLastVisibleIndex).setLastVisibleMsg(false);
                }
                object.setLastVisibleMsg(true);
            }
        }
    }

    public void insertDateSeparator(long m_date, int index) {
        // Builds an entry from the timestamp alone for the date row and adds it through
        // super.insert, bypassing this class's insert logic. needShowTime is set so getMessege's
        // forward scan stops at the day boundary.
        Message msg = new Message(m_date);
        msg.setNeedShowTime(true);
        super.insert(msg, index);
    }

    public void addDateSeparator(long m_date) {
        // Uses super.add, because this class's add would treat the separator as a message and
        // recurse.
        Message msg = new Message(m_date);
        msg.setNeedShowTime(true);
        super.add(msg);
    }

    /**
     * Adds only when no entry among the last 40 has the same message id and type; otherwise the
     * message is logged and dropped.
     */
    public void addMessageSafe(Message object) {
        boolean duplicate = isThisMessageDuplicate(object);
        if (!duplicate) {
            add(object);
        } else {
            Logger.d("Duplicate message is skiped");
        }
    }

    /**
     * Same duplicate check and path as addMessageSafe; the type-specific handling happens inside
     * add.
     */
    public void addSystemMsgSafe(Message object) {
        boolean duplicate = isThisMessageDuplicate(object);
        if (!duplicate) {
            add(object);
        } else {
            Logger.d("Duplicate message is skiped");
        }
    }

    @Override
    public void add(Message object) {
        switch (object.getType()){
            // System and buy-OTR entries always show their time, so they never fold into the text
            // of the row before them. They get a separator only when the list is empty, and they
            // never move the lastVisibleMsg flag.
            case 2: // system message
            case 3: // buy OTR message
                if(isEmpty()){
                   addDateSeparator(object.getDate());
                }
                object.setNeedShowTime(true);
                super.add(object);
                break;
            default:
                // A separator is added when the list is empty or when the last entry's
                // year-month-day differs from the new message's.
                if(isEmpty()){
                    addDateSeparator(object.getDate());
                }else{
                    Message last = getItem(this.getCount() - 1); 
                    if(!last.getYMDDate().equals(object.getYMDDate())){
                        addDateSeparator(object.getDate());
                    }
                }
                super.add(object);
                if(this.getCount() > 1){
                    // Whether the new message starts a row depends on its predecessor. For
                    // example, with A at 10:00 and then B from the same author at 10:01, the gap
                    // is 60000 ms, no more than 120000, so B is hidden and its text joins A's row.
                    // At 10:03 the gap is 180000 ms, so B is shown.
                    object.setNeedShowTime(getShowTime(this.getCount() - 1, object));
                    if(object.isNeedShowTime()){
                        // Clears the flag on the nearest earlier flagged message so only one row
                        // gets the larger bottom padding.
                        for(int i = this.getCount() - 2; i>= 0 ; i--){
                            Message m = getItem(i);
                            if(m.isLastVisibleMsg()){
                                m.setLastVisibleMsg(false);
                                break;
                            }
                        }
                        object.setLastVisibleMsg(true);
                    }
                }else{
                    object.setNeedShowTime(true);
                    object.setLastVisibleMsg(true);
                }
                break;
        }
    }

    private boolean isThisMessageDuplicate(Message object) {
        boolean found = false;
        // Synchronized on the adapter so the count and the items read belong to the same list
        // state.
        synchronized (this) {
            int countOfMessages = getCount();
            int lowerIndexToCompare;
            // Checks at most the newest 40 entries. With 100 entries, indices 99 down to 60 are
            // compared; with 40 or fewer, all of them are.
            if (countOfMessages > 40) {
                lowerIndexToCompare = countOfMessages - 40; // in case of 40 or
                // less messages we will
                // check all
            } else {
                lowerIndexToCompare = 0;
            }
            Logger.d("Check message " + object + " with last " + ((countOfMessages - 1) - lowerIndexToCompare));
            for (int i = countOfMessages - 1; i >= lowerIndexToCompare; i--) {
                Message item = getItem(i);
                // StringUtils.equals is null-safe, so two entries whose ids are both null count as
                // a match when their types are equal too.
                if (item != null && StringUtils.equals(item.getMsgId(), object.getMsgId()) && item.getType() == object.getType()) {
                    found = true;
                    break;
                }
            }
            return found;
        }
    }

    public View getDateView(String date, View convertView, ViewGroup parent) {
        DateView holder;
        View v;
        // A recycled view is reused only if its tag is a DateView holder; anything else is
        // replaced by a newly inflated date row.
        if (convertView != null && convertView.getTag() instanceof DateView) {
            holder = (DateView) convertView.getTag();
            v = convertView;
        } else {
            v = inflater.inflate(R.layout.ver4_chat_date_item,
                                           null);
            holder = new DateView();
            holder.dateName = (TextView) v
                    .findViewById(R.id.chat_date_name);
            v.setTag(holder);
        }

        // Style and colour are set again on every bind because recycled date rows may come from a
        // time before updateStyles ran. Tablets use the chat date colour, phones the phone colour.
        holder.dateName.setTextAppearance(getContext(), message_style);
        if (IMplusApp.isTabletUI()) {
            holder.dateName.setTextColor(date_color);
        } else {
            holder.dateName.setTextColor(phone_date_color);
        }
        holder.dateName.setText(date);
        v.setClickable(false);
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if(position < getCount()){
            Message message = getItem(position);
            
            if(message != null && message.isDateOnlyMessage()){
                view = getDateView(Utils.formatDateOnly(message.getDate()), convertView, parent);
            } else {

                // A message that neither starts a row nor carries a preview or rage faces is shown
                // by the row above through getMessege, so it gets an empty, freshly inflated
                // placeholder.
                if (message == null || (!message.isNeedShowTime() && !message.shouldUploadPreview() && !message.shouldUploadMediaPreview()
                        && !message.isContainsRageFaces())) {
                    view = inflater.inflate(R.layout.empty, null);
                } else {
                    view = getMessageView(position, convertView, message);
                }
            }
        }else{
            // Positions past the end are hidden, and an existing view is reused to avoid
            // inflating.
            if(convertView != null){
                convertView.setVisibility(View.GONE);
            }
            view = convertView == null ? inflater.inflate(R.layout.empty, null) : convertView; 
        }
        
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is kept for date rows and 1 for everything else, including placeholders and
        // out-of-range positions, which matches the two types in getViewTypeCount.
        if(position < 0 || position >= getCount()){
            return 1;
        }
        return getItem(position).isDateOnlyMessage() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Hides the time only when the message is glued to the one before it and needShowTime finds no
     * reason to show it. Position 0 and a date-row predecessor always give true.
     */
    public boolean getShowTime(int position, Message message) {
        boolean showTime = true;

        if (position > 0) {
            int prevPosition = position - 1;
            Message previous = getItem(prevPosition);
            boolean gluing = needGluing(message, previous);

            if (gluing && !needShowTime(message, previous)) {
                showTime = false;
            } else {
                showTime = true;;
            }
        }
        return showTime;
    }

    private View getMessageView(int position, View convertView, Message message) {
        MessageView messageView;
        // Views without a holder tag, such as the untagged empty placeholder, are replaced by a
        // freshly inflated message row.
        if (convertView == null || convertView.getTag() == null) {
        	// Four layouts are chosen by Android release (4.1 and 4.1.1 get their own) and by
        	// whether the default language is Arabic.
        	if ("4.1".equals(Build.VERSION.RELEASE)
                || "4.1.1".equals(Build.VERSION.RELEASE)) {
        		if (StringUtils.equalsIgnoreCase(Locale.getDefault().getLanguage(), "ar")) {
					convertView = inflater.inflate(R.layout.ver4_chat_message_item_os_4_1_1_ar, null);
				} else {
					convertView = inflater.inflate(R.layout.ver4_chat_message_item_os_4_1_1, null);
				}
			} else {
				if (StringUtils.equalsIgnoreCase(Locale.getDefault().getLanguage(), "ar")) {
					convertView = inflater.inflate(R.layout.ver4_chat_message_item_ar, null);
				} else {
					convertView = inflater.inflate(R.layout.ver4_chat_message_item, null);
				}
			}

            messageView = new MessageView();
            messageView.avatar = (CircleImageView) convertView.findViewById(R.id.message_avatar);
            // The avatar is forced to the AvatarManager size before avatarWidth is derived from
            // it, so the text margin matches the avatar column.
            messageView.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
            messageView.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
            messageView.avatar.setCornerRadius(SettingsManager.gerAvatarRadius());
            messageView.nick = (TextView) convertView.findViewById(R.id.message_nick);
            messageView.otrIndicator = (ImageView) convertView.findViewById(R.id.message_otr_indicator);
            messageView.otrIndicator.setImageResource(ThemeUtils.getOTRMessageIndicatorIcon());
            messageView.time = (TextView) convertView.findViewById(R.id.message_time);
            messageView.message = (TextView) convertView.findViewById(R.id.message_text_view);
            messageView.gluingTime = (TextView) convertView.findViewById(R.id.gluing_message_time);
            messageView.messageTopPanel = (LinearLayout) convertView.findViewById(R.id.message_top_panel);
            messageView.messageLayout = (RelativeLayout) convertView.findViewById(R.id.message_layout);
            messageView.message_bottom_border = (RelativeLayout) convertView.findViewById(R.id.message_bottom_border);
            messageView.statusImage = (ImageView) convertView.findViewById(R.id.message_status_image);
            messageView.gluintStatusImage = (ImageView) convertView.findViewById(R.id.gluing_message_status_image);
            messageView.preview = (ImageView) convertView.findViewById(R.id.message_content_preview);
            messageView.uploadFileDescription = (TextView) convertView.findViewById(R.id.upload_file_description_view); 
            messageView.uploadNotification = (TextView) convertView.findViewById(R.id.upload_notification_view);
            messageView.mediapreview = (LinearLayout) convertView.findViewById(R.id.message_media);

            int marginRight = ((RelativeLayout.LayoutParams)messageView.avatar.getLayoutParams()).rightMargin;
            avatarWidth = messageView.avatar.getLayoutParams().width + marginRight;

            convertView.setTag(messageView);
        } else {
            messageView = (MessageView) convertView.getTag();
        }

        // Recycled rows keep whatever the last bind set, so previews and notices are hidden and
        // appearances reapplied before any type-specific setup.
        messageView.mediapreview.setVisibility(View.GONE);
        messageView.preview.setVisibility(View.GONE);
        messageView.uploadFileDescription.setVisibility(View.GONE);
        messageView.uploadNotification.setVisibility(View.GONE);
        messageView.message.setVisibility(View.VISIBLE);
        messageView.gluingTime.setTextAppearance(getContext(), time_style);
        messageView.time.setTextAppearance(getContext(), time_style);
        messageView.nick.setTextAppearance(getContext(), nick_style);
        messageView.message.setTextAppearance(getContext(), message_style);
        messageView.uploadNotification.setTextAppearance(getContext(), message_style); 
		if (IMplusApp.isTabletUI()) {
			messageView.message.setLineSpacing(0, 1.1f);
		}

        resetAllStyle(messageView);

        if(message != null){
            if(callback != null){
                // Tells the listener each time a message row is bound.
                callback.getViewCalledFor(message);
            }

            convertView.setVisibility(View.VISIBLE);
            boolean gluing = false, showTime = true;

            // Repeats getShowTime's check because the gluing value is needed here as well, for the
            // avatar, padding and status-icon choice.
            if (position > 0) {
                int prevPosition = position - 1;
                if (prevPosition >= 0 && prevPosition < getCount()) {
                    Message previous = getItem(prevPosition);
                    gluing = needGluing(message, previous);
                    if (gluing && !needShowTime(message, previous)) {
                        showTime = false;
                    } else {
                        showTime = true;
                    }
                }
            }
            if (message.isEncrypted()) {
                messageView.otrIndicator.setVisibility(View.VISIBLE);
            } else {
                messageView.otrIndicator.setVisibility(View.GONE);
            }

            switch (message.getType()) {
                case 2: // system message
                    systemMessage(message, messageView);
                    break;
                case 3: // buy OTR message
                    configureBuyOTRMessageView(message, messageView, convertView);
                    break;
                default:
                    standartMessage(position, message, messageView, gluing, showTime);
                    break;
            }

            // Glued rows get no top padding so they sit flush under the row above; the row
            // carrying lastVisibleMsg gets the larger bottom padding.
            int paddingTop, paddingBottom = layoutPaddingBottom;
            if (gluing) {
                paddingTop = 0;
            } else {
                paddingTop = layoutPaddingBottom;
            }

            if (message.isLastVisibleMsg()) {
                paddingBottom = LAST_MSG_PADDING_BOTTOM;
            }

            int pLeft = PADDING_LEFT;

            // On tablets the bottom border is hidden and the left padding dropped.
            if (IMplusApp.isTabletUI()) {
                messageView.message_bottom_border.setVisibility(View.GONE);
                pLeft = 0;
            }

            messageView.messageLayout.setPadding(pLeft, paddingTop, 0, paddingBottom);
            ImageView im;
            // Glued rows show their status in the small icon beside the gluing time, since their
            // top panel is hidden.
            if (gluing) {
                im = messageView.gluintStatusImage;
            } else {
                im = messageView.statusImage;
            }

            int status = message.getMessageStatusEx();

            if(isItBeepChat()){
                showAppropriateImageForStatus(im, status);
            }else{
                // Outside the 'B' transport only statuses 2, 4 and 10 keep their icon; every other
                // status is shown as 1, which hides the icon.
                switch (status) {
                    case 2:
                    case 4:
                    case 10:
                        showAppropriateImageForStatus(im, status);
                        break;
                    default:
                        showAppropriateImageForStatus(im, 1);
                        break;
                }   
            }
        }else{
            // Reached only for a null message, and the row is then hidden.
            convertView.setVisibility(View.GONE);
        }
        
        return convertView;
    }

    /**
     * Two messages glue only if neither is a date row, an upload or media preview, a buffer
     * message or a rage-face message, and they share type, author name and key. StringUtils.equals
     * treats two null names or keys as equal.
     */
    private static boolean needGluing(Message current, Message previous){
        boolean gluing = false;
        if (previous != null && current != null) {
            if (!previous.isDateOnlyMessage() && !current.isDateOnlyMessage()
                && !current.shouldUploadPreview() && !previous.shouldUploadPreview()
                && !isBufferMessage(current) && !isBufferMessage(previous)
                && !current.isContainsRageFaces() && !previous.isContainsRageFaces()
                && !current.shouldUploadMediaPreview() && !previous.shouldUploadMediaPreview()) {
                
                boolean sameType = (current.getType() == previous.getType());
                boolean sameAuthor = StringUtils.equals(current.getName(), previous.getName());
                boolean sameKey = StringUtils.equals(current.getKey(), previous.getKey());

                gluing = sameType && sameAuthor && sameKey;
            }
        }
        
        return gluing;
    }
    
    /**
     * A buffer message always shows its time; otherwise the time shows only when the gap to the
     * previous message is strictly more than 2 minutes (120000 ms).
     */
    private static boolean needShowTime(Message current, Message previous){
        return isBufferMessage(current) || current.getDate() - previous.getDate() > (2 * 60 * 1000);
    }
    
    /**
     * Counts as a buffer message with status 4 or 10, or when OutputMessagesBuffer still holds its
     * id.
     */
    private static boolean isBufferMessage(Message msg) {
        return msg.getMessageStatus() == 4
            || msg.getMessageStatus() == 10
            || OutputMessagesBuffer.getMessageById(msg.getMsgId()) != null;
    }

    private void standartMessage(int position, Message message, MessageView messageView, boolean gluing, boolean showTime) {
        // A glued row hides the avatar and the nick/time panel. Outside compact mode a non-glued
        // row shows an avatar, which is chosen below.
        if (gluing) {
            messageView.avatar.setVisibility(View.GONE);
            messageView.messageTopPanel.setVisibility(View.GONE);
        } else {
            if(!SettingsManager.isCompactModeDisabled()){
                messageView.avatar.setVisibility(View.GONE);
            }else{
                ContactListElement msgCle = IMplusApp.getContactList().get(message.getKey());

                // An unknown contact gets the default avatar unless the message is the user's own
                // echo.
                if (msgCle == null && !message.isItMyEchoMessage()) {
                    messageView.avatar.setImageDrawable(AvatarManager.AVATAR_DEF);
                } else {

                    // type 0: incoming message
                    if (message.getType() == 0) {
                        AvatarManager.displayAvatarForContact(msgCle, messageView.avatar, this);
                    } else {
                        // Outgoing and echo rows show the sending account's avatar, looked up by a
                        // transport descriptor built from the message key and login for echoes, or
                        // from the contact otherwise. The default avatar is used when no
                        // descriptor is found.
                        TransportDescriptor tr_desc = null;

                        if (message.isItMyEchoMessage()) {
                            tr_desc = IMplusApp.getTransport().getDescriptor(
                                    ContactListElement.getTrFromContactKey(message.getKey()), message.getLogin());
                        } else if (msgCle != null) {
                            tr_desc = IMplusApp.getTransport().getDescriptor(
                                    msgCle.getTransport(), msgCle.getLgn());
                        }

                        if (tr_desc != null) {
                            AvatarManager.displayAvatarForAccount(tr_desc.getLogin(), tr_desc.getTrID(),
                                    messageView.avatar, this);
                        } else {
                            messageView.avatar.setImageDrawable(AvatarManager.AVATAR_DEF);
                        }
                    }
                }
            }
        }

        if (gluing) {
            // A glued row shows only the compact time, and only when the gap rule asks for it,
            // coloured by direction.
            if(showTime){
                messageView.gluingTime.setVisibility(View.VISIBLE);
                messageView.gluingTime.setText(message.getStringDate());
                if (message.getType() == 0) {
                    messageView.gluingTime.setTextColor(incoming_nick_color);
                } else {
                    messageView.gluingTime.setTextColor(outcoming_nick_color);
                }                
            }
            
        } else {
            if (message.getType() == 0) {
                messageView.nick.setTextColor(incoming_nick_color);
                messageView.time.setTextColor(incoming_nick_color);
                // Incoming rows prefer the contact-list name over the name stored in the message.
                ContactListElement cle = IMplusApp.getContactList().get(
                        message.getKey());
                String actualNick = message.getName();
                if (cle != null) {
                    actualNick = cle.getName();
                }
                messageView.nick.setText(actualNick);
            } else {
                messageView.nick.setTextColor(outcoming_nick_color);
                messageView.time.setTextColor(outcoming_nick_color);
                // Outgoing rows fall back to the localized "you" string when the message's
                // transport has no descriptor.
                String ourNickStr = IMplusApp.getInstance().getString(
                        de.evrizo.R.string.you_l);
                TransportDescriptor td = IMplusApp.getTransport()
                        .getDescriptor(message.getTr(), message.getLogin());
                if (td != null) {
                    ourNickStr = td.getOutgoingMsgAuthorName();
                }

                messageView.nick.setText(ourNickStr);
            }

            messageView.time.setText(message.getStringDate());
        }

        if (message.getType() == 0) {
            messageView.messageLayout.setBackgroundResource(ThemeUtils.getChatMessageIncomingSelector());
        } else {
            messageView.messageLayout.setBackgroundResource(ThemeUtils.getChatMessageOutgoingSelector());
        }

        if (gluing) {
            messageView.message_bottom_border.setVisibility(View.GONE);
        } else {
            messageView.message_bottom_border.setVisibility(View.VISIBLE);
        }

        String text = null;
        // An upload row shows the file preview; voice files get a fixed width and 10 dp of
        // vertical padding.
        if (message.shouldUploadPreview()) {
            AvatarManager.displayPreviewForUploadedMessage(message, messageView.preview, this);

            final String sourcePath = message.getUploadSourcePath();
            
            if (Utils.isVoice(sourcePath)) {
                messageView.preview.getLayoutParams().width = Message.PREVIEW_WIDTH;
                messageView.preview.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                messageView.preview.setPadding(0, (int)(10f * IMplusApp.RESDENSITY), 0, (int)(10f * IMplusApp.RESDENSITY));
            }

            text = message.getUploadDescription();
			if (text != null) {
				messageView.preview.setVisibility(View.VISIBLE);
				messageView.preview.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {   
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
						Uri uri = null;
						String decodedSourcePath = sourcePath.replaceAll(" ", "%20");

						if (Utils.isVoice(sourcePath)) {
							uri = Uri.parse("file://" + decodedSourcePath );
							intent.setDataAndType(uri, "audio/*");
						} else if (Utils.isImage(sourcePath)) {
							uri = Uri.parse("file://" + decodedSourcePath );
							intent.setDataAndType(uri, "image/*");
						}
							
						try {
							if (uri != null) {
								IMplusApp.getActiveActivity().startActivity(intent);
							}    	
						} catch (Throwable e) {
							Logger.d("Open File preview: " + sourcePath);
							Logger.e("Open File preview error", e);
						}
					}
				});
                // The normal text view is hidden and the description and success notice shown
                // instead.
                messageView.message.setVisibility(View.GONE);
                messageView.uploadFileDescription.setVisibility(View.VISIBLE);
                messageView.uploadFileDescription.setText(text);
                messageView.uploadNotification.setVisibility(View.VISIBLE);
                messageView.uploadNotification.setText(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.upload_file_success_message));                
            }else{
                // Without a description the row falls back to the joined message text.
                text = getMessege(message, position);
            }
        } else {
            
            if(message.shouldUploadMediaPreview()) {
                // Each link in the message adds a preview into the media container, scoped to the
                // current dialog.
                List<String> urls = message.getLinks();
                for (int i = 0; i < urls.size(); i++) {
                    MediaCache.getInstance().setPreviewForMediaInDialog(messageView.mediapreview, urls.get(i), mDialogKey);
                }
            }
        
            text = getMessege(message, position);
        }

        if (message.isContainsRageFaces()) {
	        // Each rage face found in the text becomes a scaled bitmap in the media container. The
	        // faces are then replaced by spaces in the text, and the text view is hidden when
	        // nothing else remains.
	        ArrayList<Integer> rageFaceResIds = (ArrayList<Integer>) SmileysManager.getRageFaceResId(message.getText());
	        for (int i = 0; i < rageFaceResIds.size(); i++) {
	                MediaData data = new MediaData();
	                data.setImage(SmileysManager.loadAndScaleSmileyBitmapByResId(rageFaceResIds.get(i)));
	                MediaCache.getInstance().setPreview(messageView.mediapreview, data);
	            }
            text = SmileysManager.replaceRageFaces2Spaces(getMessege(message, position));
            if (StringUtils.isEmpty(text)) {
               	messageView.message.setVisibility(View.GONE);
            }
        }
        
        // For a non-glued row with gluing on and compact mode off, the text carries a
        // leading-margin span built from the line count and avatarWidth, so it starts beside the
        // avatar.
        if (!gluing && isGluingEnabled && SettingsManager.isCompactModeDisabled()) {
            SpannableString ss = new SpannableString(text);
            ss.setSpan(new ChatMessageLeadingMarginSpan2(getMarginLinesCount(), avatarWidth), 0, ss.length(), 0);
            messageView.message.setText(ss);
        } else {
            
            // With gluing off but compact mode off, the text is padded past the avatar column
            // instead. In Arabic layouts only glued rows get right padding.
            if(!isGluingEnabled && SettingsManager.isCompactModeDisabled()){
                if (StringUtils.equalsIgnoreCase(Locale.getDefault().getLanguage(), "ar")) {
                    if (gluing) {
                        messageView.message.setPadding(0, 0, GLUING_PADDING_LEFT, 0);
                    }
                } else {
                    messageView.message.setPadding(GLUING_PADDING_LEFT, 0, 0, 0);
                }
            }

            messageView.message.setText(text);
        }

        // The cast requires the TextView to hold its text as a Spannable; the smiley and highlight
        // spans below are applied to that object in place.
        Spannable s = (Spannable) messageView.message.getText();

        // Smiley codes are replaced only when smileys are enabled and the dialog exists, using
        // that dialog's transport; failures are logged.
        if (showSmiles && StringUtils.isNotEmpty(mDialogKey)
                && DialogManager.hasDialogByKey(mDialogKey)) {
            try {
                SmileysManager.replaceAllSmileyCodesByImages(s, getContext(), DialogManager
                        .getDialogByKey(mDialogKey).getTransport());
            } catch (Exception e) {
                Logger.e("Insert smile error" + e);
            }
        }

        if (StringUtils.isNotEmpty(mSearchStringToHighlight)) {
            // Only the first match is highlighted, green background with black text. For example,
            // "Hello World" with phrase "world" gives span 6 to 11, which passes the check against
            // the length of 11.
            int startHighlightPosition = text.toLowerCase().indexOf(mSearchStringToHighlight);
            if (startHighlightPosition >= 0) {
                int endHighlightPosition = startHighlightPosition + mSearchStringToHighlight.length();
                if (endHighlightPosition <= text.length()) {
                    s.setSpan(new BackgroundColorSpan(0xFF00FF00), startHighlightPosition, endHighlightPosition,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    s.setSpan(new ForegroundColorSpan(0xFF000000), startHighlightPosition, endHighlightPosition,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * Two lines get the leading margin, or three when the text-size setting code is 0.
     */
    private int getMarginLinesCount() {
        int defaultMarginLinesCount = 2;
        if (SettingsManager.getMessegeTextSizeCode() == 0) {
            defaultMarginLinesCount++;
        }
        return defaultMarginLinesCount;
    }

	/**
	 * Builds the row's text from this message plus every following message that has no row of its
	 * own, one per line. The scan stops at the next entry that shows its time or has a preview or
	 * rage faces. For [A shown, B hidden, C hidden, D shown], A's row reads "A\nB\nC". When
	 * "show_message_id" is on, each line starts with its id and three spaces.
	 */
	private String getMessege(Message message, int position) {
		StringBuilder sb = new StringBuilder();
        if (SettingsManager.getBooleanProperty("show_message_id")) {
            sb.append(message.getMsgId());
            sb.append("   ");
        }
		sb.append(message.getText());
		if (position < this.getCount() - 1) {
		    for (int pos = position + 1; pos < this.getCount(); pos++) {
		        Message m = getItem(pos);
		        if(m.isNeedShowTime() || m.shouldUploadPreview() || m.shouldUploadMediaPreview() || m.isContainsRageFaces()){
		            break;
		        }else{
                    sb.append("\n");
                    
                    if (SettingsManager.getBooleanProperty("show_message_id")) {
                        sb.append(m.getMsgId());
                        sb.append("   ");
                    }

		            sb.append(m.getText());
		        }
		    }
		}
		return sb.toString();
	}

    private void showAppropriateImageForStatus(ImageView im, int msgStatus) {
        switch (msgStatus) {
        // Statuses 0 and 1 hide the icon; 3 and 5 show the half-success icon, 4 and 10 the error
        // icon, 6 the success icon, and any other value clears and hides it.
        case 0:
        case 1:
            im.setVisibility(View.GONE);
            break;
        case 2:
            im.setVisibility(View.VISIBLE);
            im.setBackgroundResource(R.anim.message_is_sending);
            // Starting the sending animation is posted to the app handler so it runs after this
            // bind, once setBackgroundResource has installed the AnimationDrawable. It only starts
            // if the background really is one.
            class StartAnimation implements Runnable{

                @Override
                public void run() {
                    if (im != null) {
                        Drawable anim = im.getBackground();
                        if (anim != null) {
                            if(anim instanceof AnimationDrawable){
                                ((AnimationDrawable) anim).start();
                            }
                        }
                    } 
                }
            }
            StartAnimation t = new StartAnimation();
            IMplusApp.mHandler.post(t);
            break;
        case 3:
        case 5:
            im.setVisibility(View.VISIBLE);
            im.setBackgroundResource(R.drawable.half_success_msg);
            break;
        case 4:
        case 10:
            im.setVisibility(View.VISIBLE);
            im.setBackgroundResource(R.drawable.error_msg);
            break;
        case 6:
            im.setVisibility(View.VISIBLE);
            im.setBackgroundResource(R.drawable.success_msg);
            break;
        default:
            im.setBackgroundResource(0);
            im.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * Hides avatar, nick and time and shows the text in italic system colour; resetAllStyle
     * restores the typeface and colour on the next bind of the recycled row.
     */
    private void systemMessage(Message message, MessageView messageView) {
        messageView.avatar.setVisibility(View.GONE);
        messageView.nick.setVisibility(View.GONE);
        messageView.time.setVisibility(View.GONE);
        messageView.message.setText(message.getText());
        messageView.message.setTextColor(system_message_color);
        messageView.message.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
    }

    private void configureBuyOTRMessageView(Message message, MessageView messageView, View view) {
        messageView.avatar.setVisibility(View.GONE);
        messageView.nick.setVisibility(View.GONE);
        messageView.time.setVisibility(View.GONE);
        messageView.message.setText(message.getText());
        messageView.message.setTextColor(system_message_color);
        final Button buyOTRButton = (Button) view.findViewById(R.id.buy_otr_message_button);

        // A row gets the button only once. A later pass finds it by the id buy_otr_message_button
        // and shows it again.
        if (buyOTRButton != null) {
            buyOTRButton.setVisibility(View.VISIBLE);
        } else {
            // The new button is placed below the message text with a 15 px top margin. A tap opens
            // the OTR purchase screen only when OTR has not been bought.
            final Button buyOTRButtonNew = (Button) ThemeUtils.getInflater(getContext()).inflate(
                    R.layout.buy_otr_button, null);
            buyOTRButtonNew.setId(R.id.buy_otr_message_button);
            buyOTRButtonNew.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!OTRManager.getInstance().isOTRPurchased()) {
                        IAPShopActivity.showBuyItemScreen(IMplusApp.getActiveActivity(), ProductsCode.OTR,
                                "iap-shown-otr-screen", "chat-adapter");
                    }
                }
            });

            RelativeLayout parentLayout = (RelativeLayout) view.findViewById(R.id.message_layout);

            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            p.addRule(RelativeLayout.BELOW, R.id.message_text_view);
            p.setMargins(0, 15, 0, 0);

            parentLayout.addView(buyOTRButtonNew, p);

        }

    }

    /**
     * Undoes every visibility, padding, typeface, colour and preview change that systemMessage,
     * standartMessage and configureBuyOTRMessageView can make, because a recycled row may have
     * shown any message type. A new change there needs a matching reset here.
     */
    private void resetAllStyle(MessageView messageView) {
        messageView.avatar.setVisibility(View.VISIBLE);
        messageView.nick.setVisibility(View.VISIBLE);
        messageView.time.setVisibility(View.VISIBLE);
        messageView.messageTopPanel.setVisibility(View.VISIBLE);
        messageView.message.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        messageView.message.setPadding(0, 0, 0, 0);
        messageView.message.setTextColor(message_color);
        messageView.gluingTime.setVisibility(View.GONE);
        messageView.gluintStatusImage.setVisibility(View.GONE);
        messageView.messageLayout.setPadding(PADDING_LEFT, 0, 0, 0);
        messageView.preview.setVisibility(View.GONE);
        // Previews added by the media and rage-face branches are removed so they do not pile up
        // across binds.
        messageView.mediapreview.removeAllViews();
        View buyOTRButton = messageView.messageLayout.findViewById(R.id.buy_otr_message_button);
        if (buyOTRButton != null) {
            buyOTRButton.setVisibility(View.GONE);
        }
        messageView.mediapreview.setVisibility(View.GONE);
    }

    public void setCallback(ChatMessageAdapterListener callback) {
        this.callback = callback;
    }

    /**
     * Rereads styles, smiley and padding settings. The gluing setting is read only when the
     * platform supports LeadingMarginSpan2, so otherwise isGluingEnabled keeps its last value.
     */
    public void updateStyles() {
        nick_style = SettingsManager.getNickStyle();
        message_style = SettingsManager.getMessageStyle();
        time_style = SettingsManager.getTimeStyle();
        showSmiles = SettingsManager.needShowSmiles();
        layoutPaddingBottom = (int) (SettingsManager.getPaddingMessageStyle() * IMplusApp.RESDENSITY);
        if (isLeadingMarginAvailable) {
            isGluingEnabled = SettingsManager.isGluingEnabled();
        }
    }

    /**
     * Holder cached in a date row's tag so rebinding skips findViewById.
     */
    private static class DateView {
        TextView dateName;
    }

    /**
     * Holder cached in a message row's tag. getMessageView treats any non-null tag as this type,
     * so message rows must never receive a view tagged with something else.
     */
    private static class MessageView {
        CircleImageView avatar;
        TextView nick;
        TextView time;
        TextView message;
        TextView gluingTime;
        LinearLayout mediapreview;
        LinearLayout messageTopPanel;
        RelativeLayout messageLayout;
        RelativeLayout message_bottom_border;
        ImageView statusImage;
        ImageView gluintStatusImage;
        ImageView otrIndicator;
        ImageView preview;
        TextView uploadFileDescription;
        TextView uploadNotification;
    }

    public void setDialogKey(String akey) {
        mDialogKey = akey;
    }

    /**
     * The phrase must be non-null; it is lower-cased with the default locale to match the
     * lower-cased text searched in standartMessage, and an empty phrase turns highlighting off.
     */
    @SuppressLint("DefaultLocale")
    public void setSearchPhraze(String phrase) {
        mSearchStringToHighlight = phrase.toLowerCase();
    }
}
