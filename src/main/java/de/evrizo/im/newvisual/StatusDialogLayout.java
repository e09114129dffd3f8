/*
 * Builds the status picker that is shown either inside a dialog or as the whole content of the
 * widget's activity, and applies the status the user taps. The constructor fills the shared
 * StatusAdapter with built-in statuses and then the stored ones, and records in StatusManager
 * where the built-ins start and how many there are. The click handler uses those two values to
 * send an empty message for built-ins, then changes the global status through the
 * TransportManager. After that it closes the dialog kept as this view's tag, or finishes the
 * activity in widget mode. In dialog mode the tag must already hold the Dialog before any tap, or
 * the casts fail.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.StatusAdapter;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.StoredStatus;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.Vector;

public class StatusDialogLayout extends LinearLayout
{
	/**
	 * Current activity
	 */
	private Activity currentActivity;
	
	/**
	 * Whether the layout is shown by the status widget
	 */
	private static boolean isWidget;

	/**
	 * The layout of the open status dialog; null while no dialog shows it.
	 */
	private static StatusDialogLayout instance;
	
	/**
	 * Set custom data for layout
	 * 
	 * @param context current activity
	 * @param showInWidget true when shown by the status widget
	 */
	public StatusDialogLayout(final Activity context, final boolean showInWidget) {
		super(context);
		if (context != null) {
			currentActivity = context;
			// Static, so it holds the mode of the most recently constructed layout and is read by
			// every instance's click handlers.
			isWidget = showInWidget;
			if (!showInWidget) {
				// Widget layouts are never published here, so getInstance only ever returns a
				// dialog-mode layout.
				instance = this;
			}
			final StatusManager statusManager = StatusManager.getInstance();
			int startposBuiltInStatuses = 0;
			int countBuiltInStatuses = 0;
	
			ArrayList<StoredStatus> statuslist = statusManager.getStatusesFromDB();
			StatusAdapter statusAdapter = statusManager.getStatusAdapter();
	
			// The adapter belongs to StatusManager and outlives this view, so it is emptied before
			// each rebuild to avoid duplicate rows.
			statusAdapter.clearAdapter();
	
			// There will be always the status Online...
			statusAdapter.add(new StoredStatus((byte) 1, context.getString(R.string.st_online)));
			countBuiltInStatuses++;
	
			// Without connected transports besides beep, only Online is listed and the built-in
			// count stays 1; otherwise it becomes 6.
			if (IMplusApp.getTransport().hasConnectedTransportsBesidesBeep()) {
				statusAdapter.add(new StoredStatus((byte) 2, context.getString(R.string.st_away)));
				countBuiltInStatuses++;
	
				statusAdapter.add(new StoredStatus((byte) 3, context.getString(R.string.st_dnd)));
				countBuiltInStatuses++;
	
				statusAdapter.add(new StoredStatus((byte) 7, context.getString(R.string.st_iamhere)));
				countBuiltInStatuses++;
	
				statusAdapter.add(new StoredStatus((byte) 5, context.getString(R.string.st_invisible)));
				countBuiltInStatuses++;
	
				statusAdapter.add(new StoredStatus((byte) 6, context.getString(R.string.st_offline)));
				countBuiltInStatuses++;
			}
	
			for (StoredStatus status : statuslist) {
				// Each stored status with exactly this text moves to the top, and every such move
				// pushes the built-ins one row down. Example: with two such entries and six
				// built-ins, the built-ins occupy positions 2 to 7.
				if (status.getText().equals("On Android with IM+")) {
					statusAdapter.insert(0, status);
					startposBuiltInStatuses++;
				} else {
					statusAdapter.add(status);
				}
			}
			// These statics are the only link between this list layout and the click handler
			// below, which reads them back at tap time.
			StatusManager.startposBuiltInStatusesParam = startposBuiltInStatuses;
			StatusManager.countBuiltInStatusesParam = countBuiltInStatuses;
	
			View.inflate(context, R.layout.ver4_statusdialog, this);

			final ListView listView = ((ListView) findViewById(R.id.statuseslist));
			listView.setAdapter(statusAdapter);
	
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
	
					String psm = statusManager.getStatusAdapter().get(position).getText();
					// A tap inside the built-in range, e.g. position 3 when the range is 2 to 7,
					// sends an empty message instead of the row's label.
					if (position >= StatusManager.startposBuiltInStatusesParam && position < StatusManager.startposBuiltInStatusesParam + StatusManager.countBuiltInStatusesParam) {
						psm = "";
					}
	
					final byte newStatus = statusManager.getStatusAdapter().get(position).getStatus();
					FlurryManager.logAction("select-psm", currentActivity.getClass().getSimpleName());
					Logger.d("Previous status: " + IMplusApp.getTransport().getGlobalStatus());
					Logger.d("New selected status: " + newStatus);
	
					if (newStatus == 7) { // user select I am here
						// status
						
						if (!SettingsManager.getBooleanProperty("AGREED_LOCATION_SHARE", false)) {
							// showDialog returns at once, so the re-check below still sees the old
							// setting. The rest of this branch runs only when agreement was
							// already stored; otherwise the agreement dialog takes over.
							if (!currentActivity.isFinishing()) {
								// location sharing agreement dialog
								currentActivity.showDialog(5);
							}
						}
	
						if (SettingsManager.getBooleanProperty("AGREED_LOCATION_SHARE", false)) {
							boolean isProviderEnabled = false;
							try {
								isProviderEnabled = Utils.isLocationEnabled();
							} catch (Exception e) {
								Logger.w("LocationManager.isProviderEnabled(); ", e);
							}
	
							if (isProviderEnabled) {
								// gps is already enabled
								FlurryManager.logEvent("im-here-status");
	
								// enable gps and network location listeners
								Utils.enableLocationListeners();
							} else {
								// Posted to the main handler and shown on whichever activity is
								// active then, because this layout's own dialog or activity is
								// closed just below.
								IMplusApp.mHandler.post(new Runnable() {
									public void run() {
										Activity activeActivity = IMplusApp.getActiveActivity();
										if (activeActivity != null && !activeActivity.isFinishing()) {
											// gps is disabled dialog
											activeActivity.showDialog(6);
										}
									}
								});
							}

							// In dialog mode this layout lives in the dialog kept as its tag. In widget
							// mode it is the whole activity, so the activity is finished instead.
							if (!isWidget) {
								((Dialog) getTag()).dismiss();
							} else {
								((Activity)currentActivity).finish();
							}
						}
					} else if (newStatus == 6) { // user select offline
						// status
						// disable location listeners if needed
						Utils.disableLocationListeners();
	
						// Only dialog mode disconnects every transport; in widget mode the
						// activity is just finished.
						if (!isWidget) {
							TransportManager tmanager = IMplusApp.getTransport();
	
							tmanager.disconnectAll(false);
							((Dialog) getTag()).dismiss();
						} else {
							((Activity)currentActivity).finish();
						}
					} else {
						// disable location listeners if needed
						Utils.disableLocationListeners();
	
						TransportManager tmanager = IMplusApp.getTransport();
						if (tmanager != null && newStatus != 6) {
							// when the user selects online, away, ...
							Vector<TransportDescriptor> connectedList = tmanager.getConnectedAccounts(true);
							// With nothing connected, dialog mode lets MainActivity offer to
							// connect with the chosen status. Widget mode stores the status and
							// starts auto-connect itself.
							if (connectedList.isEmpty()) {
								if (!isWidget) {
									if (MainActivity.getInstance() != null) {
										MainActivity.getInstance().showConnectAllDialog(newStatus, psm);
									}
								} else {
									tmanager.setGlobalStatus(newStatus, psm, false);
									tmanager.startAutoConnect();
								}
							} else {
								if (tmanager.isAnyInPush()) {
									IMplusApp.isStatusChangedInPush = true;
								}
								// The third argument is whether any transport is connected right
								// now.
								tmanager.setGlobalStatus(newStatus, psm, tmanager.hasConnectedTransports());
								if (isWidget && !tmanager.hasConnectedTransports()) {
									tmanager.startAutoConnect();
								}
							}
						}
						if (!isWidget) {
							((Dialog) getTag()).dismiss();
						} else {
							((Activity)currentActivity).finish();
						}
					}
					// At most one of these three notices is shown, checked in this order. The
					// isFinishing guards keep them off an activity that is already closing.
					if (newStatus == 5
							&& !SettingsManager.getBooleanProperty("DONNOT_SHOW_INV_STATUS_NOTIF", false)
							&& IMplusApp.getTransport().hasAccountWithUnsupportedStatus((byte) 5)) {
						if (!currentActivity.isFinishing()) {
							currentActivity.showDialog(7);
						}
					} else if (newStatus == 3
							&& !SettingsManager.getBooleanProperty("DONNOT_SHOW_DND_STATUS_NOTIF", false)
							&& IMplusApp.getTransport().hasAccountWithUnsupportedStatus((byte) 3)) {
						if (!currentActivity.isFinishing()) {
							currentActivity.showDialog(9);
						}
					} else if (newStatus != 1
							&& !SettingsManager.getBooleanProperty("beepstatusnotif", false)
							&& IMplusApp.getTransport().isBeepAccountExist()) {
						// Status 7 has its own label; every other status takes its message from
						// ResourceManager.
						String message = newStatus != 7 ? IMplusApp.getInstance().getString(ResourceManager.getPsmByStatus(newStatus))
								: IMplusApp.getInstance().getString(R.string.st_iamhere);
						if (!currentActivity.isFinishing()) {
							Dialog dialog = IMplusActivity.createInformDialogForUser(currentActivity, R.string.beep_status_warning, message,
									IMplusApp.getInstance().getString(R.string.service_detailed_name_beep), "beepstatusnotif");
							dialog.show();
						}
					}
	
					// With no accounts configured, the account list opens with the add flow
					// requested.
					if (!IMplusApp.getTransport().hasConfiguredAccounts()) {
						Intent in = new Intent(currentActivity, TransportsListActivity.class);
						in.putExtra("add-pressed", true);
						currentActivity.startActivity(in);
					}
	
					statusManager.getStatusAdapter().notifyDataSetChanged();
					statusManager.getStatusAdapter().updateStatus();
				}
			});
			// On tablet UI the context menu for the list is served by the active activity, not by
			// this view.
			if (IMplusApp.getActiveActivity() != null && IMplusApp.isTabletUI()) {
				IMplusApp.getActiveActivity().registerForContextMenu(listView);
				listView.setOnCreateContextMenuListener(IMplusApp.getActiveActivity());
			}
			// Captured once at construction; if MainActivity did not exist then, both buttons
			// below do nothing when tapped.
			final MainActivity activity = MainActivity.getInstance();
			Button createStatusButton = ((Button) findViewById(R.id.create_new_statuses));
			if (!isWidget) {
				createStatusButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (activity != null) {
							((Dialog) getTag()).dismiss();
							Bundle extras = new Bundle();
							// The editor starts from Online with an empty message.
							extras.putByte("globalstatus", (byte) 1);
							extras.putString("globalstatuspsm", "");
							EditGlobalStatusActivity.show(activity, extras);
						}
					}
				});
			} else {
				createStatusButton.setVisibility(View.GONE);
			}
	
			Button manageStatusesButton = ((Button) findViewById(R.id.manage_all_statuses));
			if (!isWidget) {
				if (IMplusApp.isTabletUI()) {
					manageStatusesButton.setVisibility(View.GONE);
				} else {
					manageStatusesButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (activity != null) {
								CustomStatusesActivity.show(activity);
								((Dialog) getTag()).dismiss();
							}
						}
					});
				}
			} else {
				manageStatusesButton.setVisibility(View.GONE);
			}
			
		}
	}

	/**
	 * Returns null while no dialog-mode layout is attached.
	 */
	public static StatusDialogLayout getInstance() {
		return instance;
	}

	public StatusAdapter getStatusAdapter() {
		return StatusManager.getInstance().getStatusAdapter();
	}

	/**
	 * Takes a position in the shared adapter, which counts the moved entries and the built-ins,
	 * not an index into the stored list.
	 */
	public void removeStatus(int position) {
		getStatusAdapter().remove(position);
		getStatusAdapter().notifyDataSetChanged();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cleared only if no newer dialog layout has replaced this one.
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * Layout-inflation constructors skip all setup: no adapter, no listeners, and currentActivity
	 * stays null.
	 */
	public StatusDialogLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StatusDialogLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
