package de.evrizo.im.newvisual.model;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Hold device contact data (view). Used in DeviceContactAdapter.
 */
class DeviceContactViewHolder {
    /**
     * Child views of one device contact row, stored as the row's tag.
     */
    ImageView avatar;
    TextView name;
    TextView data;
    CheckBox checked;
}
