package de.evrizo.im.model;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of device accounts (icon and account name) for a selection dialog.
 */
public class DeviceAccountsTypesListAdapter extends ArrayAdapter<DeviceAccountType> {

    public DeviceAccountsTypesListAdapter(Activity activity, List<DeviceAccountType> types) {
        super(activity, android.R.layout.select_dialog_item, android.R.id.text1, types);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        DeviceAccountType type = getItem(position);
        view.setText(type.getName());
        view.setCompoundDrawablesWithIntrinsicBounds(type.getIcon(), null, null, null);
        return view;
    }
}
