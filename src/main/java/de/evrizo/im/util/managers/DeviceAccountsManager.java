/*
 * Finds accounts registered on the device that the app has not configured, lists them with icons,
 * and opens the app's setup screen for the one the user picks. notAddedAccountsCount fills the
 * notConfiguredAccounts list that the other three methods read, so it must run first. Until it
 * does, those methods return null or do nothing. The dialog uses the clicked index directly on
 * that list, so the adapter entries from getDeviceAccountTypes must stay in the same order.
 */
package de.evrizo.im.util.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.DeviceAccountType;
import de.evrizo.im.model.DeviceAccountsTypesListAdapter;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.GtalkConfActivity;
import de.evrizo.im.newvisual.TransportConfActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.implusfull.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DeviceAccountsManager {
    // <editor-fold defaultstate="collapsed" desc="preVariables">
    private static volatile DeviceAccountsManager instance = null;
    /**
     * Rebuilt by every count call, and holds fresh Account copies of the device accounts that
     * still need setup.
     */
    private ArrayList<Account> notConfiguredAccounts = null;
    /**
     * Obtained from the application context in the constructor and kept for the life of the
     * instance.
     */
    private AccountManager accountManager = null;

    // </editor-fold>

    public DeviceAccountsManager() {
        instance = this;
        accountManager = AccountManager.get(IMplusApp.getInstance().getApplicationContext());
    }

    /**
     * Double-checked creation: the constructor itself assigns the shared field, so this method
     * only triggers construction under the class lock.
     */
    public static DeviceAccountsManager getInstance() {
        if (instance == null) {
            synchronized (DeviceAccountsManager.class) {
                if (instance == null)
                    new DeviceAccountsManager();
            }
        }
        return instance;
    }

    /**
     * Counts the device accounts that still need setup. It returns 0 without touching the stored
     * list when the transport manager or the account manager is missing, or when reading the
     * accounts throws.
     */
    public int notAddedAccountsCount() {
        int counter = 0;

        TransportManager trmg = IMplusApp.getTransport();
        if (trmg != null && accountManager != null) {
            // iterating through Device accounts
            Account[] deviceAccounts = null;
            try {
                deviceAccounts = accountManager.getAccounts();
            } catch (Throwable t) {
                Logger.d("DeviceAccountsManager getAccounts error", t);
                return counter;
            }

            // getting application accounts
            ArrayList<Account> cfgAccounts = trmg.getConfiguredAccounts();

            // Clearing instead of appending means each call reflects only the current scan.
            if (notConfiguredAccounts == null)
                notConfiguredAccounts = new ArrayList<Account>();
            else
                notConfiguredAccounts.clear();

            for (int i = 0; i < deviceAccounts.length; i++) {
                Account dAcc = deviceAccounts[i];
                if (dAcc != null) {
                    boolean found = (false); // found the same account in app configuration
                    Logger.v("Device Account type : " + dAcc.type + ", name: " + dAcc.name);
                    // Only the second recognized type string is compared with configured accounts.
                    // The skipped types and the unknown types are just logged, so they never enter
                    // the list.
                    if (StringUtils.equalsIgnoreCase(dAcc.type, "com.skype.contacts.sync")) {
                        // Skype accounts are skipped
                    } else if (StringUtils.equalsIgnoreCase(dAcc.type, "com.yahoo.mobile.client.share.sync")) {
                        // Yahoo account
                        char appType = 'Y';
                        // A device account counts as configured when a configured account has the
                        // same name, ignoring case, and a type string starting with 'Y'. For
                        // example, "User1" on the device matches a configured "user1" of that
                        // type.
                        for (int j = 0; j < cfgAccounts.size(); j++) {
                            Account cfgAcc = cfgAccounts.get(j);

                            if( cfgAcc != null && StringUtils.equalsIgnoreCase(dAcc.name, cfgAcc.name ) && appType == cfgAcc.type.charAt(0)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            Logger.v(" - account do not exist in application, type: " + dAcc.type + ", name: " + dAcc.name);
                            // A new Account is built from the name and type instead of storing the
                            // device's own object.
                            notConfiguredAccounts.add(new Account(dAcc.name, dAcc.type));
                        }
                    } else if (StringUtils.equalsIgnoreCase(dAcc.type, "com.icq.mobile.client")) {
                        Logger.d(" - skip ICQ account");
                    } else if (StringUtils.equalsIgnoreCase(dAcc.type, "com.facebook.auth.login")) {
                        Logger.d(" - skip FB account");
                    } else {
                        Logger.v(" - account is not supported by IM+ , name: " + dAcc.name);
                    }
                }
            }

            // The list cannot be null here, because it was just created or cleared.
            counter = notConfiguredAccounts != null ? notConfiguredAccounts.size() : 0;
        }
        return counter;
    }

    /**
     * Returns null before the count has run. Otherwise it returns a possibly empty list of the
     * names whose type is exactly "com.google".
     */
    public List<String> getDeviceGoogleAccounts() {
        List<String> result = null;
        if (notConfiguredAccounts != null) {
            result = new ArrayList<String>();
            for (Account accItem : notConfiguredAccounts) {
                if (accItem != null && StringUtils.equals(accItem.type, "com.google")) {
                    result.add(accItem.name);
                }
            }
        }
        return result;
    }

    /**
     * Builds one entry per stored account in list order. trID and drawable are declared outside
     * the loop, so an account matching none of the branches reuses the previous entry's values, or
     * '\0' and null if it comes first.
     */
    public List<DeviceAccountType> getDeviceAccountTypes(Activity activity) {
        List<DeviceAccountType> result = null;

        if (notConfiguredAccounts != null) {
            char trID = '\0';
            Drawable drawable = null;
            result = new ArrayList<DeviceAccountType>(notConfiguredAccounts.size());
            for (Account accItem : notConfiguredAccounts) {
                if (accItem != null) {
                    if (StringUtils.equals(accItem.type, "com.skype.contacts.sync")) {
                        trID = 'K';
                        drawable = activity.getResources().getDrawable(R.drawable.skype_onl);
                    } else if (StringUtils.equals(accItem.type, "com.yahoo.mobile.client.share.sync")) {
                        trID = 'Y';
                        drawable = activity.getResources().getDrawable(R.drawable.yahoo_onl);
                    } else if (StringUtils.equals(accItem.type, "com.icq.mobile.client")) {
                        trID = 'I';
                        drawable = activity.getResources().getDrawable(R.drawable.icq_onl);
                    }
                    result.add(new DeviceAccountType(trID, accItem.name, drawable));
                }
            }
        }
        return result;
    }

    /**
     * Does nothing before the count has run. The click handler reads notConfiguredAccounts when
     * the click happens, so a count call made while the dialog is open changes what each index
     * refers to.
     */
    public void processDeviceAccountSelection(final Activity activity) {
        if (notConfiguredAccounts != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(de.evrizo.R.string.select_account_to_configure));
            DeviceAccountsTypesListAdapter adapter = new DeviceAccountsTypesListAdapter(activity,
                    getDeviceAccountTypes(activity));

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // The account type picks the transport character and display name. An
                    // unmatched type leaves '\0' and an empty name, and still opens the general
                    // configuration activity.
                    char trToConfigure = '\0';
                    String trNameToConfigure = "";
                    Account acc = notConfiguredAccounts.get(item);
                    if (StringUtils.equals(acc.type, "com.google")) {
                        trToConfigure = 'G';
                        trNameToConfigure = activity.getResources().getString(
                                de.evrizo.R.string.service_detailed_name_gtalk);
                    } else if (StringUtils.equals(acc.type, "com.skype.contacts.sync")) {
                        trToConfigure = 'K';
                        trNameToConfigure = activity.getResources().getString(
                                de.evrizo.R.string.service_detailed_name_skype);
                    } else if (StringUtils.equals(acc.type, "com.yahoo.mobile.client.share.sync")) {
                        trToConfigure = 'Y';
                        trNameToConfigure = activity.getResources().getString(
                                de.evrizo.R.string.service_detailed_name_yahoo);
                    } else if (StringUtils.equals(acc.type, "com.icq.mobile.client")) {
                        trToConfigure = 'I';
                        trNameToConfigure = activity.getResources().getString(
                                de.evrizo.R.string.service_detailed_name_icq);
                    }
                    Intent configureAccountIntent;
                    // 'G' gets its own configuration activity, and every other value, including
                    // '\0', goes to TransportConfActivity.
                    if (trToConfigure == 'G')
                        configureAccountIntent = new Intent(activity, GtalkConfActivity.class);
                    else
                        configureAccountIntent = new Intent(activity, TransportConfActivity.class);
                    // The extras tell the setup screen that the transport is not connected. They
                    // also prefill the transport id as a one-character string, its display name,
                    // and the device account name as the login.
                    configureAccountIntent.putExtra("istrconnected", false);
                    configureAccountIntent.putExtra("trtoconfigure", String.valueOf(trToConfigure));
                    configureAccountIntent.putExtra("trnametoconfigure", trNameToConfigure);
                    configureAccountIntent.putExtra("lgntoconfigure", acc.name);
                    activity.startActivity(configureAccountIntent);
                    // Records the import action for usage tracking after the activity has been
                    // started.
                    FlurryManager.logAction("import-from-device", "processDeviceAccountSelection");
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
