/*
 * Bundles an icon image, a status text view and a checkbox image view.
 */
package de.evrizo.im.newvisual.model;

import android.widget.ImageView;
import android.widget.TextView;

class StatusViewHolder {

    ImageView icon;
    TextView statusView;
    ImageView checkboxIcon;

}
