/*
 * Holds one status entry: its database id, its status code, its text, and a selection flag that is
 * never written to the table. A field value of -1 means not yet assigned; the two-argument
 * constructor leaves id at -1 for entries whose id the database will choose.
 */
package de.evrizo.im.util.managers;

/**
 * Object of stored status
 */
public class StoredStatus {
    private long id = -1;
    private byte status = -1;
    private String text = null;
    private boolean isSelected;

    public StoredStatus(long id, byte status, String text) {
        this.id = id;
        this.status = status;
        this.text = text;
    }

    public StoredStatus(byte status, String text) {
    	this(-1, status, text);
    }
    
    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getId() {
        return id;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof StoredStatus))
            return false;
        StoredStatus tmp = (StoredStatus) o;
        // Only text and code are compared, so an unsaved entry equals a stored one with the same
        // pair regardless of id or selection.
        if (tmp.getText().equals(this.getText()) && tmp.getStatus() == this.getStatus())
            return true;
        return false;
    }
}
