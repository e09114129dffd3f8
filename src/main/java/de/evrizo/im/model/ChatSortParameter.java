package de.evrizo.im.model;

/**
 * Sort keys of the chats list (ChatsListAdapterData.getComparator)
 */
public enum ChatSortParameter {
    GROUP_ASCENDING, TIME_AND_GROUP_ASCENDING, TIME_ASCENDING
}
