package de.evrizo.im.model;

import android.graphics.drawable.Drawable;

/**
 * An account of the device that an IM account of transport trID can be set up from.
 */
public class DeviceAccountType {

    private final String name;
    private final Drawable icon;

    public DeviceAccountType(char trID, String name, Drawable icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }
}
