/*
 * Carries one outgoing message's text together with its target contact, dialog id and message id,
 * plus an expiry deadline fixed at construction. The dialog key is derived on demand from the
 * contact and the current dialog id.
 */
package de.evrizo.im.model;

import de.evrizo.im.newvisual.model.DialogContent;

public class OutputMessage {

    private ContactListElement user;
    private String message, dialogID, msgID;

    private long expiredTime;

    public OutputMessage(ContactListElement user, String message, String dialogID, String msgID) {
        this.user = user;
        setMessage(message);
        setDialogID(dialogID);
        this.msgID = msgID;
        // Deadline is creation time plus 15 minutes; created at 1,000,000 ms, it expires at
        // 1,900,000 ms.
        expiredTime = System.currentTimeMillis() + Message.MESSAGES_MAX_CACHE_TIME;
    }

    public ContactListElement getUser() {
        return user;
    }

    public String getMsgID() {
        return msgID;
    }

    public String getDialogID() {
        return dialogID;
    }

    public void setDialogID(String id) {
        dialogID = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    public String getDialogKey() {
        return DialogContent.generateDialogKey(user, dialogID);
    }

}
