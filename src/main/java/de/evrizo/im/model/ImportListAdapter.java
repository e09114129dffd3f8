package de.evrizo.im.model;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the import-accounts dialog (icon and title).
 */
public class ImportListAdapter extends ArrayAdapter<ImportListItem> {

    public ImportListAdapter(Activity activity, ArrayList<ImportListItem> items) {
        super(activity, android.R.layout.select_dialog_item, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        ImportListItem item = getItem(position);
        view.setText(item.getTitle());
        view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        return view;
    }
}
