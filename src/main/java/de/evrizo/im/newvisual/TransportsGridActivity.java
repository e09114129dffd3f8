/*
 * Lets the user pick a kind of messaging account to configure from one or two grids of transport
 * icons. show picks the form: on tablet UI the TransportsGridFragment is shown as an untitled
 * dialog over the calling activity, otherwise this activity is started and hosts the same fragment
 * in its layout. The fragment rebuilds both grids on every resume from a fresh
 * TransportsListManager. It dispatches a tapped item by its character key, either to
 * showImportDialog or to a service-specific configuration activity, and after starting one it
 * finishes the hosting activity.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ImportListAdapter;
import de.evrizo.im.model.ImportListItem;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.newvisual.model.SimpleIconifiedText;
import de.evrizo.im.newvisual.model.TransportAdapter;
import de.evrizo.im.util.ImportUtils;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DeviceAccountsManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.TransportsListManager;
import de.evrizo.implusfull.R;
import de.evrizo.inappbilling.items.ProductsCode;

import java.util.ArrayList;

public class TransportsGridActivity extends BaseFragmentActivity {

	/**
	 * Does nothing for a null activity. Both branches use the same fragment class, so grid
	 * behaviour is the same on tablets and phones and only the container differs.
	 */
	public static void show(final FragmentActivity activity) {
		if (activity != null) {
			if (IMplusApp.isTabletUI()) {
				final TransportsGridFragment fragment = new TransportsGridFragment();
				fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
				fragment.show(activity.getSupportFragmentManager(), TransportsGridFragment.TAG);
			} else {
				final Intent in = new Intent(activity, TransportsGridActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(in);
			}
		}
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.transports_grid_fragmnet);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getString(de.evrizo.R.string.select_account_to_configure));
		setSupportActionBar(toolbar);
		// Uses replace rather than add, so when the activity is recreated the fragment restored
		// into the container is swapped for a new one instead of a second copy being stacked on
		// it.
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.transportsGridFragment, new TransportsGridFragment());
		fragmentTransaction.commit();
	}

	/**
	 * Shows a dialog for importing accounts from the device and/or the lite version,
	 * if any of these import sources is available.
	 */
	public static void showImportDialog(final Activity activity) {

		// Returns silently when neither import source is available, so callers can invoke it
		// without checking first.
		if (activity == null) {
			return;
		}
		final boolean showDeviceImport = Utils.isShowDeviceImport();
		final boolean showLiteImport = Utils.isShowLiteImport(activity);
		if (!showDeviceImport && !showLiteImport) {
			return;
		}

		// Prepare array to dialog
		final ArrayList<ImportListItem> importListItems = new ArrayList<ImportListItem>();

		// add device import item if needed
		if (showDeviceImport) {
			// Tag 0 marks the device source and tag 1 the lite source. The click handler switches
			// on these tags, not on list positions, because when only the lite source is offered
			// it sits at position 0. Any other tag would match no case and do nothing.
			final ImportListItem item = new ImportListItem(0,
				activity.getResources().getString(de.evrizo.R.string.import_accounts_from_device),
				ResourceManager.getImageById(R.drawable.icon_android));
			importListItems.add(item);
		}

		// add lite import item if needed
		if (showLiteImport) {
			final ImportListItem itemLite = new ImportListItem(1,
				activity.getResources().getString(de.evrizo.R.string.import_accounts_from_lite),
				ResourceManager.getImageById(R.drawable.widget_logo));
			importListItems.add(itemLite);
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(de.evrizo.R.string.import_exising_accounts_title));

		final ListAdapter adapter = new ImportListAdapter(activity, importListItems);

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int item) {
				// Ignores positions outside the list built above.
				if (item < 0 || item >= importListItems.size()) {
					return;
				}

				final ImportListItem listItem = importListItems.get(item);
				if (listItem != null) {
					switch (listItem.getTag()) {
						case 1:
							ImportUtils.importFromLiteVersion(activity, false);
							break;

						case 0:
							DeviceAccountsManager.getInstance().processDeviceAccountSelection(activity);
							break;
					}
				}
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Serves as the grid content both when embedded and when shown as a dialog. It is the item
	 * click listener for both grids, so onItemClick finds the tapped item through the adapter of
	 * whichever grid is the parent.
	 */
	public static class TransportsGridFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

		private static final String TAG = "transports_grid_tag";

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			// Inflates with the themed inflater obtained from the application context, not with
			// the inflater passed in.
			return ThemeUtils.getInflater(IMplusApp.getInstance().getApplicationContext()).inflate(R.layout.custom_title_adding, container, false);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Rebuilding on every resume means that returning from a configuration or import
			// screen shows the current transport lists.
			initGridViews();
		}

		@Override
		public void onActivityCreated(final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Applies the theme to whichever activity hosts the fragment, which on tablets is the
			// caller of show.
			ThemeUtils.onActivityCreateSetTheme(getActivity());
		}

		/**
		 * Method for initializing and drawing the grids
		 */
		private void initGridViews() {

			final TransportsListManager listManager = new TransportsListManager();

			// top grid view
			final GridView gridViewTop = (GridView) BaseFragmentActivity.findViewById(this, R.id.fragment_transports_grid_view_top);
			// The top grid view is used without a null check, whereas the bottom grid and the
			// separator below are null-checked.
			gridViewTop.setColumnWidth(listManager.getTopGridColumnSize());

			// The boolean passed here and to getSpacing is true for the top grid and false for the
			// bottom one.
			final TransportAdapter adapterTop = new TransportAdapter(true);
			adapterTop.setItems(listManager.getCountryPrimaryTransportsAdapter());
			gridViewTop.setAdapter(adapterTop);

			gridViewTop.setVerticalSpacing(listManager.getSpacing(true));
			gridViewTop.setHorizontalSpacing(listManager.getSpacing(true));
			gridViewTop.setOnItemClickListener(this);

			// bottom grid view
			final GridView gripViewBottom = (GridView) BaseFragmentActivity.findViewById(this, R.id.fragment_transports_grid_view_bottom);
			if (gripViewBottom != null) {
				// If the secondary list is null or empty, the bottom grid and the separator are
				// set to GONE and the top grid stands alone. Otherwise both are made visible and
				// filled the same way as the top grid.
				final ArrayList<SimpleIconifiedText> bottomTransports = listManager.getCountrySecondaryTransportsAdapter();
				// if we have bottom grid
				if (bottomTransports != null && bottomTransports.size() > 0) {
					// show separator of two grids
					final LinearLayout separator = (LinearLayout) BaseFragmentActivity.findViewById(this, R.id.fragment_transports_grids_separator);
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					gripViewBottom.setVisibility(View.VISIBLE);

					gripViewBottom.setColumnWidth(listManager.getBottomGridColumnSize());

					final TransportAdapter adapterBottom = new TransportAdapter(false);
					adapterBottom.setItems(bottomTransports);
					gripViewBottom.setAdapter(adapterBottom);

					gripViewBottom.setVerticalSpacing(listManager.getSpacing(false));
					gripViewBottom.setHorizontalSpacing(listManager.getSpacing(false));
					gripViewBottom.setOnItemClickListener(this);
				} else { // hide grid and separator
					final LinearLayout separator = (LinearLayout) BaseFragmentActivity.findViewById(this, R.id.fragment_transports_grids_separator);
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					gripViewBottom.setVisibility(View.GONE);
				}
			}

		}

		@Override
		public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
			final GridView grid = (GridView) parent;
			final TransportAdapter transportAdapter = (TransportAdapter) grid.getAdapter();
			final SimpleIconifiedText tv = (SimpleIconifiedText) transportAdapter.getItem(position);

			// Each grid item carries a single-character transport key. '?' is the import entry,
			// and any key not matched below goes to the generic TransportConfActivity with its
			// name looked up from TransportManager.
			final char tr = tv.getCharKey();
			// Show import dialog if need it
			if (tr == '?') {
				showImportDialog(getActivity());
			} else {
				final Intent in;
				if (tr == 'B') {
					// Without a purchase, the shop screen is opened and the method returns before
					// finishing anything, so the grid stays open behind the shop.
					if (!IMplusApp.getTransport().isBeepPurchased()) {
						if (getActivity() != null) {
							IAPShopActivity.showBuyItemScreen(getActivity(), ProductsCode.BEEP, "iap-shown-beep-screen", "transports-grid");
						}
						return;
					}
					FlurryManager.logAction("beep-open-conf-dialog", "transports-list");
					in = new Intent(getActivity(), BeepConfActivity.class);
					// The trtoconfigure extra is added only when an account of this kind already
					// exists.
					if (IMplusApp.getTransport().isBeepAccountExist()) {
						in.putExtra("trtoconfigure", String.valueOf(tr));
					}
				} else if (tr == 'F') {
					in = new Intent(getActivity(), FbConfActivity.class);
				} else if (tr == 'G') {
					in = new Intent(getActivity(), GtalkConfActivity.class);
				} else if (tr == '4') {
					in = new Intent(getActivity(), VkConfigurationActivity.class);
					// The '4' branch passes the same three extras as the generic branch but
					// targets VkConfigurationActivity. 'F' and 'G' start their activities with no
					// extras.
					in.putExtra("istrconnected", false);
					in.putExtra("trtoconfigure", String.valueOf(tr));
					in.putExtra("trnametoconfigure", TransportManager.getTransportName(tr));
				} else {
					in = new Intent(getActivity(), TransportConfActivity.class);
					in.putExtra("istrconnected", false);
					in.putExtra("trtoconfigure", String.valueOf(tr));
					in.putExtra("trnametoconfigure", TransportManager.getTransportName(tr));
				}
				startActivity(in);
				// Finishes the hosting activity: this grid activity on phones, and on tablets the
				// activity that called show.
				getActivity().finish();
			}
		}

	}

}
