/*
 * Keeps the contact list as a table from element key to element, and keeps registered listeners in
 * step with it. A network listener registered in the constructor adds or replaces received
 * elements, applies status, message and display name changes, and removes deleted contacts. Bulk
 * operations select elements by transport character and login and change their visibility or
 * status. They then notify listeners either per element or through a single contactListUpdated
 * call. Hashtable's own methods lock on the instance, so the synchronized blocks here share one
 * lock with every put, get and remove.
 */
package de.evrizo.im.model;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.listeners.ContactListListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DialogManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class ContactList extends Hashtable<String, ContactListElement> {

    private static final long serialVersionUID = 0x1L;
    /**
     * Notified in registration order; a listener is held only once, because addContactListListener
     * skips one already present by equals.
     */
    private final Vector<ContactListListener> listeners = new Vector<ContactListListener>();
    /**
     * Static, so it is shared by every ContactList: it is set when any transport reports the end
     * of a contact list and cleared only by changeReceivedFirstEnd.
     */
    private static boolean receivedFirstEnd = false;
    private final ContactListAdapterData contactListAdapter = new ContactListAdapterData( this );

    /**
     * Each instance registers its own listener on the app transport, so every ContactList created
     * receives network events.
     */
    public ContactList() {
        IMplusApp.getTransport().addNetListener( new NetListener() {
            public void contactListElementReceived( ContactListElement cle ) {
                if( cle != null ) {
                    // A key already present sends the element through updateElement, which hands
                    // the old element to cleUpdated; both paths notify listeners.
                    if( ContactList.this.containsKey( cle.getKey() ) ) {
                        ContactList.this.updateElement( cle, true );
                    } else {
                        ContactList.this.addElement( cle, true );
                    }
                }
            }

            public void contactListElementEndReceived( TransportDescriptor td ) {
                receivedFirstEnd = true;
            }

            // Events for keys not in the table are dropped. Each field is applied only when given:
            // status -1, a null psm or an empty display name keeps the current value.
            public void statusChanged( TransportDescriptor td, String cleKey, byte status, String psm, String displayName, boolean connected ) {
                if( ContactList.this.containsKey( cleKey ) ) {
                    ContactListElement currElem = ContactList.this.get( cleKey );

                    // status 6 is offline; going to or from offline replaces the element
                    boolean replaced = false;
                    // Current status 2 with new status 6 gives elementReplaced; current 2 with new
                    // 3 gives elementChanged.
                    if( ( status == 6 && currElem.getStatus() != 6 ) || ( status != 6 && currElem.getStatus() == 6 ) ) {
                        replaced = true;
                    }

                    if( status != -1 ) {
                        currElem.setStatus( status );
                    }
                    if( psm != null ) {
                        currElem.setPsm( psm );
                    }
                    if( StringUtils.isNotEmpty( displayName ) ) {
                        currElem.setDisplayName( displayName );
                    }

                    // The element is already changed when listeners run; the lock stops the
                    // listener vector from changing while it is walked.
                    synchronized( ContactList.this ) {
                        Iterator<ContactListListener> it = ContactList.this.listeners.iterator();
                        while ( it.hasNext() ) {
                            ContactListListener cll = it.next();
                            if( replaced ) {
                                cll.elementReplaced( currElem );
                            } else {
                                cll.elementChanged( currElem );
                            }
                        }
                    }
                }
            }

            public void contactDeleted( char trID, String id, String login ) {
                String cleKey = ContactListElement.getCLEKey( trID, id, login );
                boolean isContainsKey = ContactList.this.containsKey( cleKey );
                // A key, built from the transport, id and login, that is empty or absent ends the
                // call with no dialog or listener work.
                if( StringUtils.isEmpty( cleKey ) || !isContainsKey ) {
                    return;
                }
                if( isContainsKey ) {
                    ContactListElement deletedContact = ContactList.this.getElement( cleKey );
                    // The dialog manager gets the contact before it leaves the table and
                    // elementRemoved fires.
                    DialogManager.deleteContact( deletedContact );
                    ContactList.this.removeElement( deletedContact );
                }
            }
        } );
    }

    public synchronized void addContactListListener( ContactListListener newListener ) {
        if( !listeners.contains( newListener ) ) {
            listeners.add( newListener );
        }
    }

    public synchronized void removeContactListListener( ContactListListener listener ) {
        listeners.remove( listener );
    }

    public ContactListElement getElement( String key ) {
        return get( key );
    }

    /**
     * Null is ignored. The put silently replaces any element under the same key, and with
     * visualUpdate false no listener hears of the addition.
     */
    public synchronized void addElement( ContactListElement cle, boolean visualUpdate ) {
        if( cle != null ) {
            put( cle.getKey(), cle );

            if( visualUpdate ) {
                Iterator<ContactListListener> it = listeners.iterator();
                while ( it.hasNext() ) {
                    ContactListListener cll = it.next();
                    cll.elementAdded( cle );
                }
            }
        }
    }

    /**
     * elementRemoved fires even for an element whose key was not in the table; null is only
     * logged.
     */
    public synchronized void removeElement( ContactListElement cle ) {
        if( cle == null ) {
            Logger.e( "ContactList, try to remove null" );
        } else {
            remove( cle.getKey() );

            Iterator<ContactListListener> it = listeners.iterator();
            while ( it.hasNext() ) {
                ContactListListener cll = it.next();
                cll.elementRemoved( cle );
            }
        }
    }

    /**
     * Called only for a key that is present. Listeners always get elementRemoved for the old
     * element, but elementAdded for the new one only when visualUpdate is true, so imports rely on
     * the later contactListUpdated.
     */
    private synchronized void updateElement( ContactListElement newCle, boolean visualUpdate ) {
        ContactListElement oldCle = getElement( newCle.getKey() );

        Iterator<ContactListListener> it = listeners.iterator();
        while ( it.hasNext() ) {
            ContactListListener cll = it.next();
            cll.elementRemoved( oldCle );
        }

        // Runs while the old element is still in the table, before the put in addElement replaces
        // it.
        newCle.cleUpdated( oldCle );

        addElement( newCle, visualUpdate );
    }

    /**
     * Removes each element whose transport is trID and whose login equals login, one
     * elementRemoved each; removeElement re-enters the lock already held here.
     */
    public void clear( char trID, String login ) {
        Logger.d( "Clear CL from tr: " + trID + "; lgn: " + login );

        synchronized( this ) {
            Enumeration<String> keys = this.keys();
            while ( keys.hasMoreElements() ) {
                Object key = keys.nextElement();
                ContactListElement cle = get( key );
            	if ( cle != null && cle.getTransport() == trID && cle.getLgn().equals( login ) ) {
	                removeElement( cle );
            	}
            }
        }
    }

    /**
     * Returns a new list, in table order, of one account's elements, or an empty list when none
     * match.
     */
    public ArrayList<ContactListElement> getContactLists( char trID, String login ) {
        ArrayList<ContactListElement> result = new ArrayList<ContactListElement>();
        synchronized( this ) {
            Enumeration<String> keys = this.keys();
            while ( keys.hasMoreElements() ) {
                Object key = keys.nextElement();
                ContactListElement cle = get( key );
            	if ( cle != null && cle.getTransport() == trID && cle.getLgn().equals( login ) ) {
	                result.add( cle );
            	}
            }
        }
        return result;
    }

    public ArrayList<ContactListElement> getContactLists( char trID ) {
        ArrayList<ContactListElement> result = new ArrayList<ContactListElement>();
        synchronized( this ) {
            Enumeration<String> keys = this.keys();
            while ( keys.hasMoreElements() ) {
                Object key = keys.nextElement();
                ContactListElement cle = get( key );
                if( cle != null && cle.getTransport() == trID ) {
                    result.add( cle );
                }
            }
        }
        return result;
    }

    /**
     * Goes through removeElement, so listeners see one elementRemoved per contact rather than a
     * single contactListUpdated.
     */
    public void clear() {
        synchronized( this ) {
            Enumeration<String> keys = this.keys();
            while ( keys.hasMoreElements() ) {
                Object key = keys.nextElement();
                ContactListElement cle = get( key );
            	if ( cle != null ) {
	                removeElement( cle );
            	}
            }
        }
    }

    /**
     * Marks the account's elements offline (status 6) in place without notifying listeners; any
     * refresh is left to the caller.
     */
    public void sendContactsToOffline( char trID, String login ) {
        synchronized( this ) {
            for( ContactListElement cle : this.values() ) {
                if( cle != null && cle.getTransport() == trID && cle.getLgn().equals( login ) ) {
                    cle.setStatus( (byte) 6 );
                }
            }
        }
    }

    /**
     * Listeners get one contactListUpdated, outside the lock, and only when some element was set
     * offline; an empty list triggers nothing.
     */
    public void sendAllContactsToOffline() {
        boolean changed = false;
        synchronized (this) {
            for (Map.Entry<String, ContactListElement> entry : this.entrySet()) {
                ContactListElement cle = entry.getValue();
                if (cle != null) {
                    cle.setStatus((byte) 6);
                    changed = true;
                }
            }
        }

        if(changed ) {
            updateUI();
        }
    }

    /**
     * Elements are added or updated without per-element notices, and their groups are registered
     * on the account's transport descriptor; one contactListUpdated follows the whole list.
     */
    public void importContacts( char tr, String login, ArrayList<ContactListElement> list ) {
        TransportDescriptor tr_descr = IMplusApp.getTransport().getDescriptor( tr, login );
        for( ContactListElement cle : list ) {
            if( containsKey( cle.getKey() ) ) {
                updateElement( cle, false );
            } else {
                addElement( cle, false );
            }

            if( cle.hasMultigroup() ) {
                Vector<String> groupIDs = cle.getGroupIDs();
                for( String grpId : groupIDs ) {
                    tr_descr.addGroup( grpId );
                }
            }
            // The primary group is added for every element, besides the extra IDs of a multigroup
            // element.
            tr_descr.addGroup( cle.getGroupID() );
        }
        updateUI();
    }

    /**
     * Shows or hides the account's elements; toOffline also sets them offline, remove drops them
     * from the list, update tells the listeners.
     */
    public void setVisible( char trID, String lgn, boolean visible, boolean toOffline, boolean remove, boolean update ) {
        Logger.d( "Set visible(" + visible + ") CL tr: " + trID + "; lgn: " + lgn );
        // With remove set, clear first takes out the account's elements, so the loop below finds
        // none and only the optional update remains.
        if( remove ) {
            clear( trID, lgn );
        }
        synchronized( this ) {
            for( ContactListElement cle : this.values() ) {
                if( cle != null && cle.getTransport() == trID && cle.getLgn().equals( lgn ) ) {
                    cle.setVisibleInCL( visible );
                    if( toOffline ) {
                        cle.setStatus( (byte) 6 );
                    }
                }
            }
        }

        if( update ) {
            updateUI();
        }
    }

    /**
     * Elements of transport 'B' keep their visibility; one contactListUpdated follows only if some
     * element changed.
     */
    public void setAllVisible( boolean visible ) {
        Logger.d( "Set visible(" + visible + ") all CL" );
        boolean changed = false;
        synchronized( this ) {
            for( ContactListElement cle : this.values() ) {
                if( cle != null && cle.getTransport() != 'B' ) {
                    cle.setVisibleInCL( visible );
                    changed = true;
                }
            }
        }

        if( changed ) {
            updateUI();
        }
    }

    /**
     * Tells the listeners that an element's properties (for example favorite) changed.
     */
    public void updateContactList( ContactListElement cle ) {
        // Only an element whose key is in the table is announced, with elementChanged to each
        // listener under the lock.
        if( cle != null && containsKey( cle.getKey() ) ) {
            synchronized( this ) {
                for( ContactListListener cll : listeners ) {
                    cll.elementChanged( cle );
                }
            }
        }
    }

    public static boolean isReceivedFirstEnd() {
        return receivedFirstEnd;
    }

    /**
     * Starts over: statuses are collected again until the next end of a contact list.
     */
    public static void changeReceivedFirstEnd() {
        receivedFirstEnd = false;
    }

    public ContactListAdapterData getContactListAdapter() {
        return contactListAdapter;
    }

    /**
     * Counts one transport's elements across all logins, under the table lock.
     */
    public synchronized int getCount( char tr ) {
        int len = 0;
        Collection<ContactListElement> vals = values();
        for( ContactListElement cle : vals ) {
            if( cle != null && cle.getTransport() == tr ) {
                len++;
            }
        }
        return len;
    }

    /**
     * Not synchronized itself, and callers here invoke it after releasing their lock; null
     * listeners are skipped.
     */
    private void updateUI() {
        Iterator<ContactListListener> iterator = this.listeners.iterator();
        while( iterator.hasNext() ) {
            ContactListListener contactListListener = iterator.next();
            if( contactListListener != null ) {
                contactListListener.contactListUpdated();
            }
        }
    }
}
