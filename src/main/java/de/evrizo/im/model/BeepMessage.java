/*
 * Holds one outgoing message for the send buffer: recipient, text, dialog id, message id and an
 * expiry deadline fixed at construction. The buffer reads the deadline to drop or report stale
 * messages, and it uses the dialog key built from recipient and dialog id to name the conversation
 * of each expired message.
 */
package de.evrizo.im.model;

import de.evrizo.im.newvisual.model.DialogContent;

public class BeepMessage {
    
    private ContactListElement user;
    
    private String dialogID;
    
    private String message;
    private String msgID;
    
    private long expiredTime;
    
    public BeepMessage(ContactListElement user, String message, String dialogID, String msgID) {
        this.user = user;
        setMessage(message);
        setDialogID(dialogID);
        this.msgID = msgID;
        // The deadline is 15 * 60 * 1000 = 900000 ms, or fifteen minutes, after the moment of
        // construction.
        expiredTime = System.currentTimeMillis() + 15 * 60 * 1000;
    }
    
    public ContactListElement getUser() {
        return user;
    }
    
    public void setUser(ContactListElement user) {
        this.user = user;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }
    
    public String getMsgID() {
        return msgID;
    }
    
    public String getDialogID() {
        return dialogID;
    }
    
    public void setDialogID(String dialogID) {
        this.dialogID = dialogID;        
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
    
    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }
    
    /**
     * Combines the current user and dialogID, so changing either one changes the key that
     * getExpiredMessage reports for this message.
     */
    public String getDialogKey() {
        return DialogContent.generateDialogKey(user, dialogID);
    }
}
