/*
 * Callback contract for chat state: a dialog opening (with its DialogContent), a dialog closing
 * (by its ID string), the last unread message being read, and no dialogs remaining open.
 */
package de.evrizo.im.model.listeners;

import de.evrizo.im.newvisual.model.DialogContent;

public interface ChatsStateListener {
    /**
     * Method that invoked when last unread message is read
     */
    public void noUnreadMessages();

    /**
     * Method that invoked when there is no opened dialogs
     */
    public void noOpenedDialogs();

    /**
     * Method that invoked when new dialog openeded
     *
     * @param dc
     */
    public void dialogOpened(DialogContent dc);

    /**
     * Method that invoked when one of opened dialogs closed
     *
     * @param imsID
     */
    public void dialogClosed(String imsID);
}
