/*
 * Models one row of a contact list and builds configurable orderings for sorting such rows. A
 * row's identity is its key alone, because equals and hashCode read nothing else, so editing nick,
 * status or group never changes which row it equals. Natural ordering uses the raw nick.
 * getComparator instead builds a ContactRowComparator that walks a list of sort keys in order and
 * returns the first non-zero result. The blocked orderings read block state from IMplusApp's
 * contact list by the row's key, not from the row itself.
 */
package de.evrizo.im.newvisual.model;

import de.evrizo.im.base.IMplusApp;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ContactRow implements Comparable<ContactRow> {

    private String nick;
    private String psm;
    private String group;
    private String key;
    private int transportIcon;
    private int status;
    private boolean isInvite;
    private boolean isFavorite;

    public ContactRow(String nick, String psm, String group, String key, int status,
            int transportIcon) {
        this.nick = nick;
        this.psm = psm;
        this.group = group;
        this.key = key;
        this.status = status;
        this.transportIcon = transportIcon;
    }

    public ContactRow(String nick, String psm, String group, String key, int status,
            int transportIcon, boolean isFavorite) {
        this(nick, psm, group, key, status, transportIcon);
        this.isFavorite = isFavorite;
    }

    public String toString() {
        return "[key = " + key + "\n group = " + group + "\n nick = " + nick + "\n]";
    }

    public String getKey() {
        return key;
    }

    /**
     * Changing the key changes equality and hash, so a row moved to a new key while held in a
     * hash-based collection stays filed under its old hash.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getPsm() {
        return psm;
    }

    public void setPsm(String psm) {
        this.psm = psm;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getTransportIcon() {
        return transportIcon;
    }

    public void setTransportIcon(int transportIcon) {
        this.transportIcon = transportIcon;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setInvite(boolean isInvite) {
        this.isInvite = isInvite;
    }

    public boolean isInvite() {
        return isInvite;
    }

    @Override
    public int hashCode() {
        // Hashes only the key, matching equals; HashCodeBuilder accepts a null key, so hashing a
        // row without a key does not throw.
        return new HashCodeBuilder(29, 43).append(key).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Starts true so the same instance is equal without further checks; the class check
        // rejects subclasses, and the key comparison throws NullPointerException when this row's
        // key is null.
        boolean result = true;
        if (this != obj) {
            if (obj != null && obj.getClass() == getClass()) {
                final ContactRow item = (ContactRow) obj;
                if (!getKey().equals(item.getKey())) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int compareTo(ContactRow another) {
        // Compares nicks case-sensitively with no null handling, unlike NAME_ASCENDING, which
        // lowercases and treats a null or empty nick as an empty string.
        return getNick().compareTo(another.getNick());
    }

    public static Comparator<? super ContactRow> getComparator() {
        // Default ordering puts online contacts before offline ones, then orders by nick ignoring
        // case.
        return getComparator(SortParameter.STATUS_ASCENDING, SortParameter.NAME_ASCENDING);
    }

    /**
     * Sort keys are applied in the given order; with none given, every pair compares equal.
     */
    public static Comparator<ContactRow> getComparator(final SortParameter... sortParameters) {
        return new ContactRowComparator(sortParameters);
    }

    public static enum SortParameter {
        STATUS_ASCENDING, STATUS_DESCENDING, NAME_ASCENDING, NAME_DESCENDING, GROUP_ASCENDING, GROUP_DESCENDING, BLOCKED_ASCENDING, BLOCKED_DESCENDING
    };

    private static class ContactRowComparator implements Comparator<ContactRow> {
        private SortParameter[] parameters;

        /**
         * Scratch values rewritten right before each use in compare; nothing reads them across
         * calls.
         */
        int firstFlag;
        int secondFlag;

        private ContactRowComparator(SortParameter[] parameters) {
            super();
            this.parameters = parameters;
        }

        @Override
        public int compare(ContactRow o1, ContactRow o2) {
            int comparison;

            // Each key only breaks ties left by the keys before it; the first non-zero comparison
            // decides, and a pair tied on every key yields 0.
            for (SortParameter parameter : parameters) {
                switch (parameter) {
                    case STATUS_ASCENDING:
                        // status 6 marks an offline contact
                        firstFlag = o1.getStatus() == 6 ? 1 : 0;
                        secondFlag = o2.getStatus() == 6 ? 1 : 0;
                        // Example: o1 offline (flag 1) and o2 online (flag 0) give 1 - 0 = 1, so
                        // offline rows sort after online ones.
                        comparison = firstFlag - secondFlag;
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                    case STATUS_DESCENDING:
                        firstFlag = o1.getStatus() == 6 ? 1 : 0;
                        secondFlag = o2.getStatus() == 6 ? 1 : 0;
                        // Operands swapped, so offline rows come first.
                        comparison = secondFlag - firstFlag;
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                    case NAME_ASCENDING:
                        // Null or empty nicks become an empty string and so sort before any other
                        // nick; lowercasing uses the default locale.
                        comparison = (StringUtils.isEmpty(o1.getNick()) ? "" : o1.getNick()
                                .toLowerCase()).compareTo(StringUtils.isEmpty(o2.getNick()) ? ""
                                : o2.getNick().toLowerCase());
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                    case NAME_DESCENDING:
                        comparison = (StringUtils.isEmpty(o2.getNick()) ? "" : o2.getNick()
                                .toLowerCase())
                                .compareTo(StringUtils.isEmpty(o1.getNick()) ? "" : o1.getNick()
                                        .toLowerCase());
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                    case GROUP_ASCENDING:
                        // Case-sensitive and without null handling: a null group on either row
                        // throws NullPointerException.
                        comparison = o1.getGroup().compareTo(o2.getGroup());
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                    case GROUP_DESCENDING:
                        comparison = o2.getGroup().compareTo(o1.getGroup());
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                    case BLOCKED_ASCENDING:
                        // A contact counts as blocked only when getIsBlocked returns exactly 1,
                        // and the keys of both rows must resolve in IMplusApp's contact list.
                        firstFlag = IMplusApp.getContactList().get(o1.getKey()).getIsBlocked() == 1 ? 1
                                : 0;
                        secondFlag = IMplusApp.getContactList().get(o2.getKey()).getIsBlocked() == 1 ? 1
                                : 0;
                        // Blocked contacts (flag 1) sort after unblocked ones (flag 0);
                        // BLOCKED_DESCENDING swaps the operands.
                        comparison = firstFlag - secondFlag;
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                    case BLOCKED_DESCENDING:
                        firstFlag = IMplusApp.getContactList().get(o1.getKey()).getIsBlocked() == 1 ? 1
                                : 0;
                        secondFlag = IMplusApp.getContactList().get(o2.getKey()).getIsBlocked() == 1 ? 1
                                : 0;
                        comparison = secondFlag - firstFlag;
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                }
            }

            // Reached when the pair ties on every key, or when no keys were given.
            return 0;
        }
    }

}
