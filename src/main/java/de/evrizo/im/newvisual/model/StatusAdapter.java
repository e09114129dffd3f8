/*
 * Backs the status picker list: the constructor caches the current global status message, then
 * builds items from built-in statuses plus the statuses StatusManager reads from its database.
 * getView draws each status and highlights rows by comparing their status byte, text or position
 * with the transport's global status and the cached message. clearAdapter also calls updateStatus,
 * so each rebuild refreshes the cached message. The start position and size of the built-in block
 * are written to static fields on StatusManager.
 */
package de.evrizo.im.newvisual.model;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.StoredStatus;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class StatusAdapter extends BaseAdapter{
	
	private final ArrayList<StoredStatus> items = new ArrayList<StoredStatus>();
	
	/**
	 * Static, so the inflater created by the first construction is shared by every later instance.
	 */
	private static LayoutInflater inflater;
	
	private String globalStatusMessage;
	
	public StatusAdapter() {
		if (inflater == null)
			inflater = ThemeUtils.getInflater(IMplusApp.getInstance());

		updateStatus();
		fillAdapterWithStatuses();
	}
	
	private void fillAdapterWithStatuses() {
		// Counts stored statuses moved to the front; each one shifts the built-in block down by
		// one position.
		int startposBuiltInStatuses = 0;
		int countBuiltInStatuses = 0;
		ArrayList<StoredStatus> statuslist = StatusManager.getInstance().getStatusesFromDB();
		clearAdapter();
		// Online is always added first, so the list is non-empty when insert(0, ...) runs below
		// and that insert is accepted.
		add(new StoredStatus((byte) 1, IMplusApp.getInstance().getString(
				R.string.st_online)));
		countBuiltInStatuses++;
		if (isShowShortenedVersion() == false) {
			add(new StoredStatus((byte) 2, IMplusApp.getInstance().getString(
					R.string.st_away)));
			countBuiltInStatuses++;
			add(new StoredStatus((byte) 3, IMplusApp.getInstance().getString(
					R.string.st_dnd)));
			countBuiltInStatuses++;
			add(new StoredStatus((byte) 7, IMplusApp.getInstance()
					.getString(R.string.st_iamhere)));
			countBuiltInStatuses++;
			add(new StoredStatus((byte) 5, IMplusApp.getInstance().getString(
					R.string.st_invisible)));
			countBuiltInStatuses++;
			add(new StoredStatus((byte) 6, IMplusApp.getInstance().getString(
					R.string.st_offline)));
			countBuiltInStatuses++;
		}

		for (StoredStatus status : statuslist) {
			if (status != null) {
				// Stored statuses with exactly this text go to the front, others after the
				// built-ins. With one such status and the full list, away sits at position 2 and
				// offline at position 6, the positions getView tests.
				if (StringUtils.equals(status.getText(), "On Android with IM+")) {
					insert(0, status);
					startposBuiltInStatuses++;
				} else {
					add(status);
				}
			}
		}
		StatusManager.startposBuiltInStatusesParam = startposBuiltInStatuses;
		StatusManager.countBuiltInStatusesParam = countBuiltInStatuses;
	}
	
	private boolean isShowShortenedVersion() {
		TransportManager transportManager = IMplusApp.getTransport();
		// Shortened only when a Beep account exists and is registered, and either no account is
		// enabled or none is connected or connecting.
		return transportManager != null && transportManager.isBeepAccountExist() &&
				transportManager.isBeepAccountRegistered() &&
				transportManager.isBeepAccountExist() &&
				transportManager.isBeepAccountRegistered() &&
				(transportManager.enabledAccounts(true) == 0 ||
				!transportManager.hasConnectedOrInProgress());
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		StoredStatus status = get(position);
		TransportManager tr = IMplusApp.getTransport();
		StatusViewHolder holder;
		Vector<TransportDescriptor> trDs = tr != null ? tr.getConnectedAccounts(true) : null;
		// Without a transport manager the view is returned as passed, unbound.
		if (tr == null){
			Logger.e("NULL TransportManager at StatusAdapter");
		} else {
			if(convertView == null){
				holder = new StatusViewHolder();
				convertView = inflater.inflate(de.evrizo.implusfull.R.layout.ver4_status_item, null);
				holder.icon = (ImageView)convertView.findViewById(de.evrizo.implusfull.R.id.icon);
				holder.checkboxIcon = (ImageView)convertView.findViewById(de.evrizo.implusfull.R.id.checkboxicon);
				holder.statusView = (TextView) convertView.findViewById(de.evrizo.implusfull.R.id.status_label);
				// The label height is 50 or 35 depending on compact mode and is fixed when the
				// view is created.
				UIUtils.setViewHeight(holder.statusView,SettingsManager.isCompactModeDisabled()? 50: 35);
				convertView.setTag(holder);
			} else {
				holder = (StatusViewHolder)convertView.getTag();
				resetStatusViewAttr(holder);
			}
			if (status != null){
				convertView.setVisibility(View.VISIBLE);
				holder.icon.setImageDrawable(ResourceManager.getImageByGlobalStatus(items.get(position).getStatus()));

				String text = status.getText();
				byte statusByte = status.getStatus();

				holder.statusView.setText(text);
				// Each row is first reset to unselected so a recycled view drops any earlier
				// highlight; the branches below only turn selection on.
				setSelected(false, convertView, holder);

				// status 5 is invisible
				if (!trDs.isEmpty() == true && tr.getGlobalStatus() == 5) {
					if (statusByte == 5) {
						setSelected(true, convertView, holder);
					}
				} else if (!trDs.isEmpty() && StringUtils.isEmpty(globalStatusMessage)) {
					String strPsm = "";
					switch (tr.getGlobalStatus()) {
						case 2: strPsm = getString(R.string.st_away); break;
						case 3: strPsm = getString(R.string.st_dnd); break;
						case 4: strPsm = getString(R.string.st_na); break;
						case 1: strPsm = getString(R.string.st_online); break;
						case 6: strPsm = getString(R.string.st_offline); break;
					}
					if (StringUtils.equals(text, strPsm)) {
						setSelected(true, convertView, holder);
					}
				} else if (StringUtils.equals(text, globalStatusMessage)) {
					if (!trDs.isEmpty() && position != 6) {
						setSelected(true, convertView, holder);
					}
					if (trDs.isEmpty() && position == 6) {
						setSelected(true, convertView, holder);
					}
				} else if (!trDs.isEmpty() && position == 2 && StringUtils.equals(globalStatusMessage,SettingsManager.getPushAutoawayText())) {
					setSelected(true, convertView, holder);
				} else if (trDs.isEmpty() && position == 6){
					setSelected(true, convertView, holder);
				} 
			} else {
				// A null status, which get returns for an out-of-range position, is hidden.
				convertView.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	
	private void setSelected(boolean isSelected, View convertView, StatusViewHolder holder) {
		if (isSelected == true) {
			convertView.setBackgroundResource(ThemeUtils.getStatusListSelector());
			holder.statusView.setTypeface(Typeface.DEFAULT_BOLD);
			holder.statusView.setTextColor(IMplusApp.getInstance().getResources()
					.getColor(ThemeUtils.getActiveStatusColor()));
			holder.checkboxIcon.setImageResource(de.evrizo.implusfull.R.drawable.checkbox);
			holder.checkboxIcon.setVisibility(View.VISIBLE);
		} else {
			convertView.setBackgroundDrawable(null);
			holder.statusView.setTypeface(Typeface.DEFAULT);
			holder.statusView.setTextColor(IMplusApp.getInstance().getResources()
					.getColor(ThemeUtils.getUnactiveStatusColor()));
			holder.checkboxIcon.setImageResource(de.evrizo.implusfull.R.drawable.checkbox_white);
			holder.checkboxIcon.setVisibility(View.INVISIBLE);
		}
	}

	private void resetStatusViewAttr(StatusViewHolder holder){
		holder.checkboxIcon.setImageResource(de.evrizo.implusfull.R.drawable.checkbox_white);
	}
	
	private static String getString(int id) {
		return IMplusApp.getInstance().getResources().getString(id);
	}
	
	public void add(StoredStatus status){
		items.add(status);
	}

	public void insert(int location, StoredStatus status) {
		// location must lie between 0 and size - 1, so appending through insert at size is
		// refused; the status is only logged and dropped.
		if (location >= 0 && location < items.size()) {
			items.add(location, status);
		} else {
			Logger.w("StatusAdapter.insert() called with position outsize array size: pos=" + location
				+ "; size=" + items.size());
		}
	}
	
	public void remove(int position){
		if(position >= 0 && position < items.size())
			items.remove(position);
	}
	
	public StoredStatus get(int position) {
		// Out-of-range positions yield null instead of throwing, which getView and getItemId rely
		// on.
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public Object getItem(int position) {
	    return get(position);
	}
		
	@Override
	public long getItemId(int position) {
        StoredStatus st = get(position);

        // -1 marks a position with no status.
        return st != null ? st.getId() : -1;
	}
		
	@Override
	public int getCount() {
		return items.size();
	}
		
	public void clearAdapter(){
		items.clear();
		// Observers see the empty list at once, and the cached message is refreshed before the
		// list is refilled.
		notifyDataSetChanged();
		updateStatus();
	}

	public void updateStatus() {
		TransportManager tr = IMplusApp.getTransport();
		// Without a transport manager the previous cached message is kept.
		if (tr != null) {
			// status 7 is "I am here"
			if (tr.getGlobalStatus() == 7) {
				globalStatusMessage = IMplusApp.getInstance().getString(R.string.st_iamhere);
			} else {
				// Without a MainActivity instance the global message is used as is; with one, it
				// becomes the offline label whenever no account is connected.
				if (MainActivity.getInstance() == null) {
					globalStatusMessage = tr.getGlobalStatusPsm(-1);
				} else {
					Vector<TransportDescriptor> trDs = tr.getConnectedAccounts(true);
					globalStatusMessage = !trDs.isEmpty() ? tr.getGlobalStatusPsm(-1)
							: getString(R.string.st_offline);
				}
			}
		}
	}

}
