/*
 * Lets the user pick, add, edit, delete and clear saved global statuses, each a status byte plus
 * text kept by StatusManager. On phones show() starts this activity, which hosts a
 * CustomStatusesFragment; on tablets the same fragment is shown as a dialog instead. Picking a row
 * sends it through processingChangeStatus, which applies it to the transport when some account is
 * connected or hands it to MainActivity's connect dialog otherwise. The options-menu path starts
 * EditGlobalStatusActivity for a result, and onActivityResult stores what comes back, replacing
 * the old entry by id. The static instance field tracks the open screen.
 */
package de.evrizo.im.newvisual;

import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.StoredStatus;
import de.evrizo.implusfull.R;

import java.util.ArrayList;

public class CustomStatusesActivity extends BaseFragmentActivity {

    /**
     * Extras keys used both in bundles sent to EditGlobalStatusActivity and when reading its
     * result in onActivityResult.
     */
    public static final String PSM_EXTRAS_ID = "globalstatusid";
    public static final String PSM_EXTRAS_STATUS = "globalstatus";
    public static final String PSM_EXTRAS_TEXT = "globalstatuspsm";
    private static final String STATISTIC_SOURCE_ID = "CustomStatusesActivity";

    private CustomStatusesFragment fragment;

    /**
     * The open statuses screen; null while none is open.
     */
    private static CustomStatusesActivity instance;

    /**
     * Returns the open statuses screen, or null when none has been created or the last one was
     * destroyed.
     */
    public static CustomStatusesActivity getInstance() {
        return instance;
    }

    /**
     * Shows the statuses activity
     *
     * @param activity the activity that makes the call and will be parent of created instance
     */
    public static void show(FragmentActivity activity) {
        // A null activity does nothing. Tablets get the fragment as an untitled dialog under
        // CUSTOM_STATUS_FRAGMENT_TAG. Phones log the action and start this activity instead.
        if (activity != null) {
            if (IMplusApp.isTabletUI()) {
                CustomStatusesFragment dialog = new CustomStatusesFragment();
                dialog.setStyle(CustomStatusesFragment.STYLE_NO_TITLE, 0);
                dialog.show(activity.getSupportFragmentManager(), CustomStatusesFragment.CUSTOM_STATUS_FRAGMENT_TAG);
            } else {
                FlurryManager.logAction("manage-statuses", activity.getClass()
                        .getSimpleName());
                Intent intent = new Intent(activity.getApplicationContext(), CustomStatusesActivity.class);
                activity.startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and cleared in onDestroy only if still pointing at this screen.
        instance = this;
        setContentView(R.layout.custom_statuses_activity);
        fragment = new CustomStatusesFragment();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment is also kept in a field because clickHandler, the clear dialog and
        // onActivityResult call into it.
        ft.replace(R.id.statusesFragment, fragment);
        ft.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When a newer screen is created before an older one is destroyed, this check keeps the
        // newer screen's reference.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Only statuses_own_wrapper does anything, opening the editor for a blank status; any other id
     * falls through the switch.
     */
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.statuses_own_wrapper:
                fragment.addNewStatus();
                break;
        }
    }

    /**
     * The compact-mode setting is read on every call, so rows inflated after the setting changes
     * use the new layout.
     */
    private static int getViewForElement() {
        return (SettingsManager.isCompactModeDisabled() ? R.layout.ver4_custom_status_item : R.layout.ver4_custom_status_item_cm);
    }

    /**
     * Does nothing without a transport. With no connected descriptors, the status and text go to
     * MainActivity's connect-all dialog, or are dropped if that screen does not exist. Otherwise
     * they become the global status at once.
     */
    private static void processingChangeStatus(byte status, String text) {
        TransportManager trans = IMplusApp.getTransport();
        if (trans != null) {
            if (trans.getConnectedDescriptors().isEmpty()) {
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().showConnectAllDialog(status, text);
                }
            } else {
                trans.setGlobalStatus(status, text, true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 0 and 1 must match the cases in onOptionsItemSelected.
        menu.add(0, 0, 0, R.string.create_new_status).setIcon(R.drawable.new_status_btn);
        menu.add(0, 1, 0, R.string.clear_statuses).setIcon(R.drawable.close_btn);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case 0:
                FlurryManager.logAction("new-status", STATISTIC_SOURCE_ID);
                Intent intent = new Intent(getApplicationContext(), EditGlobalStatusActivity.class);
                // A new status starts with status byte 1 and empty text. Request code 5 is not
                // checked in onActivityResult, which handles any result carrying extras.
                intent.putExtra(PSM_EXTRAS_STATUS, (byte) 1);
                intent.putExtra(PSM_EXTRAS_TEXT, "");
                startActivityForResult(intent, 5);
                break;
            case 1:
                FlurryManager.logAction("clear-all-statuses", STATISTIC_SOURCE_ID);
                // Yes removes every stored status, then rebuilds the list from the store; No only
                // cancels the dialog.
                new SafeAlertDialog.Builder(this, "Clear notifications").setMessage(R.string.clear_status_notif).setPositiveButton(R.string.yes, new DialogInterface
                        .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StatusManager.getInstance().removeAllStatuses();
                                fragment.updateStatusList();
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        UIUtils.safeDialogCancel(dialog);
                    }
                }).show();
                break;
            // Up navigation closes the screen. Unknown ids return false so the framework can
            // handle them.
            case android.R.id.home:
                finish();
                break;
            default:
                success = false;
        }
        return success;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // Bundle.getLong returns 0 when the key is absent, so only an explicit -1 skips
                // removal.
                long oldId = bundle.getLong(PSM_EXTRAS_ID);
                byte status = bundle.getByte(PSM_EXTRAS_STATUS);
                String text = bundle.getString(PSM_EXTRAS_TEXT);

                // An edit is a remove followed by a store: the edited entry is saved as a new
                // StoredStatus rather than updated in place.
                if (oldId != -1) {
                    StatusManager.getInstance().removeStatus(oldId);
                }
                StoredStatus st = new StoredStatus(status, text);
                StatusManager.getInstance().storeStatus(st);
                // Result code 7 means "apply now". The status is applied and the screen closes.
                // Any other code still stores the status and only reloads the list.
                if (resultCode == 7) {
                    processingChangeStatus(status, text);
                    finish();
                } else {
                    fragment.updateStatusList();
                }
            }
        }
    }

    /**
     * Array adapter for StoredStatus rows. ArrayAdapter keeps the passed list as its backing
     * store, so items and the adapter's own data are one list, and remove() on the adapter changes
     * what getView reads.
     */
    static class ItemsAdapter extends ArrayAdapter<StoredStatus> {
        private ArrayList<StoredStatus> items;
        private LayoutInflater mInflater;

        public ItemsAdapter(Context context, ArrayList<StoredStatus> items) {
            super(context, getViewForElement(), items);
            this.items = items;
            // The inflater comes from the application rather than from the given context.
            mInflater = (LayoutInflater) IMplusApp.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            // A recycled row reuses its ViewHolder from the tag and skips the findViewById
            // lookups. A row keeps the layout it was inflated with, compact or not.
            if (v == null) {
                v = mInflater.inflate(getViewForElement(), null);
                holder = new ViewHolder();
                holder.mTitle = (TextView) v.findViewById(R.id.custom_status_item_title);
                holder.mImage = (ImageView) v.findViewById(R.id.custom_status_item_image);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            StoredStatus o = items.get(position);

            holder.mTitle.setText(o.getText());
            // The icon is looked up from the status byte on every bind, so it follows the current
            // item even in a recycled row.
            holder.mImage.setImageDrawable(ResourceManager.getImageByGlobalStatus(o.getStatus()));
            return v;
        }
    }

    /**
     * Fragment listing the stored statuses; shown as a dialog on tablets
     */
    public static class CustomStatusesFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

        public static final String CUSTOM_STATUS_FRAGMENT_TAG = "statuses_dialog";
        private static final String STATISTIC_SOURCE_ID = "CustomStatusesActivity";
        /**
         * Replaced by each updateStatusList call. Click handlers read items from whichever adapter
         * is current, by position.
         */
        ItemsAdapter tAdapter;
        /**
         * The long-press dialog currently built, or null after closeDialog.
         */
        private AlertDialog alertDialog;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.ver4_statuses_activity, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // add listeners to buttons
            Button addStatus = (Button) findViewById(this, R.id.addStatusButton);
            // The layout may lack the add button, hence the null check.
            if (addStatus != null) {
                addStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addNewStatus();
                    }
                });
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FlurryManager.logAction("select-psm", STATISTIC_SOURCE_ID);
            // Applies the chosen status, then closes: dismisses when shown as a dialog, otherwise
            // finishes the hosting activity.
            processingChangeStatus(tAdapter.getItem(position).getStatus(), tAdapter.getItem(position).getText());
            if (getShowsDialog()) {
                dismiss();
            } else {
                getActivity().finish();
            }
        }

        /**
         * Cancels the long-press dialog and drops the reference so it is not reused.
         */
        final void closeDialog() {
            UIUtils.safeDialogCancel(alertDialog);
            alertDialog = null;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            // Tablet-only path, registered in updateStatusList: a two-button dialog replaces the
            // phone context menu. position is captured at press time and indexes tAdapter when a
            // button is tapped.
            final SafeAlertDialog.Builder contextMenu = new SafeAlertDialog.Builder(getActivity(), "Test");
            contextMenu.setOnCancelListener(this);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.ver5_context_menu_dialog, null);
            Button editButton = (Button) dialogLayout.findViewById(R.id.button1);
            editButton.setText(R.string.edit_status);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment dialog and the menu are closed before the editor opens, so
                    // neither stays on screen behind it.
                    if (getShowsDialog()) {
                        dismiss();
                    }
                    closeDialog();
                    FlurryManager.logAction("edit-status", STATISTIC_SOURCE_ID);
                    Bundle bundle = new Bundle();
                    bundle.putLong(PSM_EXTRAS_ID, tAdapter.getItem(position).getId());
                    bundle.putByte(PSM_EXTRAS_STATUS, tAdapter.getItem(position).getStatus());
                    bundle.putString(PSM_EXTRAS_TEXT, tAdapter.getItem(position).getText());
                    EditGlobalStatusActivity.show(getActivity(), bundle);
                }
            });
            Button deleteButton = (Button) dialogLayout.findViewById(R.id.button2);
            deleteButton.setText(R.string.delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlurryManager.logAction("delete-status", STATISTIC_SOURCE_ID);
                    // The status is removed from the store, then from the adapter, which updates
                    // the shared list and the ListView without a reload.
                    StatusManager.getInstance().removeStatus(tAdapter.getItem(position).getId());
                    tAdapter.remove(tAdapter.getItem(position));
                    closeDialog();
                }
            });
            contextMenu.setView(dialogLayout);
            alertDialog = contextMenu.create();
            // The dialog is only shown while the activity is not finishing, so no window is added
            // to a screen that is going away.
            if (!getActivity().isFinishing()) {
                alertDialog.show();
            }
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Reloading on every resume makes edits saved by the editor show up when the user
            // returns.
            updateStatusList();
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            getActivity().getMenuInflater().inflate(R.menu.statuses_context_menu, menu);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            boolean stat = true;
            // Phone-only path: info.position is the pressed row's index in the current tAdapter.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            switch (item.getItemId()) {
                case R.id.menuEdiStatus:
                    if (getShowsDialog()) {
                        dismiss();
                    }
                    FlurryManager.logAction("edit-status", STATISTIC_SOURCE_ID);
                    Bundle bundle = new Bundle();
                    bundle.putLong(PSM_EXTRAS_ID, tAdapter.getItem(info.position).getId());
                    bundle.putByte(PSM_EXTRAS_STATUS, tAdapter.getItem(info.position).getStatus());
                    bundle.putString(PSM_EXTRAS_TEXT, tAdapter.getItem(info.position).getText());
                    EditGlobalStatusActivity.show(getActivity(), bundle);
                    break;
                case R.id.menuDeleteStatus:
                    FlurryManager.logAction("delete-status", STATISTIC_SOURCE_ID);
                    StatusManager.getInstance().removeStatus(tAdapter.getItem(info.position).getId());
                    tAdapter.remove(tAdapter.getItem(info.position));
                    break;
                default:
                    stat = super.onContextItemSelected(item);
            }
            return stat;
        }

        /**
         * Uses the same defaults as the options menu (status byte 1, empty text), but opens the
         * editor through EditGlobalStatusActivity.show rather than for a result here.
         */
        final void addNewStatus() {
            FlurryManager.logAction("new-status", "1st-in-list");

            if (getShowsDialog()) {
                dismiss();
            }
            Bundle bundle = new Bundle();
            bundle.putByte(PSM_EXTRAS_STATUS, (byte) 1);
            bundle.putString(PSM_EXTRAS_TEXT, "");
            EditGlobalStatusActivity.show(getActivity(), bundle);
        }

        /**
         * Copies the stored statuses into a fresh list and binds a new adapter. Phones get a
         * context menu; tablets get the long-click dialog. This needs the fragment's view to
         * exist, as it does from onResume on.
         */
        public void updateStatusList() {
            ArrayList<StoredStatus> items = new ArrayList<StoredStatus>();
            items.addAll(StatusManager.getInstance().getStatusesFromDB());
            tAdapter = new ItemsAdapter(getActivity(), items);
            ListView tList = (ListView) findViewById(this, R.id.statusesList);
            tList.setAdapter(tAdapter);
            tList.setOnItemClickListener(this);
            if (!IMplusApp.isTabletUI()) {
                tList.setOnCreateContextMenuListener(this);
            } else {
                tList.setOnItemLongClickListener(this);
            }

            tList.setBackgroundColor(Color.WHITE);
            // A cache color hint of 0 turns off the solid-color scrolling optimization, so the
            // white background is drawn as set.
            tList.setCacheColorHint(0);
        }
    }

    /**
     * Holds a row's looked-up views. mID is never set by ItemsAdapter.
     */
    public static class ViewHolder {
        public String mID;
        public TextView mTitle;
        public ImageView mImage;
    }

}
