package de.evrizo.im.newvisual;

import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactSource;
import de.evrizo.im.newvisual.model.DeviceContactAdapter;

import java.util.ArrayList;

/**
 * Base of the invitation fragments. The selection is held on each DeviceContact of the adapter as
 * its tag, Boolean.TRUE when checked.
 */
public class BaseInviteDialogFragment extends BaseDialogFragment {

    protected DeviceContactAdapter adapter;

    public void checkAll(boolean checked) {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                adapter.getItem(i).setTag(checked);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private ArrayList<DeviceContact> getCheckedContacts() {
        ArrayList<DeviceContact> result = new ArrayList<DeviceContact>();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                DeviceContact contact = adapter.getItem(i);
                if (contact != null && contact.getTag() == Boolean.TRUE) {
                    result.add(contact);
                }
            }
        }
        return result;
    }

    public int selectedItems() {
        return getCheckedContacts().size();
    }

    public String[] getCheckedUsersNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (DeviceContact contact : getCheckedContacts()) {
            names.add(contact.getName());
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * The phone numbers of the checked contacts, separated by ';' as the SMS composer expects.
     */
    public String getCheckedUsersPhones() {
        StringBuilder phones = new StringBuilder();
        for (DeviceContact contact : getCheckedContacts()) {
            if (phones.length() > 0) {
                phones.append(';');
            }
            phones.append(contact.getPhoneNumber());
        }
        return phones.toString();
    }

    public String[] getCheckedUsersEmails() {
        ArrayList<String> emails = new ArrayList<String>();
        for (DeviceContact contact : getCheckedContacts()) {
            emails.add(contact.getEmail());
        }
        return emails.toArray(new String[emails.size()]);
    }

    public int getContactsCountBySource(ArrayList<DeviceContact> contacts, DeviceContactSource source) {
        int count = 0;
        for (DeviceContact contact : contacts) {
            if (contact.getSource() == source) {
                count++;
            }
        }
        return count;
    }
}
