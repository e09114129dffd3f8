package de.evrizo.im.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;

import java.util.Hashtable;

/**
 * Imports the accounts of the Lite edition, read through its data provider. Dialog ids: 41 asks
 * to switch off the Lite master password first, 42 offers the import, 43 offers it on first start.
 */
public class ImportUtils {

	public static final String LITE_PROVIDER_AUTHORITY = "de.evrizo.impluslite.DataContentProvider";

	private static Uri liteUri(String path) {
		return Uri.parse("content://" + LITE_PROVIDER_AUTHORITY + "/" + path);
	}

	/**
	 * Shows the import dialog, or the master password notice when the Lite edition keeps its
	 * passwords encrypted.
	 */
	@SuppressWarnings("deprecation")
	public static void importFromLiteVersion(Activity activity, boolean firstImport) {
		activity.showDialog(isLiteMasterPasswordSet(activity) ? 41 : firstImport ? 43 : 42);
	}

	private static boolean isLiteMasterPasswordSet(Activity activity) {
		boolean result = false;
		Cursor c = activity.getContentResolver().query(liteUri("masterpassword"), null, null, null, null);
		if (c != null) {
			try {
				int idx = c.getColumnIndex("value");
				result = idx >= 0 && c.moveToFirst() && Boolean.parseBoolean(c.getString(idx));
			} finally {
				c.close();
			}
		}
		return result;
	}

	public static Dialog createImportFromLiteDialog(final Activity activity) {
		return createImportDialog(activity, false);
	}

	public static Dialog createFirstImportFromLiteDialog(final Activity activity) {
		return createImportDialog(activity, true);
	}

	private static Dialog createImportDialog(final Activity activity, final boolean firstImport) {
		return new SafeAlertDialog.Builder(activity, "Import from Lite").setTitle(R.string.import_exising_accounts_title)
				.setMessage(R.string.import_accounts_from_lite).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final int count = importAccounts(activity);
						Logger.i("Accounts imported from Lite: " + count);
						SettingsManager.setBooleanProperty("importfromlitedone", true);
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// the offer on first start is made once
						if (firstImport) {
							SettingsManager.setBooleanProperty("importfromlitedone", true);
						}
					}
				}).create();
	}

	public static Dialog createDisableMasterPasswordDialog(Activity activity) {
		return new SafeAlertDialog.Builder(activity, "Lite master password").setTitle(R.string.master_password)
				.setMessage(R.string.import_lite_disable_master_password).setPositiveButton(R.string.ok, null).create();
	}

	/**
	 * Copies the account rows of the Lite edition into this app's settings and transports.
	 * Encrypted (blob) values are not taken.
	 */
	private static int importAccounts(Activity activity) {
		int count = 0;
		Cursor c = activity.getContentResolver().query(liteUri("get_table"), null, "TRANSPORT_SETTINGS", null, null);
		if (c == null) {
			return count;
		}
		try {
			while (c.moveToNext()) {
				final ContentValues values = new ContentValues();
				final Hashtable<String, String> params = new Hashtable<String, String>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					int type = c.getType(i);
					if (type != Cursor.FIELD_TYPE_NULL && type != Cursor.FIELD_TYPE_BLOB) {
						values.put(c.getColumnName(i), c.getString(i));
						params.put(c.getColumnName(i), c.getString(i));
					}
				}
				if (params.containsKey("tr") && params.containsKey("login") && TransportSettings.getInstance().addOrUpdateAccount(values, null)) {
					IMplusApp.getTransport().addNewTransport(params);
					count++;
				}
			}
		} finally {
			c.close();
		}
		return count;
	}
}
