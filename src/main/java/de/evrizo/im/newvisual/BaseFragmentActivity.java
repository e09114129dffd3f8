/*
 * Base activity that keeps every live instance in one shared static set, along with per-instance
 * flags for window focus, active, destroyed and state-saved that other code reads through getters.
 * onCreate adds the instance to the set and onDestroy removes it, so finishUndestroyedActivities
 * can finish whatever is still registered. On resume, the activity finishes at once if the
 * application is in its exit state; otherwise it runs the master-password check, registers itself
 * as the active activity and checks background state. On destroy, it either posts another
 * background-state check or, in exit state, kills the process. Static helpers toggle menu items
 * and find views for fragments.
 */
package de.evrizo.im.newvisual;

import android.app.Dialog;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.evrizo.BuildConfig;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.implusfull.R;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public abstract class BaseFragmentActivity extends AppCompatActivity {

    /**
     * The set is shared by all subclasses and synchronized because lifecycle callbacks change it
     * while finishUndestroyedActivities iterates it. Adds and removes are wrapped in try/catch, so
     * a failure there is only logged.
     */
    private static final Collection<BaseFragmentActivity> BASE_FRAGMENT_ACTIVITIES = Collections
            .synchronizedSet(new HashSet<BaseFragmentActivity>());

    private boolean isWindowOnFocus = false;
    private boolean isActive = false;
    private boolean isDistroyed = false;
    private boolean isOnSaveInstance = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("+ " + getClass().getSimpleName() + ".onCreate; hCode: " + hashCode());
        try {
            BASE_FRAGMENT_ACTIVITIES.add(this);
        } catch (Throwable e) {
            Logger.e("BaseFragmentActivity-addToHashSet", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryManager.startOrContinueFlurrySession(this, true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        isWindowOnFocus = hasFocus;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In exit state the activity finishes and skips everything below, so isActive stays false
        // and it never becomes the active activity.
        if (ExitApplicationProcessor.getInstance().isExitState()) {
            finish();
        } else {
            Logger.d("+ " + getClass().getSimpleName() + ".onResume; hCode: " + hashCode());
            // master password check
            if (MasterPasswordActivity.isNeeded()) {
                MasterPasswordActivity.show(this);
            } else {
                MasterPasswordActivity.resetTimer();
            }

            // The flags are reset here, so an instance that had saved state or was marked
            // destroyed reads as live again once resumed. The background-state check is guarded so
            // that its failure cannot abort onResume.
            IMplusApp.setActiveActivity(this);
            isActive = true;
            isDistroyed = false;
            isOnSaveInstance = false;
            try {
                MessageManager.checkBackgroundState();
            } catch (Throwable throwable) {
                Logger.e("Check BG state error", throwable);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.d("+ " + getClass().getSimpleName() + ".onSaveInstanceState; hCode: " + hashCode());
        // This stays true until the next onResume; callers use isOnsaveInstance to tell whether
        // state has already been saved.
        isOnSaveInstance = true;
        UIUtils.removeDefaultDialog(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d("+ " + getClass().getSimpleName() + ".onPause; hCode: " + hashCode());
        isActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryManager.endFlurrySession(this);
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy is guarded so that the removal from the shared set and the exit handling
        // below still run if it throws.
        try {
            super.onDestroy();
        } catch (Throwable throwable) {
            Logger.e("BaseFragmentActivity onDestroy error", throwable);
        }
        Logger.d("+ " + getClass().getSimpleName() + ".onDestroy; hCode: " + hashCode());
        try {
            Logger.d("+ " + getClass().getSimpleName() + ".onDestroy; hCode: " + hashCode());
            BASE_FRAGMENT_ACTIVITIES.remove(this);
        } catch (Throwable e) {
            Logger.e("BaseFragmentActivity-removeFromHashSet", e);
        }
        isDistroyed = true;
        // The two exit-state checks are complementary. Outside exit state, the background-state
        // check is queued behind work already on the handler. In exit state, nothing is queued and
        // the process is killed instead.
        if (!ExitApplicationProcessor.getInstance().isExitState()) {
            // check background state after pending operations on the main thread
            IMplusApp.mHandler.post(new Runnable() {
                public void run() {
                    MessageManager.checkBackgroundState();
                }
            });
        }
        if (ExitApplicationProcessor.getInstance().isExitState()) {
            ExitApplicationProcessor.getInstance().killImplussProcess();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
        // Only ids 13, 25, 26 and 101 produce a dialog; any other id returns null.
        Dialog d = null;
        switch (id) {
            case 13:
                d = IMplusActivity.getCloseMSNDialog(this);
                break;
            case 25:
                d = IMplusApp.dialog;
                break;
            case 26:
                d = IMplusApp.getProgressDialog();
                break;
            case 101:
                d = IMplusActivity.createAuthFailDialog(this);
                break;
        }
        return d;
    }

    public boolean isWindowOnFocus() {
        return isWindowOnFocus;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Forces a 32-bit RGBA window surface once the window is attached.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isDistroyed() {
        return isDistroyed;
    }

    public boolean isOnsaveInstance() {
        return isOnSaveInstance;
    }

    protected int getScreenOrientation() {
        int orientation;
        // The orientation is read from the application's resources rather than this activity's, so
        // it reflects the application-wide configuration.
        orientation = IMplusApp.getInstance().getResources().getConfiguration().orientation;
        return orientation;
    }

    protected static View findViewById(Fragment f, int id) {
        // A DialogFragment shown as a dialog keeps its views in its own Dialog window, not in the
        // activity layout, so the lookup goes there. Otherwise the fragment must be attached,
        // because getActivity supplies the view tree.
        return (f instanceof DialogFragment) && ((DialogFragment) f).getShowsDialog() ? ((DialogFragment) f).getDialog()
                .findViewById(id) : f.getActivity().findViewById(id);
    }

    protected FragmentTransactionHelper getFragmentTrasactionHelper() {
        // Each call begins a new transaction, tagged with this activity's class name.
        return new FragmentTransactionHelper(this.getClass().getName(), getSupportFragmentManager()
                .beginTransaction());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Utils.processLogMarkerKeyPress(keyCode, "in BaseFragment: " + getClass().getSimpleName());
        return super.onKeyDown(keyCode, event);
    }

    public static void finishUndestroyedActivities() {
        // Iterating a Collections.synchronizedSet requires holding its lock by hand. Each finish
        // call is caught separately, so one failure does not stop the others.
        synchronized (BASE_FRAGMENT_ACTIVITIES) {
            Logger.d("Undestroyed activities count: " + BASE_FRAGMENT_ACTIVITIES.size());
            Iterator<BaseFragmentActivity> iterator = BASE_FRAGMENT_ACTIVITIES.iterator();
            while (iterator.hasNext()) {
                BaseFragmentActivity baseFragmentActivity = iterator.next();
                if (baseFragmentActivity != null) {
                    Logger.d(" - " + baseFragmentActivity + ", hCode: " + baseFragmentActivity.hashCode());
                    try {
                        baseFragmentActivity.finish();
                    } catch (Throwable throwable) {
                        Logger.e("Undestroyed activity finish error", throwable);
                    }
                }
            }
        }
    }

    public static void safeSetMenuItemVisible(Menu menu, int resID, boolean visibility) {
        if (menu != null) {
            MenuItem item = menu.findItem(resID);
            if (item != null) {
                item.setVisible(visibility);
            }
        }
    }

    public static void setBuyOTRMenuItemVisibility(Menu menu) {
        // Always hides the item.
        boolean visibility = false;
        BaseFragmentActivity.safeSetMenuItemVisible(menu, R.id.menuBuyOTR, visibility);
    }

    public static void setIAPshopMenuItemVisibility(Menu menu) {
        // Visibility comes from the build-time useBeep flag.
        boolean visibility = BuildConfig.useBeep;
        BaseFragmentActivity.safeSetMenuItemVisible(menu, R.id.menuShop, visibility);
    }

}
