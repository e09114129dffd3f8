/*
 * Supplies icon cells for a transport grid on tablet UI, inflating a fresh view on each call. Each
 * cell's item_icon carries its entry's key character as a Character tag, which ties the view back
 * to the SimpleIconifiedText key.
 */
package de.evrizo.im.newvisual.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.implusfull.R;

import java.util.ArrayList;

public class TransportIconAdapter extends BaseAdapter{
	
	private final LayoutInflater inflater;
	
	protected ArrayList<SimpleIconifiedText> items = 
		new ArrayList<SimpleIconifiedText>();

	public TransportIconAdapter() {
		super();
		this.inflater = ThemeUtils.getInflater(
				IMplusApp.getInstance().getApplicationContext());
	}

	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// No range check here; an out-of-range position throws from ArrayList.get.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setItems(ArrayList<SimpleIconifiedText> items){
	    this.items = items;
	}
	
	public void add(SimpleIconifiedText it){
	    // Appends without notifying observers.
	    items.add(it);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SimpleIconifiedText it = null;

		if (position >= 0 && position < items.size()) {
			it = items.get(position);
        }

		if (it == null) {
			// Positions outside the list get an empty layout.
			convertView = inflater.inflate(R.layout.empty, null);
		} else {
			// Outside tablet UI no view is built and convertView is returned exactly as passed in.
			if (IMplusApp.isTabletUI()) {
				// Entries with an optional icon show it; the others use the import layout when
				// their action is 1 and the more layout otherwise.
				if (it.getOptionalIcon() != null) {
					convertView = inflater.inflate(R.layout.ver6_tablet_transport_grid_item, null);
					ImageView im = (ImageView) convertView.findViewById(R.id.item_icon);
					im.setImageDrawable(it.getOptionalIcon());
					im.setTag(Character.valueOf(it.getCharKey()));
				} else {
					// action 1 is the import item
					if (it.getAction() == 1) {
						convertView = inflater.inflate(R.layout.ver6_tablet_import_grid_item, null);
					} else {
						convertView = inflater.inflate(R.layout.ver6_tablet_more_grid_item, null); 
					}
					ImageView im = (ImageView) convertView.findViewById(R.id.item_icon);
					im.setTag(Character.valueOf(it.getCharKey()));
				}

			}
        }

		return convertView;

	}
}
