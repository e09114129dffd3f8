/*
 * Keeps one shared instance that applies a favorite toggle to a contact element, the contact store
 * and the visible contact list, and builds a readable account label for a contact. updateFavorite
 * pushes one change to up to three places in a fixed order. getAccountDisplayName composes its
 * label from the transport descriptor and the transport name.
 */
package de.evrizo.im.util.managers;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;

public class ContactListManager {

    // <editor-fold defaultstate="collapsed" desc="variables">
    private static volatile ContactListManager instance = null;

    // </editor-fold>

    public ContactListManager() {
        // The constructor publishes itself as the shared instance, and getInstance depends on this
        // assignment instead of storing the object itself.
        instance = this;
    }

    /**
     * Double-checked creation: the volatile field and the class lock make concurrent first calls
     * create only one object. A later direct call to the public constructor still replaces the
     * shared instance.
     */
    public static ContactListManager getInstance() {
        if (instance == null) {
            synchronized (ContactListManager.class) {
                if (instance == null)
                    new ContactListManager();
            }
        }
        return instance;
    }

    public void updateFavorite(ContactListElement toggled, boolean to, boolean update) {
        Logger.d("Add contact " + toggled + " to favorites list " + to);
        // When update is false, the element's own flag is left as it is, and only the store and
        // the list receive the new value.
        if (update) {
            toggled.setIsFavorite(to);
        }
        ContactListStore contactListStore = ContactListStore.getInstance();
        if (contactListStore != null)
            contactListStore.updateContactIsFavorite(toggled, to);

        if (IMplusApp.getContactList() != null)
            IMplusApp.getContactList().updateContactList(toggled);
    }

    public String getAccountDisplayName(ContactListElement item) {
        StringBuilder result = new StringBuilder();
        if (item != null) {
            TransportDescriptor descriptor = IMplusApp.getTransport().getDescriptor(item.getTransport(),
                item.getLgn());
            String trName = TransportManager.getTransportName(item.getTransport());
            // A descriptor whose trID is not 'B' gives "descriptor name (transport name)", so
            // "Work" and "X" produce "Work (X)". A missing descriptor, or a 'B' descriptor, gives
            // the transport name alone.
            if (descriptor != null && descriptor.getTrID() != 'B') {
                result.append(descriptor.getTransportDescriptorName());
                result.append(" (");
                result.append(trName);
                result.append(")");
            } else {
                result.append(trName);
            }
        } else {
            result.append(IMplusApp.getInstance().getString(R.string.undefined_gr_l));
        }
        return result.toString();
    }
}
