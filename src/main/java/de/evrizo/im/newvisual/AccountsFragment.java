/*
 * Shows the user's configured accounts as a list of AccountRow items built from the
 * TransportManager descriptors, with the 'B' account kept out of the list and shown in its own
 * panel instead. Tapping a row opens its context menu, whose items connect, disconnect, edit,
 * enable, disable or remove that account and then re-sort the list. When no transports besides 'B'
 * exist, transport grids are shown so the user can pick a service to add. onActivityCreated must
 * run first: it creates the adapter, fills it through initAdapter and registers the net and
 * preference listeners, which onDestroy removes again. Listener callbacks post their list updates
 * to IMplusApp.mHandler, and the adapter, the static beepAccount and the reInvalide flag form the
 * state shared between these paths.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.newvisual.model.AccountRow;
import de.evrizo.im.newvisual.model.SimpleIconifiedText;
import de.evrizo.im.newvisual.model.TransportAdapter;
import de.evrizo.im.newvisual.model.TransportIconAdapter;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.im.util.managers.TransportsListManager;
import de.evrizo.im.visual.adapters.AccountsAdapter;
import de.evrizo.implusfull.R;
import de.evrizo.inappbilling.items.ProductsCode;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The gesture callbacks implemented here consume nothing: each returns false or does nothing. The
 * fragment is handed to the GestureDetector objects in onActivityCreated and is also the click and
 * long-click listener for the list and the transport grids.
 */
public class AccountsFragment extends BaseListFragment implements GestureDetector.OnGestureListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
    /**
     * When set to true, the next onResume rebuilds the list and the transport buttons and then
     * resets the flag to false, so one request triggers one rebuild. It is public and static, so
     * code outside this class can set it.
     */
    public static boolean reInvalide=false;
    /**
     * Created in onActivityCreated and replaced each time that method runs. It is null before
     * then, and initAdapter only logs when called in that state.
     */
    private AccountsAdapter adapter;
    /**
     * Created in onActivityCreated and shown while the remove confirmation deletes an account.
     */
    private SafeProgressDialog deleteAccountProgressDialog;
    /**
     * Used only by the tablet UI. recreateTransportButtons rebuilds it, and its item count later
     * sets the width of the transport grid.
     */
    private TransportIconAdapter transportGridAdapter;
    /**
     * The row for the transport 'B'. It is static, so it survives the fragment being recreated.
     * initAdapter resets it on every rebuild, removal of the 'B' account sets it to null, and
     * getBeepLogin and the panel code read it.
     */
    private static AccountRow beepAccount;
    
        /**
         * Set to the fragment whose onActivityCreated ran most recently, and null until any has
         * run.
         */
        private static AccountsFragment instance;   
        public static AccountsFragment getInstance(){       
                return instance;
        }

    /**
     * setHasOptionsMenu(true) is needed so the host activity calls onCreateOptionsMenu and
     * onOptionsItemSelected for this fragment.
     */
    public AccountsFragment() {
        super();
        setHasOptionsMenu(true);
    }

    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.accounts_menu, menu);            
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
            super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
            case R.id.menuAddAccount:
                    FlurryManager.logAction("add-account", "AccountsFragment");
                    moreServicesBtnClick();
                    return true;
            case R.id.menuInvite2ImPlus:
                    FlurryManager.logAction("beep-invite_clicked", "AccountsFragment");
                    BeepInvitationActivity.show(getActivity());
                    return true;
            case R.id.menuSleepMode:
                    // The "prefs_starting_page" extra tells Preferences which page to open, so the
                    // user lands on the sleep-mode page instead of the top level.
                    Intent intent = new Intent(getActivity(), Preferences.class);
                    intent.putExtra("prefs_starting_page", "notifications_sleep_mode");
                    startActivity(intent);
                    return true;
            case R.id.menuSettings:
                    FlurryManager.logAction("settings", "AccountsFragment");
                    // Tablet layouts on Honeycomb or later get PreferencesTablet; every other
                    // device gets the single-pane Preferences activity.
                    if (IMplusApp.isTabletUI() && IMplusApp.isRunningHoneycomb() ) {
                            startActivity(new Intent(getActivity(), PreferencesTablet.class));
                    }
                    else {
                            startActivity(new Intent(getActivity(), Preferences.class));		
                    }
                    return true;
            case R.id.menuAbout:
                    FlurryManager.logAction("about", "AccountsFragment");
                    AboutActivity.show(getActivity());
                    return true;				
            }
            return super.onOptionsItemSelected(item);
    }    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            // A null menuInfo returns before anything is inflated, so no items are added.
            if (menuInfo == null)
                    return;
            MenuInflater inflater = getActivity().getMenuInflater();
            // GoogleTV uses its own menu resource. For this reason every later visibility change
            // to the avatar item is skipped on GoogleTV.
            if (IMplusApp.isGoogleTV) {
                    inflater.inflate(R.menu.account_context_tv, menu);
            } else {
                    inflater.inflate(R.menu.account_context, menu);
            }
            AccountRow accountRow = null;
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // A position outside the adapter leaves accountRow null. The method then returns with
            // the menu as inflated and no header.
            if (info.position >= 0 && info.position < adapter.getCount()) {
                    accountRow = adapter.getItem(info.position);
            }
            if (accountRow == null)
                    return;
            TransportManager transportManager = IMplusApp.getTransport();
            if (transportManager != null) {
                    TransportDescriptor descriptor = transportManager.getDescriptor(
                                    accountRow.getTr(), accountRow.getLogin());
                    // On non-TV devices, the avatar item is hidden when the transport cannot
                    // manage avatars, or when compact mode is not disabled. If no descriptor is
                    // found, the item is left as inflated.
                    if (!IMplusApp.isGoogleTV && descriptor != null
                                    && (!descriptor.isSupportAvatarManage() || !SettingsManager.isCompactModeDisabled()))
                            menu.findItem(R.id.menuContextManageAvatar).setVisible(false);
                    char tr = accountRow.getTr();
                    String login = accountRow.getLogin();
                    // Any status other than 6 swaps Connect for Disconnect. With status 6, both
                    // items keep the visibility given in the menu resource.
                    if (transportManager.getCurrentStatus(tr, login) != 6) {
                            menu.findItem(R.id.menuContextDisconnect).setVisible(true);
                            menu.findItem(R.id.menuContextConnect).setVisible(false);
                    }
                    // While a connection is in progress, Disconnect is the only account action
                    // left visible; edit, connect, enable, disable and remove are all hidden.
                    if (IMplusApp.getTransport().isConnecting(tr, login)) {
                            menu.findItem(R.id.menuContextDisconnect).setVisible(true);
                            menu.findItem(R.id.menuContextConnect).setVisible(false);
                            menu.findItem(R.id.menuContextEdit).setVisible(false);
                            menu.findItem(R.id.menuContextConnect).setVisible(false);
                            menu.findItem(R.id.menuContextDisabled).setVisible(false);
                            menu.findItem(R.id.menuContextEnable).setVisible(false);
                            menu.findItem(R.id.menuContextRemove).setVisible(false);
                    }
                    // This block runs after the connecting block, so a disabled row that is also
                    // connecting still ends up showing Enable.
                    if (accountRow.isDisable()) {
                            if (!IMplusApp.isGoogleTV) {
                                    menu.findItem(R.id.menuContextManageAvatar).setVisible(false);
                            }                        
                            menu.findItem(R.id.menuContextEdit).setVisible(false);
                            menu.findItem(R.id.menuContextConnect).setVisible(false);
                            menu.findItem(R.id.menuContextDisabled).setVisible(false);
                            menu.findItem(R.id.menuContextEnable).setVisible(true);
                    }
                    // The header icon always uses the status-1 icon, whatever the account's
                    // current status. Header icon and title are set only when a TransportManager
                    // exists.
                    menu.setHeaderIcon(ResourceManager.getTransportIconByStatus(tr, 1));
                    menu.setHeaderTitle(accountRow.getText());
            }
    }
    
    /**
     * Remembers the row position from the last context item that carried menu info, so later items
     * without menu info can act on the same row. It starts at 0.
     */
    private int lastSelectedMenuPosition=0;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
            AccountRow accountRow;
            if (item.getMenuInfo() != null) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                    if (info == null)
                            return false;
                    accountRow = null;
                    if (info.position >= 0 && info.position < adapter.getCount()) {
                            accountRow = adapter.getItem(info.position);
                    }
                    if (accountRow == null) {
                            return super.onContextItemSelected(item);
                    }
                    lastSelectedMenuPosition = info.position;
            } else {
                    // Items of the avatar submenu carry no menu info; use the last selected row
                    accountRow=adapter.getItem(lastSelectedMenuPosition);
                    if(accountRow == null)
                            return super.onContextItemSelected(item);
                    // Every item without menu info is handed to AvatarManager together with the
                    // row's transport, login and disabled flag, and the "accounts-fragment" source
                    // tag.
                    AvatarManager.getInstance().manageAvatarClick(this, item, accountRow.getTr(), accountRow.getLogin(),
                                    accountRow.isDisable(), "accounts-fragment");
                    return true;
            }
            switch (item.getItemId()) {
            case R.id.menuContextManageAvatar:
                    // Selecting the avatar item itself does nothing here. Its follow-up choices
                    // arrive through the branch above.
                    return true;
            case R.id.menuContextRemove:
                    FlurryManager.logAction("remove-account", "AccountsFragment");
                    removeAccount(accountRow);
                    return true;
            case R.id.menuContextDisabled:
                    FlurryManager.logAction("disable-account", "AccountsFragment");
                    disableAccount(accountRow);
                    return true;
            case R.id.menuContextEnable:
                    FlurryManager.logAction("enable-account", "AccountsFragment");
                    enableAccount(accountRow);
                    return true;
            case R.id.menuContextConnect: {
                    Map<String, String> params = new HashMap<String, String>();
                    // The event records the source class and the transport character.
                    params.put("source", getClass().getSimpleName());
                    params.put("tr", String.valueOf(accountRow.getTr()));
                    FlurryManager.logEvent("connect-acc", params);
                    IMplusApp.getTransport().startConnecting(accountRow.getTr(), accountRow.getLogin());
                    // The row is marked state 2 straight away, so the list shows the new state
                    // before transportStateChanged reports the real one.
                    accountRow.setState(2);
                    notifyAndSortAdapter();
                    return true;
            }
            case R.id.menuContextDisconnect: {
                    FlurryManager.logAction("disconnect", "AccountsFragment");
                    char tr = accountRow.getTr();
                    // The confirmation dialog appears only when three things hold: the transport
                    // supports non-continuous conferences, the CLOSE_MSN_CONFERENCE_CONFIRM
                    // setting is still true (the default), and the account has an open conference.
                    // Otherwise the account disconnects immediately.
                    boolean bConfTr = TransportDescriptor.isServiceSupportNonContinousConference(tr);

                    if (bConfTr && 
                        SettingsManager.getBooleanProperty(
                            "CLOSE_MSN_CONFERENCE_CONFIRM", true) && 
                            DialogManager.hasConference(accountRow.getTr(), accountRow.getLogin())) {
                            // The row goes into the alert's static field before showDialog(13),
                            // because the alert's buttons read it from there.
                            CloseMSNConferencesConfAlert.setLoginAndTransport(accountRow);
                            if (!getActivity().isFinishing()) {
                                    getActivity().showDialog(13);
                            }
                    } else {
                            disconnect(accountRow);
                    }
                    return true;
            }
            case R.id.menuContextEdit:{
                    FlurryManager.logAction("edit-account", "AccountsFragment");
                    gotoConfigDialog(accountRow);
                    return true;
            }
            }
            return super.onContextItemSelected(item);
    }

    private void initAdapter() {
            // beepAccount is cleared first, so if no 'B' descriptor remains, the panel falls back
            // to its register prompt.
            beepAccount=null;
            if (adapter == null) {
                    Logger.d("Can not init adapter - NULL");
            } else {
                    // Change notifications are switched off while rows are cleared and re-added,
                    // so observers see a single notifyAndSortAdapter at the end instead of one
                    // change per add.
                    adapter.setNotifyOnChange(false);
                    try {
                            adapter.clear();
                    } catch (Throwable e) {
                            Logger.e("AccountsFragmenr -> initAdapter(), Error while clear adapater");
                    }
                    TransportManager tm = IMplusApp.getTransport();
                    Enumeration<TransportDescriptor> t = tm.getDescriptors().elements();
                    while (t.hasMoreElements()) {
                            TransportDescriptor trDescriptor = t.nextElement();
                            String login = trDescriptor.getLogin();
                            char tr = trDescriptor.getTrID();
                            int state = trDescriptor.getState();
                            // Each descriptor becomes one row. Its icon is chosen from the
                            // transport's current status, not from the descriptor's state.
                            AccountRow row = new AccountRow(trDescriptor.getTransportDescriptorName(), login, tr, state,
                                            trDescriptor.isDisable(),ResourceManager.getTransportIconByStatus(tr, tm.getCurrentStatus(tr, login)));
                            row.setAutoconnect(trDescriptor.getBool("autoconn"));
                            // The beep account is shown in its own panel, not in the list
                            if (tr == 'B')
                                    beepAccount=row;
                            else
                                    adapter.add(row);
                    }
                    if (!IMplusApp.isTabletUI() && IMplusApp.getTransport().hasTransportsBesidesBeep()) {
                            // On phones, an empty AccountRow is appended as the add-account entry,
                            // but only when transports other than 'B' exist. Where it lands after
                            // sorting depends on AccountRow.getComparator().
                            adapter.add(new AccountRow());
                    }
                    // The panel is refreshed with the new 'B' row, or with null so it shows the
                    // register prompt.
                    updateBeepAccountInfo(beepAccount);
                    notifyAndSortAdapter();
            }
    }

    /**
     * Connect-all asks the transport manager to connect, then marks rows state 2 through
     * setStateToAll. Disconnect-all instead rebuilds the whole list from the descriptors, after
     * asking MainActivity (if one exists) to refresh its shared data.
     */
    public void clickHandler(View target) {
            switch (target.getId()) {
                    case R.id.btnConnectAll:
                            FlurryManager.logAction("connect-all", "AccountsFragment");
                            IMplusApp.getTransport().connectAll();
                            setStateToAll(2);
                            break;
                    case R.id.btnDisconnectAll:
                            FlurryManager.logAction("disconnect-all", "AccountsFragment");
                            IMplusApp.getTransport().disconnectAllFromUI();
                            if(MainActivity.getInstance()!=null)
                                    MainActivity.getInstance().getSharedData();
                            initAdapter();
                            break;
            default:
                    break;
            }
    }

    /**
     * Transport events are turned into list and panel updates. Each list change is posted to
     * IMplusApp.mHandler rather than applied on the calling thread.
     */
    private NetListener netListener = new NetListener() {

            @Override
            public void transportAvatarUpdated(char tr, String login) {
                    // Avatar changes only redraw the list when compact mode is disabled. This
                    // matches the condition under which the avatar menu item is shown.
                    boolean isCompactModeDisabled = SettingsManager.isCompactModeDisabled();
                    if (isCompactModeDisabled) {
                            IMplusApp.mHandler.post(new Runnable() {
                                    public void run() {
                                            adapter.notifyDataSetChanged();
                                    }
                            });
                    }
            }

            @Override
            public void connectivityStateChange(boolean fonline) {
                    // Any connectivity change rebuilds the entire list, whether the device went
                    // online or offline.
                    IMplusApp.mHandler.post(new Runnable() {
                            public void run() {
                                    initAdapter();
                            }
                    });
            }

            @Override
            public void transportStateChanged(final TransportDescriptor trDescriptor) {
                    IMplusApp.mHandler.post(new Runnable() {
                            public void run() {
                                    if (trDescriptor != null) {
                                            char tr = trDescriptor.getTrID();
                                            String login = trDescriptor.getLogin();
                                            // The row is found with a probe AccountRow built from
                                            // login and transport, so the match depends on
                                            // AccountRow's equality. A position of -1 leaves the
                                            // list untouched.
                                            int position = adapter.getPosition(new AccountRow(login, tr));
                                            if (position != -1) {
                                                    AccountRow row = adapter.getItem(position);
                                                    row.setState(trDescriptor.getState());
                                                    // Only state 1 gets the status-1 icon; every other
                                                    // state, for example 2, gets the status-6 icon.
                                                    if (trDescriptor.getState() == 1)
                                                            row.setStatusIcon(ResourceManager
                                                                            .getTransportIconByStatus(tr,
                                                                                            1));
                                                    else
                                                            row.setStatusIcon(ResourceManager
                                                                            .getTransportIconByStatus(tr,
                                                                                            6));
                                                    notifyAndSortAdapter();
                                            }
                                            // The 'B' account lives outside the adapter, so its
                                            // panel row is updated separately.
                                            if(tr=='B' && beepAccount!=null){
                                                beepAccount.setState(trDescriptor.getState());
                                                updateBeepAccountInfo(beepAccount);
                                            }
                                    }
                            }
                    });
                    // This call runs on the listener's own thread right away, so it can happen
                    // before the posted row update.
                    Informer.setIconInStatusBar();
            }

            @Override
            public void connectionFailed(final char trID,final String login, String errorMsg, boolean isErrorCritical, int tcpCode, String errorURL) {
                    IMplusApp.mHandler.post(new Runnable() {
                            public void run() {
                               // Failures only refresh the 'B' panel; failed connections of other
                               // transports leave the list unchanged here.
                               if(trID=='B')
                                   updateBeepAccountInfo(beepAccount);
                            }
                    });
            }
    };

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only successful results with request code 2 or 3 are forwarded to AvatarManager, and
            // the active activity is passed rather than getActivity(). Other results are ignored.
            if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == 2 || requestCode == 3){
                            IMplusApp.mHandler.post(new Runnable() {
                                    public void run() {
                                            AvatarManager.getInstance().processMediaResult(requestCode, data, IMplusApp.getActiveActivity());
                                    }
                            });
                    }
            }
    }
    

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        if(view == null)
            return; 
        if (parent instanceof ListView) {
            try {
                AccountRow accountRow = adapter.getItem(position);
                if(accountRow!=null){
                    // A row without transport is the "add account" entry
                    if(accountRow.getTr()==Character.MIN_VALUE){
                        FlurryManager.logAction("add-account", "account-btn");
                        moreServicesBtnClick();
                    }else
                        view.showContextMenu();
                }
            } catch (Exception ex) {
                Logger.i("AccountsActivity onItemClick(); ", ex);
            }
        }
        if(parent instanceof GridView) {            
            // The grid's adapter is taken from the clicked view's parent, so the same code serves
            // the top, bottom and tablet grids.
            GridView gridView = (GridView) view.getParent();
            ListAdapter transportAdapter = (ListAdapter) gridView.getAdapter();
            SimpleIconifiedText tv = (SimpleIconifiedText) transportAdapter.getItem(position);
            char tr = tv.getCharKey();
            // Action 1 opens the import dialog, action 2 (for example the tablet "more accounts"
            // tile) opens the service chooser, and any other action opens the configuration screen
            // for that transport.
            if(tv.getAction() == 1) {
                TransportsGridActivity.showImportDialog(getActivity());
            } else 
            if(tv.getAction() == 2) {
                FlurryManager.logAction("add-account", "account-btn");
                moreServicesBtnClick();
            } else {
                Intent in;
                if (tr == 'B'){
                    // If 'B' has not been purchased, the user goes to the shop screen and nothing
                    // else happens. Once it is purchased, BeepConfActivity gets "trtoconfigure"
                    // only when a 'B' account already exists.
                    if(!IMplusApp.getTransport().isBeepPurchased()){
                        if (getActivity() != null)
                            IAPShopActivity.showBuyItemScreen(getActivity(), ProductsCode.BEEP, "iap-shown-beep-screen", "AccountsFragment");
                        return;}
                    FlurryManager.logAction("beep-open-conf-dialog", "transports-list");
                    in=new Intent(getActivity(), BeepConfActivity.class);
                    if(IMplusApp.getTransport().isBeepAccountExist())
                        in.putExtra("trtoconfigure", String.valueOf(tr));
                }else if (tr == 'F')
                    in = new Intent(getActivity(), FbConfActivity.class);
                else if (tr == 'G')
                    in = new Intent(getActivity(), GtalkConfActivity.class);
                else if (tr == '4'){
                    in = new Intent(getActivity(), VkConfigurationActivity.class);
                    // A new account is being configured here, so "istrconnected" is false and no
                    // account name is passed, unlike in gotoConfigDialog.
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
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
        if (parent instanceof ListView) {
            AccountRow accountRow = adapter.getItem(position);
            if(accountRow==null || accountRow.getTr()==Character.MIN_VALUE )
                return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if(IMplusApp.isTabletUI()) {            
            // Tablets get the two-panel layout, phones the single-list layout.
            view=inflater.inflate(R.layout.two_panel_accounts_layout, container, false);
            if (IMplusApp.isGoogleTV) {
        	LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.central_layout);
        	if (linearLayout != null) {
        	    // On GoogleTV the central panel gets width 0 and weight 7, so its width comes from
        	    // the weight instead.
        	    LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 7);
        	    linearLayout.setLayoutParams(ps);
        	}
            }
        } else {
            view=inflater.inflate(R.layout.ver4_account_activity, container, false);
        }
        return view;
    }

    
    public static String getBeepLogin() {
	// Returns an empty string while no 'B' row is known.
	return beepAccount != null ? beepAccount.getLogin() : "";
    }
    
    
    /**
     * Looks up the line in the activity rather than the fragment view. It does nothing when the
     * fragment is detached or the view is missing.
     */
    private void setBottomLineVisible(boolean visible){
        FragmentActivity thisActivity = getActivity();
        if (thisActivity == null) {
            return;
        }
        View bl=getActivity().findViewById(R.id.bottomlistline);
        if(bl!=null)
            bl.setVisibility(visible?View.VISIBLE:View.GONE);
    }
    
    /**
     * Searches only this fragment's own view and toggles the panel and its separator line
     * together. Before the view exists, it does nothing.
     */
    private void setBeepLineVisible(boolean visible){
        View beepPanel = null;
        View beepPanelDelimeter = null;
        if(getView()!=null){
            beepPanel = getView().findViewById(R.id.beepAccounttLayout);
            beepPanelDelimeter = getView().findViewById(R.id.bottomBeepLine);
        }
        if(beepPanel!=null){
            beepPanel.setVisibility(visible?View.VISIBLE:View.GONE);
            beepPanel.invalidate();
        }
        if(beepPanelDelimeter!=null){
            beepPanelDelimeter.setVisibility(visible?View.VISIBLE:View.GONE);
            beepPanelDelimeter.invalidate();
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            AccountsFragment.instance=this;
            final Activity parent = getActivity();
            if(parent!=null){
                // Uses the static beepAccount, which may still hold the row from an earlier
                // fragment, so the panel is filled before the list is rebuilt.
                updateBeepAccountInfo(beepAccount);
                adapter=null;
                // Each activity creation starts from an empty row list; initAdapter refills it
                // further down.
                adapter = new AccountsAdapter(parent, new ArrayList<AccountRow>(), true);                                
                deleteAccountProgressDialog = new SafeProgressDialog(getActivity());
                deleteAccountProgressDialog.setMessage(getString(de.evrizo.R.string.processing));
                final Button btnConnectAll = (Button) parent.findViewById(R.id.btnConnectAll);
                final Button btnDisconnectAll = (Button) parent.findViewById(R.id.btnDisconnectAll);
                final LinearLayout btnAddNewAccount = (LinearLayout) parent.findViewById(R.id.btnAddAccount);
                Resources resources = IMplusApp.getInstance().getResources();
                final int orientation = resources.getConfiguration().orientation;
                if(!IMplusApp.isTabletUI()){
                    // On phones, the connect-all and disconnect-all buttons follow the row count
                    // on every data change. The count includes the add-account row, so one account
                    // plus that row gives 2 and shows the buttons.
                    adapter.registerDataSetObserver(new DataSetObserver() {
                        @Override
                        public void onChanged() {
                                if (adapter.getCount() > 1) {
                                        btnConnectAll.setVisibility(View.VISIBLE);
                                        btnDisconnectAll.setVisibility(View.VISIBLE);
                                        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                                                TextView t = (TextView) btnAddNewAccount.findViewById(R.id.addaccounttext);
                                                t.setText("");
                                                // Padding is 10 scaled by screen density and
                                                // truncated; for example, density 1.5 gives 15
                                                // pixels.
                                                int padding = (int) (IMplusApp.RESDENSITY * 10);
                                                btnAddNewAccount.setPadding(padding, 0,0,0);
                                        }
                                } else {
                                        btnConnectAll.setVisibility(View.GONE);
                                        btnDisconnectAll.setVisibility(View.GONE);
                                        int padding = (int) (IMplusApp.RESDENSITY * 10);
                                        btnAddNewAccount.setPadding(padding, 0, padding, 0);
                                        TextView t = (TextView) btnAddNewAccount.findViewById(R.id.addaccounttext);
                                        t.setText(de.evrizo.R.string.add_new_account_btn);                                
                                }
                        }
                     });                
                    // In landscape the observer never clears the label, so it is set once here.
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            TextView t = (TextView) btnAddNewAccount.findViewById(R.id.addaccounttext);
                            t.setText(de.evrizo.R.string.add_new_account_btn);
                    }
                    // With no transports besides 'B', the add button gives way to the services
                    // grid; otherwise the grid is hidden.
                    if (!IMplusApp.getTransport().hasTransportsBesidesBeep()) {
                            parent.findViewById(R.id.btnAddAccount).setVisibility(View.GONE);
                            UIUtils.showView(parent, R.id.servicesComponent);
                    } else {
                            UIUtils.hideView(parent, R.id.servicesComponent);                            
                    }
                    // The add button ends up hidden on phones in both branches above, so adding is
                    // reached through the list's add row or the options menu.
                    btnAddNewAccount.setVisibility(View.GONE);
                }
                View beepPanel = parent.findViewById(R.id.beepAccounttLayout);
                // The panel is hidden on Playbook builds and when no 'B' account is registered.
                if(IMplusApp.isPlaybookBuild || !IMplusApp.getTransport().isBeepAccountRegistered()){
                    if(beepPanel!=null)
                        setBeepLineVisible(false);
                }
                if(beepPanel!=null){
                    // The panel's login view carries the current 'B' row as its tag, set in
                    // updateBeepAccountInfo. A null tag means no account, so BeepConfActivity
                    // opens for setup. With a row, beep state 9 opens BeepInfoActivity and any
                    // other state opens the configuration screen. A missing descriptor does
                    // nothing.
                    beepPanel.setOnClickListener(new View.OnClickListener() {                            
                            @Override
                            public void onClick(View v) {
                                View view = v.findViewById(R.id.beep_login);
                                if(view!=null){
                                    final AccountRow beepAccount=(AccountRow)view.getTag();
                                    if(beepAccount!=null){
                                        TransportDescriptor tdBeep = IMplusApp.getTransport().getDescriptor(beepAccount.getTr(), beepAccount.getLogin());
                                        if(tdBeep!=null){
                                            if(tdBeep.getBeepState()!=9)
                                                gotoConfigDialog(beepAccount);
                                            else
                                                if (getActivity() != null) {
                                                    Intent intent = new Intent(getActivity(), BeepInfoActivity.class);
                                                    startActivity(intent);
                                                }
                                        }
                                    }else{
                                        FlurryManager.logAction("beep-open-conf-dialog", "accounts-fragment");
                                        if (getActivity() != null) {
                                            Intent in=new Intent(getActivity(), BeepConfActivity.class);
                                            startActivity(in);
                                        }
                                    }
                                }
                            }
                    });
                    // A long press follows the same rules as a click, except that with no account
                    // it does nothing. It always returns true, so the press is consumed.
                    beepPanel.setOnLongClickListener(new View.OnLongClickListener() {                            
                        @Override
                        public boolean onLongClick(View v) {
                            View view = v.findViewById(R.id.beep_login);
                            if(view!=null){
                                final AccountRow beepAccount=(AccountRow)view.getTag();
                                if(beepAccount!=null){
                                    TransportDescriptor tdBeep = IMplusApp.getTransport().getDescriptor(beepAccount.getTr(), beepAccount.getLogin());
                                    if(tdBeep!=null){
                                        if(tdBeep.getBeepState()!=9)
                                            gotoConfigDialog(beepAccount);
                                        else{
                                            if (getActivity() != null) {
                                                Intent intent = new Intent(getActivity(), BeepInfoActivity.class);
                                                startActivity(intent);
                                            }
                                        }
                                    }

                                }
                            }
                            return true;
                        }
                    });
                }
                // The transport grids are only built when no transports besides 'B' exist.
                if(!IMplusApp.getTransport().hasTransportsBesidesBeep())
                    recreateTransportButtons();
                initAdapter();
                setListAdapter(adapter);
                IMplusApp.getTransport().addNetListener(netListener);
                Preferences.addPreferencesListener(prefListener);
                // The context menu is registered on the list so that both row taps and long
                // presses can open it.
                registerForContextMenu(getListView());
                getListView().setOnItemClickListener(this);
                getListView().setOnItemLongClickListener(this);
                // On phones with a MainActivity, one GestureDetector is attached to several views.
                // The grids get it only while no accounts are configured, the accounts frame only
                // in portrait, and the list always. Any failure is logged so the rest of the setup
                // stays intact.
                if(!IMplusApp.isTabletUI() && MainActivity.getInstance()!=null) {
                    GestureDetector gestureDetector = new GestureDetector(this);
                    try{
                        TransportManager transportManager = IMplusApp.getTransport();
                        if(transportManager!=null && transportManager.getConfiguredAccounts().isEmpty()){
                            MainActivity.getInstance().addTabGestureListener(this, getActivity().findViewById(R.id.servicesComponent),
                                            gestureDetector);
                            MainActivity.getInstance().addTabGestureListener(this, getActivity().findViewById(R.id.transports_grid_view_top),
                                            gestureDetector);
                            MainActivity.getInstance().addTabGestureListener(this, getActivity().findViewById(R.id.transports_grid_view_bottom),
                                            gestureDetector);
                        }
                        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                MainActivity.getInstance()
                                                .addTabGestureListener(this, getActivity().findViewById(R.id.frameAccountsLinearLayout),
                                                                gestureDetector);
                        }
                        MainActivity.getInstance().addTabGestureListener(this, getListView(), gestureDetector);
                    }catch(Throwable e){
                        Logger.e("Exception while add listeners at Acc tab");
                    }
                }
            }
    }

    /**
     * Builds the phone transport grids. The top grid always holds the primary transports. The
     * bottom grid is shown only when secondary transports exist, and is otherwise hidden. The
     * separator is hidden in both cases. Tablets skip this method entirely.
     */
    public void setUpGridViews(final Activity parent) {        
        TransportsListManager manager = new TransportsListManager();
        if(!IMplusApp.isTabletUI()){
            GridView topView = ((GridView) parent.findViewById(R.id.transports_grid_view_top));
            if  (topView != null) {
                    TransportAdapter topAdapter = new TransportAdapter(true);
                    topAdapter.setItems(manager.getCountryPrimaryTransportsAdapter());
                    topView.setAdapter(topAdapter);
                    topView.setColumnWidth(manager.getTopGridColumnSize());
                    // Spacing and column width come from TransportsListManager, with the boolean
                    // selecting the top-grid or bottom-grid values.
                    topView.setVerticalSpacing(manager.getSpacing(true)); 
                    topView.setHorizontalSpacing(manager.getSpacing(true));
                    topView.setOnItemClickListener(this);
            }

            GridView bottomView = ((GridView) parent.findViewById(R.id.transports_grid_view_bottom));
            if  (bottomView != null) {
                    ArrayList<SimpleIconifiedText> items = manager.getCountrySecondaryTransportsAdapter();
                    if(items!=null && items.size() > 0){ 
                        LinearLayout  separator = (LinearLayout) parent.findViewById(R.id.transports_grids_separator);
                        if(separator!=null)
                            separator.setVisibility(View.GONE);
                        bottomView.setVisibility(View.VISIBLE);
                        TransportAdapter bottomAdapter = new TransportAdapter(false);
                        bottomAdapter.setItems(items);
                        bottomView.setAdapter(bottomAdapter);
                        bottomView.setColumnWidth(manager.getBottomGridColumnSize());
                        bottomView.setVerticalSpacing(manager.getSpacing(false));
                        bottomView.setHorizontalSpacing(manager.getSpacing(false));
                        bottomView.setOnItemClickListener(this);
                    } else {
                        LinearLayout  separator = (LinearLayout) parent.findViewById(R.id.transports_grids_separator);
                        if(separator!=null)
                            separator.setVisibility(View.GONE);
                        bottomView.setVisibility(View.GONE);
                    }
            }
        }
    }
    
    private final PreferencesListener prefListener = new PreferencesListener() {
            // Only the "compactmode" key triggers a rebuild. Other settings changes are ignored.
            private String[] keys = { "compactmode" };

            @Override
            public void settingsChanged(String key) {
                    if (ArrayUtils.contains(keys, key)) {
                            IMplusApp.mHandler.post(new Runnable() {
                                    public void run() {
                                            // Row icons and avatar visibility depend on compact
                                            // mode, so the list is rebuilt and the adapter set
                                            // again on the handler thread.
                                            initAdapter();
                                            setListAdapter(adapter);
                                    }
                            });
                    }
            }
    };

    @Override
    public void onResume() {
            super.onResume();
            // Nothing is refreshed while the application is in its exit state.
            if(ExitApplicationProcessor.getInstance().isExitState())
                return;
            // A rebuild requested through reInvalide happens once here and then the flag is
            // cleared.
            if(reInvalide){                
                initAdapter();
                recreateTransportButtons();
                reInvalide = false;
            }
            setComponentsVisibility();
    }
    
    /**
     * Adjusts the layout to whether any accounts are configured. Tablets toggle the add-account
     * hint and the connect buttons, while phones show the accounts frame in both cases. Nothing
     * happens without a TransportManager or an activity.
     */
    private void setComponentsVisibility(){
        TransportManager transportManager = IMplusApp.getTransport();
        Activity parent = getActivity();
        if (transportManager == null || parent == null)
            return;
        if(transportManager.getConfiguredAccounts().isEmpty()){
            if(IMplusApp.isTabletUI()){                
                setAddAccountHintVisibility(true, parent);
                setConnectButtonLayoutVisible(false, parent);
            } else {
                setAccountsLayoutVisible(true, parent);
            }
        } else {
            if(IMplusApp.isTabletUI()){                
                setAddAccountHintVisibility(false, parent);
                setConnectButtonLayoutVisible(true, parent);
            } else {
                setAccountsLayoutVisible(true, parent);
            }

            // Once accounts exist, the view with id 9437 is hidden if the activity has one.
            View view = parent.findViewById(9437);
            if(view!=null)
                view.setVisibility(View.GONE);
        }

    }
    
    /**
     * On phones, rebuilds the grids and switches between the add button and the services grid. On
     * tablets, builds one icon grid from the primary transports plus a final "more accounts" tile.
     */
    private void recreateTransportButtons() {
            final Activity parent = getActivity();
            if(parent!=null){
                setUpGridViews(parent);                
                if (!IMplusApp.isTabletUI()) {
                    if (!IMplusApp.getTransport().hasTransportsBesidesBeep()) {
                        parent.findViewById(R.id.btnAddAccount).setVisibility(View.GONE);
                        UIUtils.showView(parent, R.id.servicesComponent);
                    }
                    else {
                        UIUtils.hideView(parent, R.id.servicesComponent);  
                    }
                }
                else {
                    transportGridAdapter = new TransportIconAdapter();                    
                    TransportsListManager manager = new TransportsListManager();
                    transportGridAdapter.setItems(manager.getCountryPrimaryTransportsAdapter());
					// The extra tile uses key '?' and action 2, which onItemClick sends to
					// moreServicesBtnClick.
					SimpleIconifiedText moreTransports = new SimpleIconifiedText(getString(de.evrizo.R.string.more_accounts_button),
							'?', null, null);
					moreTransports.setAction(2);
					transportGridAdapter.add(moreTransports);

                    final GridView transportsGridView = (GridView) parent.findViewById(R.id.transportsGridView);
                    if (transportsGridView != null) {
                        transportsGridView.setAdapter(transportGridAdapter);
                        final int columntWidth = manager.getTabletUIGridColumnSize();
                        transportsGridView.setColumnWidth(columntWidth);                        
                        transportsGridView.setOnItemClickListener(this);
                        // Stretch the grid to fit all transport icons in one row once laid out
                        transportsGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            public void onGlobalLayout() {
                                if(transportsGridView!=null){
                                        // The listener removes itself on the first layout pass, so
                                        // the width is set only once. Width is item count times
                                        // column width; for example, 6 tiles of 80 pixels give
                                        // 480.
                                        transportsGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        transportsGridView.getLayoutParams().width = transportGridAdapter.getCount() * columntWidth;
                                }
                            }
                        });
                    }
                    // The bottom line is shown only while the list has rows.
                    if(adapter!=null)
                        setBottomLineVisible(adapter.getCount()>0);
                }
                
            }
    }

    @Override
    public void onDestroy() {
            super.onDestroy();
            // Unregisters the listeners added in onActivityCreated, so transport and settings
            // events stop reaching this fragment.
            IMplusApp.getTransport().removeNetListener(netListener);
            Preferences.removePreferencesListener(prefListener);
    }

    /**
     * Only id 13 produces a dialog, the conference-close confirmation; any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
            Logger.d("Show dialog " + id + " in " + this.getClass().getSimpleName());
            Dialog dialog = null;
            switch (id) {
            case 13:
                    dialog = new CloseMSNConferencesConfAlert(getActivity(), this);
                    break;
            default:
                    break;
            }
            return dialog;
    }

    /**
     * Asks whether to leave open conferences before disconnecting. The row and activity are
     * static, so setLoginAndTransport must be called before the dialog's buttons are used, and
     * every instance shares them. "Yes" leaves the conferences and disconnects. The "yes, don't
     * show" button does the same and also turns off CLOSE_MSN_CONFERENCE_CONFIRM, so later
     * disconnects skip this dialog. "No" only closes it.
     */
    private static class CloseMSNConferencesConfAlert extends AlertDialog {
            private static AccountRow accountRow;
            private static Activity activity;
            private AccountsFragment fragment;
            

            public CloseMSNConferencesConfAlert(Activity pactivity, AccountsFragment pfragment) {
                    super(pactivity, ThemeUtils.getDialogStyle());
                    CloseMSNConferencesConfAlert.activity = pactivity;
                    this.fragment = pfragment;
                    View mainLayout = ThemeUtils.getInflater(pactivity).inflate(
                                    R.layout.ver4_msn_conf_alert, null);
                    mainLayout.findViewById(R.id.msn_alert_yes).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                    DialogManager.leaveMSNConferences(accountRow.getTr(),
                                                    accountRow.getLogin());
                                    fragment.disconnect(accountRow);
                                    // removeDialog discards the cached dialog, so the next
                                    // showDialog(13) builds a fresh one.
                                    activity.removeDialog(13);
                            }
                    });
                    mainLayout.findViewById(R.id.msn_alert_yes_dont_show)
                                    .setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                    DialogManager.leaveMSNConferences(accountRow
                                                                    .getTr(), accountRow.getLogin());
                                                    fragment.disconnect(accountRow);
                                                    SettingsManager.setBooleanProperty(
                                                                    "CLOSE_MSN_CONFERENCE_CONFIRM", false);
                                                    activity.removeDialog(13);
                                            }
                                    });
                    mainLayout.findViewById(R.id.msn_alert_no).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                    activity.removeDialog(13);
                            }
                    });
                    setView(mainLayout);
            }

            /**
             * Stores the row the next "yes" button will act on.
             */
            public static void setLoginAndTransport(AccountRow row) {
                    accountRow = row;
            }
    }

    /**
     * Disconnects first, then takes the icon from the status reported after that call. The row is
     * set to state 0 at once and the list re-sorted.
     */
    private void disconnect(AccountRow accountRow){
        char tr = accountRow.getTr();
        String login = accountRow.getLogin();
        TransportManager transportManager = IMplusApp.getTransport();
        transportManager.disconnect(tr, login);
        accountRow.setStatusIcon(ResourceManager.getTransportIconByStatus(tr, transportManager.getCurrentStatus(tr, login)));        
        accountRow.setState(0);
        notifyAndSortAdapter();
    }
    
    /**
     * Runs after every row change: sorts with AccountRow's comparator, redraws, and shows the
     * bottom line only when rows exist.
     */
    private void notifyAndSortAdapter(){
        adapter.sort(AccountRow.getComparator());
        adapter.notifyDataSetChanged();        
        setBottomLineVisible(adapter.getCount()>0);
    }

    /**
     * Uses the same per-transport activity choice as a grid click, but passes the existing login.
     * "istrconnected" is true whenever the status is not 6; status 6 gives false.
     */
    private void gotoConfigDialog(AccountRow accountRow) {
            Intent intent;
            char tr = accountRow.getTr();
            String login = accountRow.getLogin();
            String trName = TransportManager.getTransportName(tr);
            if (tr == 'B')
                    intent = new Intent(getActivity(), BeepConfActivity.class);
            else if (tr == 'F')
                    intent = new Intent(getActivity(), FbConfActivity.class);
            else if (tr == 'G')
                    intent = new Intent(getActivity(), GtalkConfActivity.class);
            else if (tr == '4')
                    intent = new Intent(getActivity(), VkConfigurationActivity.class);
            else
                    intent = new Intent(getActivity(), TransportConfActivity.class);
            intent.putExtra("istrconnected",IMplusApp.getTransport().getCurrentStatus(tr,login) != 6);
            intent.putExtra("trtoconfigure", String.valueOf(tr));
            intent.putExtra("accnametoconfigure", login);
            intent.putExtra("trnametoconfigure", trName);
            startActivity(intent);
    }

    private void removeAccount(AccountRow accountRow) {
            final char tr = accountRow.getTr();
            final String login = accountRow.getLogin();
            String name = accountRow.getText();
            // Connected accounts cannot be removed. The user gets a toast and no dialog.
            if (IMplusApp.getTransport().isConnected(tr, login)) {
                    Toast toast = Toast
                                    .makeText(getActivity(), getString(de.evrizo.R.string._cant_remove_connected_acc), 1);
                    toast.show();
            } else {
                    SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(getActivity(),"Delete account");
                    // A final copy lets the anonymous listener below refer to the row.
                    final AccountRow accountRowConst=accountRow;
                    Resources resources = IMplusApp.getInstance().getResources();
                    // The confirmation names the account by its display text, or by its login when
                    // that text is empty.
                    builder.setMessage(resources.getString(de.evrizo.R.string.delete_account_confirmation, StringUtils.isEmpty(name)? login : name))
                            .setPositiveButton(de.evrizo.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Activity activity = getActivity();
                                        if (activity != null) {
                                            // A progress dialog that is still showing is cancelled
                                            // before being shown again.
                                            if(deleteAccountProgressDialog.isShowing()){
                                                UIUtils.safeDialogCancel(deleteAccountProgressDialog);
                                            }
                                            deleteAccountProgressDialog.show();
                                            try{
                                                // The error notification 4370 for this transport and
                                                // login is cancelled, so no stale error stays in the
                                                // status bar.
                                                Informer
                                                        .getInformer()
                                                        .cancelErrorNotif(
                                                                        4370,
                                                                        "" + tr, login);
                                                AccountsFragment.this.deleteAccount(tr, login);
                                                // The 'B' account lives in the panel, so only the
                                                // panel is reset. Other accounts are removed from
                                                // the adapter.
                                                if(tr == 'B'){
                                                        beepAccount=null;
                                                        updateBeepAccountInfo(beepAccount);
                                                }else
                                                        adapter.remove(accountRowConst);
                                                notifyAndSortAdapter();
                                            }finally{
                                                 // The progress dialog is cancelled in a finally
                                                 // block, so it closes even if deletion throws.
                                                 UIUtils.safeDialogCancel(deleteAccountProgressDialog);
                                            }
                                            // Removing the last non-'B' account brings the
                                            // transport grids back.
                                            if(!IMplusApp.getTransport().hasTransportsBesidesBeep())
                                                recreateTransportButtons();
                                            setComponentsVisibility();
                                        }
                                        // The confirmation is dismissed even if the fragment was
                                        // detached before the button was pressed.
                                        UIUtils.safeDialogCancel(dialog);
                                    }
                    }).setNegativeButton(de.evrizo.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UIUtils.safeDialogCancel(dialog);
                            }
                    }).show();                            
            }
    }

    /**
     * The transport is removed from the manager only if the settings deletion reports success. The
     * cleanup for 'B' and 'F' below runs either way: 'B' drops its contact table, and 'F' rechecks
     * whether such an account exists and blanks both stored tokens for that login.
     */
    public void deleteAccount(char tr, final String login) {
        if (TransportSettings.deleteAccount(tr, login))
                IMplusApp.getTransport().removeTransport(tr, login);
        if (tr == 'B')
                ContactListStore.getInstance().dropBeepTable();
        if (tr == 'F') {
                IMplusApp.getInstance().determineFBAccountExistence();
                SettingsManager.setSessionTokenId(login, "");
                SettingsManager.setFBLongLiveToken(login, "");
        }
    }

    private void enableAccount(AccountRow accountRow) {
        // The row is updated and re-sorted before the transport manager is told, so the list
        // changes at once.
        accountRow.setDisabled(false);
        notifyAndSortAdapter();
        IMplusApp.getTransport().enable(accountRow.getTr(), accountRow.getLogin());
    }

    private void disableAccount(AccountRow accountRow) {
        char tr = accountRow.getTr();
        String login = accountRow.getLogin();
        // Connected accounts must be disconnected first; the toast appears at the bottom of the
        // screen.
        if (IMplusApp.getTransport().isConnected(tr, login)) {
                Toast t = Toast.makeText(getActivity(),
                                getString(de.evrizo.R.string.disconnect_account_first), Toast.LENGTH_SHORT);
                t.setGravity(Gravity.BOTTOM, 0, 0);
                t.show();
        }else {                                
                // A connection in progress is stopped before the account is marked disabled. The
                // list is re-sorted after each step.
                if (IMplusApp.getTransport().isConnecting(tr, login)) {
                    disconnect(accountRow);
                } 
                accountRow.setDisabled(true);
                notifyAndSortAdapter();
                IMplusApp.getTransport().disable(tr, login);
        }
    }

    /**
     * Skips disabled rows and rows already in state 1. For example, rows in states 0, 1 and a
     * disabled 0, set to state 2, become 2, 1 and 0.
     */
    private void setStateToAll(int state){
        int size = adapter.getCount();
        for (int i = 0; i < size; i++) {            
            AccountRow row=adapter.getItem(i);
            if(!row.isDisable() && row.getState()!=1)
                row.setState(state);
        }
        notifyAndSortAdapter();
    }

    public void moreServicesBtnClick() {
        TransportsGridActivity.show(getActivity());
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    
    private void setConnectButtonLayoutVisible(boolean value, Activity parent){
        // Looks the layout up in the activity and does nothing if it is absent. The two helpers
        // below follow the same pattern.
        LinearLayout connectButtonsLayout = (LinearLayout) parent.findViewById(R.id.connectButtons);
        if(connectButtonsLayout!=null)
            connectButtonsLayout.setVisibility(value ? View.VISIBLE: View.GONE);
    }
    
    private void setAccountsLayoutVisible(boolean value, Activity parent){
        FrameLayout frameAccountsLinearLayout = (FrameLayout) parent.findViewById(R.id.frameAccountsLinearLayout);
        if(frameAccountsLinearLayout!=null)
            frameAccountsLinearLayout.setVisibility(value ? View.VISIBLE: View.GONE);
    }
    
    private void setAddAccountHintVisibility(boolean value, Activity parent) {
        TextView addAccountHint = (TextView) parent.findViewById(R.id.addAccountHint);
        if(addAccountHint!=null)
            addAccountHint.setVisibility(value ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Posts a panel refresh with null, so the panel shows the register prompt no matter what
     * beepAccount holds. Callers need not be on the handler's thread.
     */
    public void invalidateBeepAccountInfo(){
        IMplusApp.mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateBeepAccountInfo(null);
            }
        });
    }
    
    /**
     * Fills the 'B' panel. With a row and an existing account, it shows the login, or a status
     * text, and an icon that depends on the row state. Otherwise it shows the register prompt and
     * the hide button. It returns early when detached, on Playbook builds, or when any panel view
     * is missing. Exceptions are logged instead of propagated.
     */
    private void updateBeepAccountInfo(AccountRow item){
        final Activity activity = getActivity();
        if(activity == null || IMplusApp.isPlaybookBuild)
            return;
        ImageView beepIcon = ((ImageView) activity.findViewById(R.id.beep_icon));        
        final ImageView hideBeep = (ImageView) activity.findViewById(R.id.beep_hideaccount);   
        final TextView beepLogin = (TextView) activity.findViewById(R.id.beep_login);
        if (beepIcon == null || beepLogin == null || hideBeep==null)
            return;
        try{         
            // The hide button's touch area is widened by 20 through UIUtils.touchDelegate.
            UIUtils.touchDelegate(hideBeep, (View)hideBeep.getParent(), 20);
            if(item!=null && IMplusApp.getTransport().isBeepAccountExist()){            
                setBeepLineVisible(true);
                hideBeep.setVisibility(View.GONE);
                beepLogin.invalidate();
                // The row is stored as the login view's tag; the panel's click handlers read it
                // from there.
                beepLogin.setTag(item);
                beepLogin.setText(item.getLogin());
                beepLogin.setTextSize(18);
                beepLogin.setTextColor(IMplusApp.getInstance().getResources().getColorStateList(ThemeUtils.getAccountListSelectorActive()));
                // State 1 shows the active icon. State 0 shows the inactive icon. Any other state
                // shows the rotating connecting image.
                if (item.getState() == 1) {
                        beepIcon.clearAnimation();                    
                        beepIcon.setImageResource(ThemeUtils.getTransportBeepPanelIcon(true));
                }
                else if (item.getState() == 0){
                    beepIcon.clearAnimation();
                    beepIcon.setImageResource(ThemeUtils.getTransportBeepPanelIcon(false));
                    // For state 0, beep states 7, 8, 10 and 11 replace the login with a status
                    // message (8 and 11 share one). Other beep states keep the login.
                    switch(IMplusApp.getTransport().getDescriptor(item.getTr(), item.getLogin()).getBeepState()){
                        case 7:
                                beepLogin.setText(de.evrizo.R.string.beep_unregisterd_status);
                                break;
                        case 8:
                        case 11:
                                beepLogin.setText(de.evrizo.R.string.beep_notconfirmed_status);
                                break;
                        case 10:
                                beepLogin.setText(de.evrizo.R.string.beep_used_onanotherdevice_status);
                                break;
                        }
                    
                } else {
                    // The rotation animation is loaded fresh on each call and applied to the
                    // connecting image.
                    Animation animation = AnimationUtils.loadAnimation(IMplusApp.getInstance().getApplicationContext(),R.anim.ver4_rotate_icon);
                    Drawable animationImage = IMplusApp.getInstance().getResources().getDrawable(R.drawable.connecting);
                    beepIcon.setImageDrawable(animationImage);
                    beepIcon.setAnimation(animation);
                }
            }else{
                beepLogin.setTag(null);
                beepLogin.setText(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.beep_register_your_number));
                beepLogin.setTextSize(18);
                beepLogin.setTextColor(IMplusApp.getInstance().getResources().getColorStateList(ThemeUtils.getAccountListSelectorUnactive()));
                beepLogin.invalidate();
                beepIcon.clearAnimation();
                beepIcon.setImageResource(ThemeUtils.getTransportBeepPanelIcon(false));
                // The panel is hidden only when the user chose to hide it; otherwise its
                // visibility is left as it was.
                if(SettingsManager.isBeepPanelHided())
                    setBeepLineVisible(false);
                hideBeep.setOnClickListener(new View.OnClickListener() {
                            @Override
                        public void onClick(View v) {
                                // The dialog is built on the currently active activity. Confirming
                                // saves the hidden preference and hides the panel; cancelling only
                                // closes the dialog.
                                new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Hide beep account")
                                                .setMessage(
                                                                IMplusApp
                                                                                .getInstance()
                                                                                .getResources()
                                                                                .getString(
                                                                                                de.evrizo.R.string.beep_closeaccount_alert))
                                                .setPositiveButton(de.evrizo.R.string.beep_hide_proceed,
                                                                new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog,
                                                                                        int whichButton) {
                                                                                SettingsManager.setHideBeepPanel(true);
                                                                                setBeepLineVisible(false);
                                                                        }
                                                                })
                                                .setNegativeButton(de.evrizo.R.string.cancel,
                                                                new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog,
                                                                                        int whichButton) {
                                                                        }
                                                                }).show();
                        }
                });
            }}catch(Exception e){
                Logger.d("Fail to update beep account info",e);
            }
    }
}
