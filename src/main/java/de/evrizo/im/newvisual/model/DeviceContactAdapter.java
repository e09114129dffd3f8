/*
 * Binds DeviceContact objects to recycled list rows built from one layout, filling an avatar, a
 * name, a detail line and a selection checkbox. Each row's views are looked up once and cached in
 * a DeviceContactViewHolder stored as the row's view tag. The listeners, by contrast, are replaced
 * on every bind so they refer to the contact currently shown. Checkbox taps and row taps both
 * write the new checked state back into the contact's tag, which later binds read. Compact mode
 * hides avatars and skips photo loading.
 */
package de.evrizo.im.newvisual.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactView;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import java.util.ArrayList;

/**
 * Lists device contacts with a checkbox each and keeps the selection on each DeviceContact as its
 * tag, which is Boolean.TRUE when checked. contactView decides whether the second line shows the
 * phone number, the email or the account (source) of the contact.
 */
public class DeviceContactAdapter extends ArrayAdapter<DeviceContact> {

    private LayoutInflater inflater;
    private DeviceContactView contactView;
    private boolean showCheckboxes = true;

    public DeviceContactAdapter(Context context, ArrayList<DeviceContact> deviceContacts, DeviceContactView contactView) {
        // Resource id 0 is passed because getView inflates its own layout and never falls back to
        // ArrayAdapter's.
        super(context, 0, deviceContacts);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contactView = contactView;
    }

    /**
     * Rows already on screen keep their checkbox visibility until they are bound again.
     */
    public void showCheckboxes(boolean show) {
        showCheckboxes = show;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final DeviceContact contact = getItem(position);
        DeviceContactViewHolder deviceContactViewHolder;

        if (convertView == null) {
            deviceContactViewHolder = new DeviceContactViewHolder();
            // Inflated without a parent, so root layout parameters from the XML are not applied.
            convertView = inflater.inflate(R.layout.ver6_beep_invite_device_contact, null);

            deviceContactViewHolder.avatar = ((ImageView) convertView.findViewById(R.id.avatar));
            // Avatar sizing or hiding happens only when a row is inflated, so recycled rows keep
            // the mode that was active at that time.
            if (SettingsManager.isCompactModeDisabled()) {
                deviceContactViewHolder.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
                deviceContactViewHolder.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
            } else {
                deviceContactViewHolder.avatar.setVisibility(View.GONE);
            }

            deviceContactViewHolder.name = ((TextView) convertView.findViewById(R.id.name));
            deviceContactViewHolder.data = ((TextView) convertView.findViewById(R.id.data));
            deviceContactViewHolder.checked = ((CheckBox) convertView.findViewById(R.id.checked));
            convertView.setTag(deviceContactViewHolder);

        } else {
            deviceContactViewHolder = (DeviceContactViewHolder) convertView.getTag();
        }

        if (SettingsManager.isCompactModeDisabled()) {
            // The photo is loaded on every bind; when none is found, the no_avatar drawable is
            // decoded instead.
            Bitmap avatarBitmap = DeviceContactsManager.getInstance().loadContactPhoto(contact.getId(), contact.getName());
            deviceContactViewHolder.avatar.setImageBitmap(avatarBitmap != null ? avatarBitmap
                    : BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(),
                            R.drawable.no_avatar));
        }
        deviceContactViewHolder.name.setText(contact.getName());
        deviceContactViewHolder.data.setText(contactView == DeviceContactView.EMAIL ? contact.getEmail()
                : contactView == DeviceContactView.PHONE ? contact.getPhoneNumber() : String.valueOf(contact.getSource()));
        deviceContactViewHolder.checked.setVisibility(showCheckboxes ? View.VISIBLE : View.GONE);
        // The identity check works because autoboxing a boolean in setTag yields the shared
        // Boolean.TRUE instance.
        deviceContactViewHolder.checked.setChecked(contact.getTag() != null && contact.getTag() == Boolean.TRUE);

        // Replaced on every bind so a recycled row updates the contact it now shows, not the one
        // it showed before.
        deviceContactViewHolder.checked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null) {
                    CheckBox cb = (CheckBox) v;
                    contact.setTag(cb.isChecked());
                }
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null) {
                    // Toggles through the checkbox even when it is hidden, so tapping a row still
                    // changes the selection when showCheckboxes is false.
                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.checked);
                    checkBox.setChecked(!checkBox.isChecked());
                    contact.setTag(checkBox.isChecked());
                }
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no click follows it.
                v.showContextMenu();
                return true;
            }
        });
        if (IMplusApp.isTabletUI()) {
            convertView.setBackgroundResource(R.drawable.ver5_contact_list_selector);
        } else {
            convertView.setBackgroundResource(R.drawable.ver4_account_list_selector);
        }
        return convertView;
    }
}
