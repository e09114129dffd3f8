/*
 * Receives contact-list change events, one method per kind of change taking the affected element,
 * plus whole-list events for clearing and updating.
 */
package de.evrizo.im.model.listeners;

import de.evrizo.im.model.ContactListElement;

/**
 * A class with empty method bodies rather than an interface, so a subclass overrides only the
 * events it needs.
 */
public class ContactListListener {
    /** Triggered if element was added to the contact list    **/
    public void elementAdded(ContactListElement cle) { }

    /** Triggered if element was removed from the contact list    **/
    public void elementRemoved(ContactListElement cle) { }

    /** Triggered if an element of the contact list was replaced by a new one    **/
    public void elementReplaced(ContactListElement cle) { }

    /** Triggered if element was changed in the contact list - nick, status etc.    **/
    public void elementChanged(ContactListElement cle) { }

    /** Triggered if all elements were removed from the contact list    **/
    public void allElementsRemoved() { }

    /** Triggered after the contact list was updated    **/
    public void contactListUpdated() { }
}
