/*
 * Static helpers for chat and dialog UI. The copy and quote methods read messages from a chat
 * adapter and group them: a run up to the next message that shows its time, a block by one author,
 * or the whole chat. They format each message through addChatMessageToBuffer or
 * addMessageTextToBuffer and pass the text to copyToClipboard. The other methods build alert
 * dialogs whose buttons write settings, open screens or exit, size or show views, widen touch
 * areas and close dialogs while swallowing errors. The only shared state is a date formatter and a
 * counter that limits the out-of-memory toast.
 */
package de.evrizo.im.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.R;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.IMplusActivity;
import de.evrizo.im.newvisual.MasterPasswordPreferenceDialog;
import de.evrizo.im.newvisual.ProxyPreferenceDialog;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.inappbilling.items.ProductsCode;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class UIUtils {

    /**
     * Counts how often the out-of-memory toast was shown; once it is above zero the toast is
     * skipped.
     */
    private static volatile int oomAdviceShowCount = 0;

    /**
     * Formats today's date as dd/MM/yyyy so it can be compared with a message's date string.
     */
    private static final SimpleDateFormat sdfcompare = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Copies the text of the message at "position" and of the following
     * messages up to the next one that shows its time.
     */
    public static void copyMessageFromChatToClipboard(int position, ChatMessageAdapter messageAdapter, Activity activity) {
        // The application context is only checked here: without an app instance, or with a bad
        // position, nothing is copied.
        Context context = (IMplusApp.getInstance() != null) ? IMplusApp.getInstance().getApplicationContext() : null;
        if (context == null || messageAdapter == null
                || position < 0 || position >= messageAdapter.getCount())
            return;

        Message m = messageAdapter.getItem(position);
        if (m != null) {
            final StringBuilder b = new StringBuilder();
            addMessageTextToBuffer(b, m);
            // Collects the messages after the chosen one until the next that shows its time; with
            // messages 3, 4 and 5 where 5 shows its time, choosing 3 copies 3 and 4, one text per
            // line.
            if (position < messageAdapter.getCount() - 1) {
                for (int pos = position + 1; pos < messageAdapter.getCount(); pos++) {
                    Message mnext = messageAdapter.getItem(pos);
                    if (mnext.isNeedShowTime())
                        break;
                    addMessageTextToBuffer(b, mnext);
                }
            }
            copyToClipboard(b.toString(), activity);
        } else {
            Logger.w("Trying to copy to clipboard NULL msg, pos: " + position);
        }

    }

    public static void copyToClipboard(final CharSequence message, final Activity activity) {
        if (activity != null) {
            try {
                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null && message != null) {
                    clipboardManager.setText(message);
                }
            } catch (Exception e) {
                Logger.e("Can't copy text to clipboard: " + message);
            }
        }
    }

    /**
     * Returns the quoted message at "position" together with the following
     * messages up to the next one that shows its time.
     */
    public static String quoteMessageFromChat(int position, ChatMessageAdapter messageAdapter) {
        // Uses the same grouping as copyMessageFromChatToClipboard, but each message gets the
        // bracketed sender and time header, and the text is returned instead of copied.
        Context context = (IMplusApp.getInstance() != null) ? IMplusApp.getInstance().getApplicationContext() : null;
        if (context == null || messageAdapter == null
                || position < 0 || position >= messageAdapter.getCount())
            return "";

        Message m = messageAdapter.getItem(position);
        if (m != null) {
            final StringBuilder b = new StringBuilder();
            addChatMessageToBuffer(b, m, context);
            if (position < messageAdapter.getCount() - 1) {
                for (int pos = position + 1; pos < messageAdapter.getCount(); pos++) {
                    Message mnext = messageAdapter.getItem(pos);
                    if (mnext.isNeedShowTime())
                        break;
                    addChatMessageToBuffer(b, mnext, context);
                }
            }
            return b.toString();
        } else
            Logger.w("Trying to copy NULL msg, pos: " + position);

        // An invalid context, adapter or position, or a null message, gives an empty string rather
        // than null.
        return "";
    }

    /**
     * Copies the block of consecutive messages by the same author around "position" to clipboard
     */

    public static void copyBlockFromChatToClipboard(int position, ChatMessageAdapter messageAdapter, Activity activity) {
        final Context context = (IMplusApp.getInstance() != null) ? IMplusApp.getInstance().getApplicationContext() : null;
        if (context == null || messageAdapter == null
                || position < 0 || position >= messageAdapter.getCount())
            return;

        final Message msg = messageAdapter.getItem(position);
        if (msg != null) {
            // The type, name and login of the chosen message define the author; a neighbour
            // belongs to the block only when all three match.
            byte type = msg.getType();
            String author = msg.getName();
            String login = msg.getLogin();
            StringBuilder msgBuff = new StringBuilder();

            //from position and up
            StringBuilder singleMsg = new StringBuilder(0);
            // Walks backwards from the message just above the chosen one. Each message is built in
            // the reused singleMsg and inserted at the front, so the buffer stays in chat order.
            for (int i = position - 1; i >= 0; i--) {
                Message m = messageAdapter.getItem(i);
                if (!isSameMsgAuthor(type, author, login, m))
                    break;
                singleMsg.setLength(0);
                addChatMessageToBuffer(singleMsg, m, context);
                msgBuff.insert(0, singleMsg);
            }

            //from position and down
            for (int i = position; i < messageAdapter.getCount(); i++) {
                Message m = messageAdapter.getItem(i);
                if (!isSameMsgAuthor(type, author, login, m))
                    break;
                addChatMessageToBuffer(msgBuff, m, context);
            }

            copyToClipboard(msgBuff.toString(), activity);
        } else {
            Logger.w("Trying to copy to clipboard block from NULL msg, pos: " + position);
        }

    }

    /**
     * This method copies all messages except date-only entries to clipboard.
     */
    public static void copyAllChatToClipboard(ChatMessageAdapter messageAdapter, Activity activity) {
        Context context = (IMplusApp.getInstance() != null) ? IMplusApp.getInstance().getApplicationContext() : null;
        if (context == null || messageAdapter == null)
            return;


        final StringBuilder b = new StringBuilder();
        for (int i = 0; i < messageAdapter.getCount(); i++) {
            Message m = messageAdapter.getItem(i);
            // Entries that only carry a date are left out; all other messages are copied with
            // their headers.
            if (!m.isDateOnlyMessage())
                addChatMessageToBuffer(b, m, context);
        }
        copyToClipboard(b.toString(), activity);
    }

    private static String getYMDDate(Date date) {
        return sdfcompare.format(date);
    }

    /**
     * Builds a line such as "[sender date time says]: text" ending in CR LF. The date part is
     * added only when the message's date string differs from today's in dd/MM/yyyy.
     */
    private static void addChatMessageToBuffer(StringBuilder buffer, Message msg, Context context) {
        buffer.append('[').append(getSender(msg, context));
        if (!msg.getYMDDate().equals(getYMDDate(new Date()))) {
            buffer.append(' ').append(msg.getYMDDate());
        }
        // Type 1 takes the you_say string; every other type takes he_says.
        buffer.append(' ').append(msg.getStringDate()).append(' ')
                .append(context.getString((msg.getType() == 1) ? R.string.you_say : R.string.he_says))
                .append("]: ")
                .append(msg.getText())
                .append("\r\n");
    }

    private static void addMessageTextToBuffer(StringBuilder buffer, Message msg) {
        buffer.append(msg.getText())
                .append("\r\n");
    }

    private static String getSender(Message m, Context context) {
        // Type 0 gives the message's name, type 1 the localized "you" string, and any other type
        // an empty sender.
        if (m.getType() == 0)
            return m.getName();
        else if (m.getType() == 1)
            return context.getString(R.string.you_l);
        return "";
    }

    private static boolean isSameMsgAuthor(byte type, String author, String login, Message m) {
        // StringUtils.equals treats two nulls as equal, so messages with no name or login still
        // group together.
        return m.getType() == type
                && StringUtils.equals(m.getName(), author)
                && StringUtils.equals(m.getLogin(), login);
    }

    /**
     * Method of dialog cancel
     */
    public static void safeDialogCancel(DialogInterface dialog) {
        if (dialog != null) {
            try {
                // Any Throwable from cancel is swallowed, so callers can close a dialog whose
                // window is already gone.
                dialog.cancel();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Method of dialog dismiss
     */
    public static void safeDialogDismiss(DialogInterface dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Set view height in pixels independent on device resolution
     */
    public static void setViewHeight(View v, int height) {
        ViewGroup.LayoutParams p = v.getLayoutParams();
        // The height is taken in dp and scaled by the density, then truncated; 48 at density 2.0
        // gives 96 px.
        p.height = (int) (height * IMplusApp.RESDENSITY);
        v.setLayoutParams(p);
    }

    /**
     * Set top margin of view
     */
    public static void setTopMarginToView(View v, int margin) {
        if (v != null) {
            // The margin is used in pixels as given, and the layout params must be
            // MarginLayoutParams or the cast fails.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = margin;
            v.setLayoutParams(mlp);
        }
    }

    public static void showView(Activity activity, int viewid) {
        View v = activity.findViewById(viewid);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    public static void hideView(Activity activity, int viewid) {
        View v = activity.findViewById(viewid);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    public static String getFragmentTag(int position) {
        // Builds the tag FragmentPagerAdapter gives its fragments, "android:switcher:<view
        // id>:<position>", so the pager fragment at a position can be found by tag.
        return "android:switcher:" + de.evrizo.implusfull.R.id.pager + ":" + position;
    }


    /**
     * Tries to show user friendly message.
     */
    public static void showOutOfMemoryAdviceIfNeeded(String text) {
        // Only the first call that sees a zero counter shows the toast; later calls only log.
        if (oomAdviceShowCount > 0) {
            Logger.d("OutOfMemory advice was already shown, skipping");
        } else {
            oomAdviceShowCount++;
            Logger.d("Showing OOM advice, oomAdviceShowCount: " + oomAdviceShowCount + ", text: " + text);
            Toast.makeText(IMplusApp.getInstance(), text, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Expands the touch area of the delegate view inside its parent.
     *
     * @param delegate view whose touch area is expanded
     * @param parent   view that gets the touch delegate
     * @param sizeInDp increase of the touch area on each side in dp
     */
    public static void touchDelegate(final View delegate, final View parent, final int sizeInDp) {
        if (parent != null && delegate != null) {
            // Posted to the parent so that it runs after layout, when getHitRect returns the real
            // bounds in the parent's coordinates.
            parent.post(new Runnable() {

                @Override
                public void run() {
                    Rect delegateArea = new Rect();
                    delegate.getHitRect(delegateArea);
                    final Resources res = delegate.getContext().getResources();
                    final int sizeInPixels = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, sizeInDp, res.getDisplayMetrics());
                    // A negative inset grows each side; 10 dp at density 3 adds 30 px per side, so
                    // a 48 by 48 px view gets a 108 by 108 px area.
                    delegateArea.inset(-sizeInPixels, -sizeInPixels);
                    TouchDelegate expandedArea = new TouchDelegate(delegateArea, delegate);
                    // A view holds a single TouchDelegate, so a second call on the same parent
                    // replaces the first.
                    parent.setTouchDelegate(expandedArea);
                }
            });
        }
    }

    public static AlertDialog createEnforcementUIConfirmationDialog(final Activity activity, final String source) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog can't be cancelled; its only button finishes the activity and exits the app,
        // tagging the exit with the caller's source.
        builder
                .setMessage(activity.getResources().getString(R.string.enforcement_ui_apply_notification))
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.exit),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                activity.finish();
                                ExitApplicationProcessor.getInstance().exit("Preferences->createEnforcementUIConfirmationDialog->" + source);
                            }
                        });

        return builder.create();
    }

    public static AlertDialog createEnforcementDialog(final Activity activity) {
        // The stored style, 0 by default, preselects the matching item in the choice list.
        final int currentUIStyle = SettingsManager.getIntProperty("enforced_ui_style", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setTitle(activity.getResources().getString(R.string.enforcement_ui_title));
        builder.setSingleChoiceItems(activity.getResources().getStringArray(de.evrizo.implusfull.R.array.enforcement_ui_values),
                currentUIStyle,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        int oldValue = SettingsManager.getIntProperty("enforced_ui_style", 0);
                        // Only a changed choice is saved and followed by managed dialog 30;
                        // choosing the current style just closes the list.
                        if (item != oldValue) {
                            SettingsManager.setIntProperty("enforced_ui_style", item);
                            activity.showDialog(30);
                        }
                        safeDialogCancel(dialog);
                    }
                });

        return builder.create();
    }

    public static AlertDialog createMasterPasswordDialog(Activity activity, final Preference preference) {
        MasterPasswordPreferenceDialog masterPasswordPreferenceDialog = new MasterPasswordPreferenceDialog(activity);
        masterPasswordPreferenceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                MasterPasswordPreferenceDialog masterPasswordPreferenceDialog = (MasterPasswordPreferenceDialog) dialogInterface;
                // Only a changed password checks the preference, turns the master password setting
                // on and logs the action; the preference must be a CheckBoxPreference.
                if (masterPasswordPreferenceDialog.getPasswordChanged()) {
                    ((CheckBoxPreference) preference).setChecked(true);
                    SettingsManager.setBooleanProperty("use_master_password", true);
                    FlurryManager.logAction("master-password-set", "createMasterPasswordPrefs");
                }
            }
        });
        return masterPasswordPreferenceDialog;
    }

    public static AlertDialog createProxyDialog(Activity activity, final Preference preference) {
        ProxyPreferenceDialog proxyPreferenceDialog = new ProxyPreferenceDialog(activity);
        proxyPreferenceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ProxyPreferenceDialog proxyPreferenceDialog = (ProxyPreferenceDialog) dialogInterface;
                // Works like the master password dialog: only when the dialog has changes is the
                // checkbox set, proxy_enable turned on and the action logged.
                if (proxyPreferenceDialog.isHasChanges()) {
                    ((CheckBoxPreference) preference).setChecked(true);
                    SettingsManager.setBooleanProperty("proxy_enable", true);
                    FlurryManager.logAction("proxy-set", "setProxyPrefs");
                }
            }
        });
        return proxyPreferenceDialog;
    }

    public static void tuneListViewDividers(final ListView listView) {
        if (listView != null) {
            // With compact mode on, rows get the theme's delimiter at 2 px; otherwise dividers are
            // removed with zero height.
            if (!SettingsManager.isCompactModeDisabled()) {
                listView.setDivider(ThemeUtils.getDelimiterForContacts());
                listView.setDividerHeight(2);
            } else {
                listView.setDivider(null);
                listView.setDividerHeight(0);
            }
        }
    }


    public static Dialog createGCMNotSupportedAlert(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A plain notice whose only button dismisses it.
        builder.setMessage(activity.getResources().getString(R.string.gcm_not_supported));
        builder
                .setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        safeDialogDismiss(dialog);
                    }
                });

        return builder.create();
    }

    public static Dialog createOTROfferAlert(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.otr_offer_dialog_message));
        builder.setPositiveButton(activity.getResources().getString(R.string.otr_learn_more_button_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the purchase screen for the OTR product, passing two labels that identify
                // where it was opened.
                IAPShopActivity.showBuyItemScreen(activity, ProductsCode.OTR, "iap-shown-otr-screen", "preferences-on-disable-save-history");
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                safeDialogDismiss(dialog);
            }
        });
        return builder.create();
    }

    public static Dialog createOTREnableDescAlert(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.enable_otr_within_contact_info));
        builder
                .setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        safeDialogDismiss(dialog);
                    }
                });
        builder.setNegativeButton(activity.getResources().getString(R.string.show_contact_info_bnt_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The contact key comes from SettingsManager.showDialogExtras; a null or empty
                // key, or one with no contact in the list, leaves the button without effect.
                String cleKey = "";
                if (SettingsManager.showDialogExtras != null){
                    cleKey = SettingsManager.showDialogExtras.getString("cleKeyToShowOTREnableInfo");
                }
                if (StringUtils.isNotEmpty(cleKey) && IMplusApp.getContactList().getElement(cleKey) != null){
                    IMplusActivity.showContactInfo(activity, IMplusApp.getContactList().getElement(cleKey));
                }
            }
        });
        return builder.create();
    }


    public static void removeDefaultDialog(Activity activity) {
        // Acts only while the app-wide dialog is showing, then removes managed dialog 25; any
        // exception is logged rather than thrown.
        if (IMplusApp.dialog != null && activity != null) {
            try {
                if (IMplusApp.dialog.isShowing()) {
                    Logger.i("Try removeDialog from Activity");
                    activity.removeDialog(25);
                }
            } catch (Exception ex) {
                Logger.e(activity.getClass().getSimpleName() + ".onSaveInstanceState() try cancel dialog.", ex);
            }
        }
    }

    public static LinearLayout getInformDialogForUserLayout(Activity caller, int textresid, String status, String services, final String property, final SafeDialog dialog) {
        // The text resource is formatted with status and services as its two arguments.
        String dialogText = caller.getString(textresid, status, services);
        LinearLayout dialogLayout = (LinearLayout) ThemeUtils.getInflater(caller).inflate(de.evrizo.implusfull.R.layout.ver4_dialog_with_3buttons_alert, null);
        final TextView drawingView = (TextView) dialogLayout.findViewById(de.evrizo.implusfull.R.id.alerttext);
        drawingView.setText(dialogText);
        Button buttonOK = (Button) dialogLayout.findViewById(de.evrizo.implusfull.R.id.button1);
        // The first button, labelled yes, only cancels the dialog; the second button is hidden.
        buttonOK.setText(R.string.yes);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                safeDialogCancel(dialog);
            }
        });
        dialogLayout.findViewById(de.evrizo.implusfull.R.id.button2).setVisibility(View.GONE);
        Button buttonDontAsk = (Button) dialogLayout.findViewById(de.evrizo.implusfull.R.id.button3);
        buttonDontAsk.setText(R.string.dont_show);
        buttonDontAsk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The third button stores true under the given property key before cancelling, so
                // callers can check that key to stop showing this notice.
                SettingsManager.setBooleanProperty(property, true);
                safeDialogCancel(dialog);
            }
        });
        // Returns only the layout; the caller must put it into the same SafeDialog passed in,
        // since the buttons cancel that dialog.
        return dialogLayout;
    }
}
