/*
 * Models one chat entry (incoming, outgoing or system) with its delivery status, display flags and
 * any attachment or media links. Setting the text, which the full constructor also does, replaces
 * rage-face URLs and then extracts supported media links, and those links drive the media-preview
 * flag. Delivery status normally only moves forward. Expiry is worked out on demand from the
 * creation time, and only for outgoing messages still waiting at the gateway. Formatted dates and
 * the attachment description are computed when first asked for and cached in fields.
 */
package de.evrizo.im.model;

import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.DateFormat;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.URLExtracter;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.SmileysManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Message implements Comparable<Message> {

    /**
     * Preview thumbnails are 70 units scaled by screen density, so with a density of 2.0 each side
     * is 140 pixels.
     */
    public static final int PREVIEW_WIDTH = (int)(IMplusApp.RESDENSITY*70);
    public static final int PREVIEW_HEIGHT = (int)(IMplusApp.RESDENSITY*70);

    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy 'at' hh:mm:ss");
    /**
     * Day-only pattern used by getYMDDate; sdffull below adds milliseconds for
     * getFormattedDataWithMS and toString.
     */
    private static final SimpleDateFormat sdfcompare = new SimpleDateFormat("dd/MM/yyyy");
    private static final SimpleDateFormat sdffull = new SimpleDateFormat("dd/MM/yyyy 'at' hh:mm:ss.SSS");

    /**
     * Codes are ordered so that setMessageStatus can treat a larger value as a later stage, with
     * EXPIRED sitting highest.
     */
    public final static int MESSAGE_STATUS_NONE = 1; //default status
    public final static int MESSAGE_STATUS_SENDTOGATE = 2; // internal status for outgoing messages
    public final static int MESSAGE_STATUS_ACK = 3;
    public final static int MESSAGE_STATUS_FAILED = 4; // internal status - could not send message
    public final static int MESSAGE_STATUS_PUSHED = 5;
    public final static int MESSAGE_STATUS_DELIVERED = 6; //message was delivered
    public final static int MESSAGE_STATUS_EXPIRED = 10; //outgoing message is expired after 15 minutes

    private byte type = MessageBuilder.MSG_TYPE_IN;
    private long date;
    private String key = null;
    private String login;
    private char tr;
    private String name;
    private String text = null;
    /**
     * Cache for getStringDate; null means not yet formatted.
     */
    private String formattedStr;
    private boolean isSaved, isRead;
    private String msgId = "";
    private boolean needShowTime = true;
    private boolean isLastVisibleMsg = false;
    private boolean shouldUploadMediaPreview = false;
    private String uploadSourcePath = null;
    private String uploadDescription = null;
    /**
     * Supported media links found in text; null means extraction has not run since the last
     * setText, and extractLinks only fills it while null.
     */
    private List<String> mLinks;
    private URLExtracter urlExtracter = new URLExtracter();
    private boolean isEncrypted;
    
    /**
     * Flag to indicate that text of the message contains
     * rage faces strings.
     */
    private boolean isContainsRageFaces;

    private int messageStatus = MESSAGE_STATUS_NONE;

    /**
     * Leaves key and name null, so a message built this way counts as date-only in
     * isDateOnlyMessage; text and links also stay null.
     */
    public Message(long dt) {
        date = dt;
        formattedStr = null;
    }

    /**
     * Text goes through setText, so rage-face handling and media-link extraction run at
     * construction time.
     */
    public Message(String messageId, byte type, String keyStr, String jabberId, char trStr, String name, String text, long date, boolean isSaved, boolean isRead) {
        this.setMsgId(messageId);
        this.setKey(keyStr);
        this.setText(text);
        this.name = name;
        this.type = type;
        login = jabberId;
        tr = trStr;
        this.date = date;
        this.isSaved = isSaved;
        this.isRead = isRead;
        formattedStr = null;
    }

    /**
     * Matching ignores case; null or any other string, including "sendtogate" and "expired",
     * yields MESSAGE_STATUS_NONE.
     */
    public static int messageStatusFromString(String status) {
        return "ack".equalsIgnoreCase(status) ? MESSAGE_STATUS_ACK :
            "delivered".equalsIgnoreCase(status) ? MESSAGE_STATUS_DELIVERED :
            "pushed".equalsIgnoreCase(status) ? MESSAGE_STATUS_PUSHED : 
                ("failed".equalsIgnoreCase(status) ? MESSAGE_STATUS_FAILED : MESSAGE_STATUS_NONE);
    }

    /**
     * Unrecognised codes give "unknown"; these strings feed toString and do not all parse back
     * through messageStatusFromString.
     */
    public static String messageStatusToString(int msgStatus) {
        String res;
        switch (msgStatus) {
            case MESSAGE_STATUS_NONE:
                res = "None";
                break;
            case MESSAGE_STATUS_SENDTOGATE:
                res = "SendToGate";
                break;
            case MESSAGE_STATUS_ACK:
                res = "Ack";
                break;
            case MESSAGE_STATUS_FAILED:
                res = "failed";
                break;
            case MESSAGE_STATUS_PUSHED:
                res = "pushed";
                break;
            case MESSAGE_STATUS_DELIVERED:
                res = "delivered";
                break;
            case MESSAGE_STATUS_EXPIRED:
                res = "expired";
                break;
            default:
                res = "unknown";
        }
        return res;
    }

    public boolean isSaved() {
        return isSaved;
    }

    public void setSaved(boolean saved) {
        isSaved = saved;
    }

    public String getLogin() {
        return login;
    }

    public char getTr() {
        return tr;
    }

    public byte getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
    	// The flag is computed from the raw text before any replacement, while the stored text is
    	// the version with rage-face URLs replaced.
    	isContainsRageFaces = SmileysManager.isContainsRageFaces(text);
    	if(isContainsRageFaces) {
    		this.text = SmileysManager.replaceUrls2RageFaces(text);
    	}else {
    		this.text = text;
    	}
        // Clearing the cache first is required: extractLinks only runs while mLinks is null, so
        // without this the previous text's links and preview flag would be kept.
        mLinks = null;
        shouldUploadMediaPreview = containsMediaPreview();
    }

    public String getUploadSourcePath() {
        return uploadSourcePath;
    }

    public void setUploadSourcePath(String uploadSourcePath) {
        this.uploadSourcePath = uploadSourcePath;
    }

    public String getUploadDescription() {
        // The description is cached once built; only images and voice files produce one, so for
        // other files it stays null and is rebuilt on every call.
        if (uploadDescription != null) {
            return uploadDescription;
        } else {
            File file = null;
            // With no upload path the File constructor throws NullPointerException, which is
            // caught so the method returns null.
            try {
                file = new File(getUploadSourcePath());
            } catch (NullPointerException e) {
                Logger.d("File getUploadDescription: " + getUploadSourcePath());
                Logger.e("NPE File getUploadDescription",e);
            }
            if (file != null) {
                // Describe the attachment by its kind: image size or voice duration
                if (Utils.isImage(file.getPath())) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decoding bounds only fills outWidth and outHeight without loading pixels; a
                    // 1024x768 image yields "1024x768 (" plus the rounded file size and ")".
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), options);
                    StringBuilder description = new StringBuilder();
                    description.append(options.outWidth).append("x").
                            append(options.outHeight);
                    description.append(" (").
                            append(Utils.roundMemorySize(file.length())).append(")");
                    uploadDescription = description.toString();
                } else if (Utils.isVoice(file.getPath())) {
                    Uri audio = null;
                    try {
                        audio = Uri.fromFile(file);
                    } catch (NullPointerException e) {
                        Logger.e("NPE when Voice getUploadDescription",e);
                    }
                    MediaPlayer mp = null;
                    if (audio != null) {
                        // If the file cannot be opened as audio the player is null and the
                        // duration falls back to "00:00" below.
                        mp = MediaPlayer.create(IMplusApp.getInstance(), audio);
                    }
                    StringBuilder description = new StringBuilder();
                    if (mp != null) {
                        // MediaPlayer reports milliseconds, so dividing by 1000 gives whole
                        // seconds, truncated; the player is released straight after.
                        description.append(getFormatedDuration(mp.getDuration() / 1000));
                        mp.release();
                    } else {
                        description.append("00:00");
                    }
                    description.append(" (").append(Utils.roundMemorySize(file.length())).append(")");
                    uploadDescription = description.toString();
                }

            }
            return this.uploadDescription;
        }
    }

    public String getName() {
        return name;
    }

    public long getDate() {
        return date;
    }

    public String getStringDate() {
        // Formatted once and cached, so later calls return the same string without reformatting.
        if (formattedStr == null) {
            formattedStr = formatTimeDate(date);
        }
        return formattedStr;
    }

    public static String formatTimeDate (long date){
        IMplusApp context = IMplusApp.getInstance();

        // Follows the device's 12/24-hour setting and shows only the time of day, no date.
        return DateFormat.getTimeFormat(context).format(date);
    }

    public String getFormattedDataWithMS() {
        String retStr = "";
        // Formatting errors are logged and an empty string is returned instead of propagating.
        try {
            retStr = sdffull.format(new Date(date));
        } catch (Throwable ex) {
            Logger.e("Error while getFormattedDataWithMS at Message",ex);
        }
        return retStr;
    }

    public String getYMDDate() {
        String retStr = "";
        try {
            retStr = sdfcompare.format(new Date(date));
        } catch (Throwable ex) {
            Logger.e("Error while getYMDDate at Message",ex);
        }
        return retStr;
    }

    public int compareTo(Message compMsg) {
        // Orders by timestamp only, so messages with equal dates compare as 0; any message sorts
        // after null.
        if (compMsg != null) {
            return getDate() == compMsg.getDate() ? 0 : (getDate() > compMsg.getDate() ? 1 : (getDate() < compMsg.getDate() ? -1 : 0));
        } else {
            return 1;
        }
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }

    public boolean isDateOnlyMessage() {
        return (key == null && name == null);
    }

    public void setNeedShowTime(boolean val) {
        needShowTime = val;
    }

    public boolean isNeedShowTime() {
        return needShowTime;
    }

    public void setLastVisibleMsg(boolean lastVisible) {
        isLastVisibleMsg = lastVisible;
    }

    public boolean isLastVisibleMsg() {
        return isLastVisibleMsg;
    }

    /**
     * @return true if message was sent by the current user <br>
     *         returns false if message was sent by the other end user
     */
    public boolean isItMyEchoMessage() {
        // Null-safe comparison of sender login with name; two nulls count as equal and therefore
        // as an echo.
        return StringUtils.equals(login, name);
    }

    public String toString() {
        // Output starts with three flag letters: type (I, O, S or U), saved (S or -) and read (R
        // or -), e.g. "OS-" for a saved, unread outgoing message.
        StringBuilder retStr = new StringBuilder();
        switch (type) {
            case MessageBuilder.MSG_TYPE_IN:
                retStr.append("I");
                break;
            case MessageBuilder.MSG_TYPE_OUT:
                retStr.append("O");
                break;
            case MessageBuilder.MSG_TYPE_SYSTEM:
                retStr.append("S");
                break;
            default:
                retStr.append("U");
        }
        if (isSaved) {
            retStr.append("S");
        } else {
            retStr.append("-");
        }
        if (isRead) {
            retStr.append("R");
        } else {
            retStr.append("-");
        }
        retStr.append("|").append(getFormattedDataWithMS());
        retStr.append("|from: ").append(name).append("(").append(login).append(") ");
        retStr.append("|key: ").append(key);
        retStr.append("|msgId: ").append(msgId);
        retStr.append("|").append(messageStatusToString(messageStatus));
        // Unless private-data logging is on, the text is replaced by its hash code so log lines
        // can be matched without showing content; null text shows as 0.
        if(IMplusApp.loggingWithPrivateDataEnabled) {
        	retStr.append("|text: \"").append(text).append("\"");
        } else {
        	retStr.append("|text: \"*hidden:").append((text == null) ? 0 : text.intern().hashCode()).append("*\"");
        }
        return retStr.toString();
    }

    public void setMessageStatus(int newStatus) {
        // Status normally only advances: DELIVERED(6) will not drop back to ACK(3). FAILED is
        // always accepted, and once at EXPIRED(10) any new status replaces it.
        if (newStatus > messageStatus || newStatus == MESSAGE_STATUS_FAILED || messageStatus == MESSAGE_STATUS_EXPIRED) {
            messageStatus = newStatus;
        }
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public int getMessageStatusEx() {
        // Reports EXPIRED from the clock without changing the stored status.
        if (isExpired())
            return MESSAGE_STATUS_EXPIRED;
        else
            return messageStatus;
    }

    public long timeLeftToExpired() {
        // Only outgoing messages still at SENDTOGATE have a deadline; all others return 0, which
        // isExpired treats as not expired.
        long res = 0;
        if (type == MessageBuilder.MSG_TYPE_OUT && messageStatus == MESSAGE_STATUS_SENDTOGATE) {
            // E.g. date 1,000,000 and now 1,500,000 gives 1,000,000 + 900,000 - 1,500,000 =
            // 400,000 ms left; any result at or below zero becomes -1.
            res = date + Message.MESSAGES_MAX_CACHE_TIME - System.currentTimeMillis();
            if (res <= 0)
                res = -1;
        }
        return res;
    }

    /**
     * checks if an outgoing message has expired status
     *
     * @return true if the outgoing message was not sent within the cache time, false otherwise
     */
    public boolean isExpired() {
        return timeLeftToExpired() == -1;
    }

    public boolean shouldUploadPreview() {
        // Outgoing messages with a non-empty upload source path need a preview upload; this is
        // separate from the media-link flag set by setText.
        return (type == MessageBuilder.MSG_TYPE_OUT) && !StringUtils.isEmpty(uploadSourcePath);
    }

    public boolean shouldUploadMediaPreview() {
        return shouldUploadMediaPreview;
    }

    private void extractLinks() {
        // Keeps only links the extractor reports as supported media; an empty list means the text
        // was scanned and nothing matched.
        if (mLinks == null) {
            List<String> allLinks = urlExtracter.extract(text);
            mLinks = new ArrayList<String>();
            for (String link : allLinks) {
                if (urlExtracter.isSupportedMediaLink(link)) {
                    mLinks.add(link);
                }
            }
        }
    }

    private boolean containsMediaPreview() {
        extractLinks();
        return ((mLinks != null) && (mLinks.size() > 0));
    }

    /**
     * Returns null for a message built with the date-only constructor, since setText never ran.
     */
    public List<String> getLinks() {
        return mLinks;
    }

    private String getFormatedDuration(int duration) {
        // E.g. 3725 seconds gives hours 1, minutes 2, seconds 5 and the result "01:02:05"; 65
        // seconds gives "01:05" with the hours part left out.
        int hours = duration / 3600;
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 60;
        StringBuilder formatedTime = new StringBuilder();
        formatedTime.append(seconds);
        if (seconds < 10) {
            // Inserting the int 0 at the front pads single-digit seconds to two digits.
            formatedTime.insert(0, 0);
        }
        formatedTime.insert(0, ":");
        formatedTime.insert(0, minutes);
        if (minutes < 10) {
            formatedTime.insert(0, "0");
        }
        if (hours != 0) {
            formatedTime.insert(0, ":");
            formatedTime.insert(0, hours);
            if (hours < 10) {
                formatedTime.insert(0, "0");
            }
        }

        return formatedTime.toString();
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public void setEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    public void changeTypeToSystem() {
        // System messages are not marked encrypted, so the flag is cleared along with the type
        // change.
        isEncrypted = false;
        type = MessageBuilder.MSG_TYPE_SYSTEM;
    }
    
    /**
     * Returns true if text of this message contains
     * rage face codes and Rage Faces are enabled.
     * 
     * @return flag which indicates if text contains rage faces. 
     */
    public boolean isContainsRageFaces() {
    	// The stored flag reflects the text at setText time, while the setting is read on each
    	// call, so toggling it takes effect at once.
    	return isContainsRageFaces && SettingsManager.isRageFacesEnabled();
    }

    /**
     * Fifteen minutes in milliseconds (15 x 60 x 1000); OutputMessage uses the same window for its
     * expiry time.
     */
    public final static long MESSAGES_MAX_CACHE_TIME = 900000L;

}
