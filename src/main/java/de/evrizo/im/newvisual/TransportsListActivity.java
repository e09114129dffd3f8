/*
 * Shows the list of messaging transports a user can add and opens the settings screen for the one
 * that is tapped. onCreate fills a private adapter with one entry per transport, each holding a
 * display name, a one-letter key and an icon. The beep entry is left out once a beep account is
 * registered. Tapping an entry reads its key in onItemClick, picks the settings screen from that
 * key, starts it and closes this list. Moving a keyboard or trackball selection turns the label of
 * the selected row bold and sets the labels of its two neighbours back to normal.
 */
package de.evrizo.im.newvisual;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.SimpleIconifiedText;
import de.evrizo.im.util.managers.ExtrasManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import java.util.ArrayList;

public class TransportsListActivity extends IMplusListActivity implements AdapterView.OnItemClickListener {

	/**
	 * Created and filled in onCreate before setListAdapter. onItemClick later looks up tapped rows
	 * in it by position.
	 */
	private TransportAdapter transportsAdapter;

	/**
	 * Taken from getListView after the adapter is set. The selection listener reads positions and
	 * child views from it.
	 */
	private ListView transportsListView;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// show the beep promo dialog once, if no beep account exists yet
		if (!SettingsManager.wasBeepPromoShowed() && !IMplusApp.getTransport().isBeepAccountExist()) {
			// Dialog id 14 must match the id that onCreateDialog checks, or the promo dialog is
			// never built.
			showDialog(14);
		}
		setContentView(R.layout.custom_title_adding);

		transportsAdapter = new TransportAdapter(this);

		// Because this entry is optional, adapter positions depend on it: with no beep account the
		// beep entry is row 0, otherwise the next entry moves up to row 0. That is why click
		// handling goes by the stored char key and not by the row index.
		if (!IMplusApp.getTransport().isBeepAccountRegistered()) {
			transportsAdapter.add(new SimpleIconifiedText(getString(R.string.service_detailed_name_beep),
					'B', null, ResourceManager.getImageById(R.drawable.beep_onl)));
		}
		// Each of the remaining entries is always added, in the order shown, which is the order
		// the user sees. The char key is what onItemClick and TransportManager use to tell
		// transports apart, so each key here must stay unique.
		transportsAdapter.add(new SimpleIconifiedText(getString(R.string.service_detailed_name_msn),
				'M', null, ResourceManager.getImageById(R.drawable.msn_onl)));
		
		transportsAdapter.add(new SimpleIconifiedText(getString(R.string.service_detailed_name_facebook),
				'F', null, ResourceManager.getImageById(R.drawable.facebook_onl)));

		transportsAdapter.add(new SimpleIconifiedText(getString(R.string.service_detailed_name_gtalk),
				'G', null, ResourceManager.getImageById(R.drawable.gtalk_onl)));

		transportsAdapter.add(new SimpleIconifiedText(getString(R.string.service_detailed_name_skype),
				'K', null, ResourceManager.getImageById(R.drawable.skype_onl)));

		transportsAdapter.add(new SimpleIconifiedText(getString(R.string.service_detailed_name_yahoo),
				'Y', null, ResourceManager.getImageById(R.drawable.yahoo_onl)));

		transportsAdapter.add(new SimpleIconifiedText(getString(R.string.service_detailed_name_icq),
				'I', null, ResourceManager.getImageById(R.drawable.icq_onl)));

		transportsAdapter.add(new SimpleIconifiedText(getString(R.string.service_detailed_name_aol),
				'A', null, ResourceManager.getImageById(R.drawable.aim_onl)));

		transportsAdapter.add(new SimpleIconifiedText(getString(R.string.service_detailed_name_mailru),
				'R', null, ResourceManager.getImageById(R.drawable.mail_ru_onl)));

		transportsAdapter.add(new SimpleIconifiedText(getString(R.string.service_detailed_name_vkontakte),
				'V', null, ResourceManager.getImageById(R.drawable.vk_onl)));

		transportsAdapter.add(new SimpleIconifiedText(getString(R.string.service_detailed_name_odnoklasniki),
				'O', null, ResourceManager.getImageById(R.drawable.ok_onl)));
		
		transportsAdapter.add(new SimpleIconifiedText(getString(R.string.service_detailed_name_yandex),
				'X', null, ResourceManager.getImageById(R.drawable.yandex_onl)));

		transportsAdapter.add(new SimpleIconifiedText(getString(R.string.service_detailed_name_jabber),
				'J', null, ResourceManager.getImageById(R.drawable.jabber_onl)));
		
		transportsAdapter.add(new SimpleIconifiedText(getString(R.string.service_detailed_name_myspace),
				'P', null, ResourceManager.getImageById(R.drawable.myspace_onl)));

		setListAdapter(transportsAdapter);

		transportsListView = getListView();
		// A cache colour hint of 0 makes the list draw its scrolling cache without a solid colour,
		// so the window background stays visible while scrolling.
		transportsListView.setCacheColorHint(0);

		// Put an event listener for the transports list
		transportsListView.setOnItemClickListener(this);

		// Set the selected transport label bold in the list
		transportsListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Only the selected row and the rows just above and below it are changed, because
			// selection moves one row at a time. Example: pos 2 with 5 children makes child 2 bold
			// and resets children 1 and 3. At pos 0 there is no row above, so only child 1 is
			// reset, and only if it exists. When pos + 1 equals count the last child is selected
			// and no row below is reset.
			public void onItemSelected(AdapterView<?> listView, View view, int position, long id) {
				int pos = transportsListView.getSelectedItemPosition();
				int count = transportsListView.getChildCount();
				if (pos == 0) {
					View v1 = transportsListView.getSelectedView();
					((TextView) v1.findViewById(R.id.transport_label)).setTypeface(Typeface.DEFAULT_BOLD);
					// make next item normal
					if (count > 1) {
						View v = transportsListView.getChildAt(pos + 1);
						((TextView) v.findViewById(R.id.transport_label)).setTypeface(Typeface.DEFAULT);
					}
				} else if (pos >= 1 && pos < count) {
					View v1 = transportsListView.getSelectedView();
					((TextView) v1.findViewById(R.id.transport_label)).setTypeface(Typeface.DEFAULT_BOLD);
					View v = transportsListView.getChildAt(pos - 1);
					((TextView) v.findViewById(R.id.transport_label)).setTypeface(Typeface.DEFAULT);
					if (pos + 1 < count) {
						v = transportsListView.getChildAt(pos + 1);
						((TextView) v.findViewById(R.id.transport_label)).setTypeface(Typeface.DEFAULT);
					}
				}
			}

			// Do nothing
			public void onNothingSelected(AdapterView<?> listView) {
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than 14 goes to the framework's default handling.
		return id == 14 ? new BeepPromoDialog(this) : super.onCreateDialog(id);
	}

	// when one of the transports is selected
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The adapter's getItem returns the stored SimpleIconifiedText, so this cast always
		// matches the entries added in onCreate.
		SimpleIconifiedText tv = (SimpleIconifiedText) transportsAdapter.getItem(position);
		char tr = tv.getCharKey();

		Intent in;
		// Each choice below starts a settings screen. The beep and 'F' entries have their own
		// screens, and every other key shares TransportConfActivity.
		if (tr == 'B') {
			FlurryManager.logAction("beep-open-conf-dialog", "transports-list");
			// show beep configuration panel
			in = new Intent(this, BeepConfActivity.class);
			// pass the transport if a beep account already exists
			if (IMplusApp.getTransport().isBeepAccountExist()) {
				// The key is passed only when a beep account already exists. Otherwise the intent
				// carries no transport key.
				in.putExtra(ExtrasManager.TR_TO_CONFIGURE_KEY, String.valueOf(tr));
			}
		} else if (tr == 'F') {
			in = new Intent(this, FbConfActivity.class);
		} else {
			in = new Intent(this, TransportConfActivity.class);
			// The generic screen gets three extras: a not-connected flag, the key as a
			// one-character string, and the name that TransportManager returns for that key.
			in.putExtra("istrconnected", false);
			in.putExtra(ExtrasManager.TR_TO_CONFIGURE_KEY, String.valueOf(tr));
			in.putExtra("trnametoconfigure", TransportManager.getTransportName(tr));
		}

		// we open a conf manager for transport
		startActivity(in);
		// The list is closed after the settings screen starts, so going back from that screen does
		// not return here.
		finish();
	}

	/**
	 * A plain list adapter backed by an ArrayList. Item ids are the row positions, and add only
	 * appends, so rows show in the order added.
	 */
	private class TransportAdapter extends BaseAdapter {

		private final LayoutInflater inflater;

		private final ArrayList<SimpleIconifiedText> items;

		public TransportAdapter(Context context) {
			// The inflater comes from the application context and not from the context passed in,
			// which is not stored.
			inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			items = new ArrayList<SimpleIconifiedText>();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A new row view is inflated on every call and convertView is not used. Icon and label
			// both come from the item at the same position.
			view = inflater.inflate(R.layout.ver4_transport_item, null);

			ImageView avatar = (ImageView) view.findViewById(R.id.icon);
			avatar.setImageDrawable(items.get(position).getOptionalIcon());

			TextView label = (TextView) view.findViewById(R.id.transport_label);
			label.setText((items.get(position)).getText());

			return view;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * The position doubles as the id, so ids change whenever entries are added or left out.
		 */
		public long getItemId(int position) {
			return position;
		}

		public void add(SimpleIconifiedText it) {
			items.add(it);
		}
	}
}
