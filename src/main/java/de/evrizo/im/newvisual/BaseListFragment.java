/*
 * Base list fragment that adds only debug logging, with class name and hash code, to its lifecycle
 * callbacks, plus a static helper that shows or hides a menu item.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuItem;

import de.evrizo.im.util.Logger;

public abstract class BaseListFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Logger.d("+ " + getClass().getSimpleName() + ".onActivityCreated; haCode: " + hashCode());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("+ " + getClass().getSimpleName() + ".onDestroy; hCode: " + hashCode());
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d("+ " + getClass().getSimpleName() + ".onPause; hCode: " + hashCode());
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("+ " + getClass().getSimpleName() + ".onResume; hCode: " + hashCode());
    }

    /**
     * Does nothing when the menu is null or has no item with resID, so callers need not check for
     * either.
     */
    public static void safeSetMenuItemVisible(Menu menu, int resID, boolean visibility) {
        if (menu != null) {
            MenuItem item = menu.findItem(resID);
            if (item != null) item.setVisible(visibility);
        }
    }
}
