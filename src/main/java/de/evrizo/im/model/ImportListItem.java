package de.evrizo.im.model;

import android.graphics.drawable.Drawable;

/**
 * A row of the import-accounts dialog; the tag tells the rows apart.
 */
public class ImportListItem {

    private final int tag;
    private final String title;
    private final Drawable icon;

    public ImportListItem(int tag, String title, Drawable icon) {
        this.tag = tag;
        this.title = title;
        this.icon = icon;
    }

    public int getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
