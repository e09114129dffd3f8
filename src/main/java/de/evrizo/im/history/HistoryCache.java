/*
 * Plain holder that exposes a message list, a linked list of HistoryDate entries and a boolean
 * flag through getters; each getter returns the stored reference itself, so callers share and can
 * modify the same lists.
 */
package de.evrizo.im.history;

import de.evrizo.im.model.Message;

import java.util.ArrayList;
import java.util.LinkedList;

public class HistoryCache
{
    private ArrayList<Message> messages;
    private LinkedList<HistoryDate> occurances;
    private boolean isDatesObject;
    
    public ArrayList<Message> getMessages()
    {
        return messages;
    }
    
    public LinkedList<HistoryDate> getDates()
    {
        return occurances;
    }
    
    public boolean isDatesObject()
    {
        return isDatesObject;
    }
    
    
}
