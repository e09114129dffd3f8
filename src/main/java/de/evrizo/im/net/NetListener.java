/*
 * Defines the set of network events a listener can receive: connection results, contact list and
 * status updates, messages and their delivery status, typing, avatars, chat rooms and
 * registration. Every method has an empty body, so a subclass overrides only the events it cares
 * about and silently ignores the rest. Transports and rooms are identified by char transport IDs
 * or TransportDescriptor objects, and dialogs by string keys.
 */
package de.evrizo.im.net;

import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.xmpp.XMPPRoom;

import java.util.List;

public class NetListener {

    /**
     * With these empty defaults, an instance of this class itself drops every event; any behaviour
     * comes only from a subclass override.
     */
    public void connectionSuccessful(char trID, String accountId, byte trState) {
    }

    /**
     * keepTrying, code and url are passed through unchanged to subclasses; nothing here reads
     * them.
     */
    public void connectionFailed(char trID, String accountID, String reason, boolean keepTrying, int code, String url) {
    }

    public void connectivityStateChange(boolean available) {
    }

    public void contactListElementReceived(ContactListElement cle) {
    }

    public void contactListElementEndReceived(TransportDescriptor trDesc) {
    }

    public void statusChanged(TransportDescriptor td, String cle, byte newState, String psm, String displayName, boolean connected) {
    }

    public void endStatusListReceived(char trID, String login) {
    }

    /**
     * isPushMessage lets an override tell pushed messages apart from others; the default does
     * nothing with either kind.
     */
    public void messageReceived(Message message, char tr, String login, String dialogID, boolean isPushMessage) {
    }

    public void messageStatusReceived(String messageID, String sentContactId, int status) {
    }

    public void errorOccured(final String errMessage) {
    }

    public void registrationErrorOccured(final String errMessage) {
    }

    public void contactDeleted(char trID, String accountID, String deletedContactId) {
    }

    public void avatarUpdated(ContactListElement cle, final String newAvatarHash) {
    }

    public void transportAvatarUpdated(char transport, String newAvatarHash) {
    }

    public void elementJoined(ContactListElement cle, String dialog, boolean toContactList, long time) {
    }

    public void elementLeft(ContactListElement cle, String dialog, boolean fromContactList, long timeLeft) {
    }

    public void globalStatusChanged(byte status, String psm) {
    }

    public void transportDisconnected(char trID, String reason) {
    }

    public void transportStateChanged(TransportDescriptor trDesc) {
    }

    public void chatTopicChanged(String chatTopic, String dialogID) {
    }

    public void typingStarted(char transport, String fromID, String toID, String dialogID) {
    }

    public void typingFinished(char transport, String fromID, String toID, String dialogID) {
    }

    public void userInfoReceived(UserInfo userInfo) {
    }

    public void cleHashReceived(TransportDescriptor td) {
    }

    public void registrationSuccesful() {
    }

    public void roomCreated(String dialogKey, long time) {
    }

    public void roomListReceived(char trID, String login, List<XMPPRoom> rooms) {
    }

    public void invitationtToXMPPConferenceReceived(ContactListElement cle, String dialogKey) {
    }

}
