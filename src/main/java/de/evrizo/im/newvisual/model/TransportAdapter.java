/*
 * Fills a transport grid from a list of SimpleIconifiedText entries, choosing the item layout by
 * whether an entry has an optional icon and, if it does, by the primary flag given at
 * construction. A new view is inflated on every call and convertView is never reused.
 */
package de.evrizo.im.newvisual.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.implusfull.R;

import java.util.ArrayList;

public class TransportAdapter extends BaseAdapter{
	
	private final LayoutInflater inflater;

	private boolean isForPrimaryTransports;
	
	private ArrayList<SimpleIconifiedText> items = 
		new ArrayList<SimpleIconifiedText>();
	
	public TransportAdapter(boolean isForPrimaryTransports) {
		this.inflater = ThemeUtils.getInflater(
				IMplusApp.getInstance().getApplicationContext());
		this.isForPrimaryTransports = isForPrimaryTransports;
	}

	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getView, there is no range check: ArrayList.get throws for a position outside the
		// list.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setItems(ArrayList<SimpleIconifiedText> items){
	    // Keeps the caller's list itself, so later changes to it show up here; observers are not
	    // notified.
	    this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SimpleIconifiedText it = null;
		View view = null;
		if (position >= 0 && position < items.size()) {
			it = items.get(position);
        }
		
		if (it == null) {
			// Positions outside the list get an empty layout instead of failing.
			view = inflater.inflate(R.layout.empty, null);
		} else {
			if (it.getOptionalIcon() != null) {
				if (isForPrimaryTransports == true) {
					view = inflater.inflate(R.layout.ver6_top_transport_grid_item, null);
				} else {
					view = inflater.inflate(R.layout.ver6_bottom_transport_grid_item, null);
				}
			} else {
				view = inflater.inflate(R.layout.ver6_import_transport_grid_item, null);
			}
            
			ImageView icon = (ImageView) view.findViewById(R.id.item_icon);
	        // The icon is set only when the entry has an optional icon and the layout contains
	        // item_icon, so the import layout shows whatever image it declares.
	        if (it != null && icon != null && it.getOptionalIcon() != null) {
	        	icon.setImageDrawable(it.getOptionalIcon());
	        }
	        TextView label = (TextView) view.findViewById(R.id.item_label);
	        label.setText(items.get(position).getText());
        }

		return view;

	}
}
