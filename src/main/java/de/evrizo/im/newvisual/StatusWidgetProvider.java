/*
 * Drives the home-screen status widget. Each update builds one shared RemoteViews holding the
 * status text and icon, a row of account icons and the two tap targets, then pushes it to every
 * widget id. The bundle overload lets callers skip the update during push or show a not-running
 * state after exit or an expired push session. Enabling and disabling the widget are stored
 * through SettingsManager.
 */
package de.evrizo.im.newvisual;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Home-screen widget showing the global status and up to ten connected accounts. Tapping the
 * status opens StatusWidgetActivity and tapping the icon opens the main screen.
 */
public class StatusWidgetProvider extends AppWidgetProvider 
{
    /**
     * Is in push
     */
    public static final String BUNDLE_IS_APP_IN_PUSH = "isAppInPush";
    
    /**
     * Is app exit
     */
    public static final String BUNDLE_IS_APP_EXIT = "isAppExit";
    
    /**
     * Is expire push session
     */
    public static final String BUNDLE_IS_PUSH_SESSION_EXPIRED = "isPushSessionExpired";
    
    /** 
     * Views object
     */
    private final RemoteViews views = new RemoteViews("de.evrizo.implusfull", R.layout.status_appwidget);

    @Override
    public void onReceive(final Context context, final Intent intent) 
    {
        // The base class dispatches the broadcast to onUpdate, onEnabled, onDisabled or onDeleted.
        super.onReceive(context, intent);
        
        Logger.i("IM+ Widget, onReceive");
        // Reconnect work is cancelled only when no activity is in the foreground.
        if(IMplusApp.getActiveActivity() == null){
        	IMplusApp.cancelTaskReconnect("StatusWidgetProvider-onReceive");
        }
    }

    @Override
    public void onDeleted(final Context context, final int appWidgetIds[]) 
    {
        Logger.i("IM+ Widget, onDelete");
    }

    @Override
    public void onDisabled(final Context context) 
    {
        Logger.i("IM+ Widget, onDisabled");
        
        SettingsManager.setWidgetIsEnabled(false);
    }

    @Override
    public void onEnabled(final Context context) 
    {
        Logger.i("IM+ Widget, onEnabled");
                
        SettingsManager.setWidgetIsEnabled(true);
    }
    
    /**
     * An overload, not an AppWidgetProvider callback; a null bundle falls through to a normal
     * update.
     */
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds, final Bundle bundles) {
        if (bundles != null) {
            if (bundles.getBoolean(BUNDLE_IS_APP_IN_PUSH)) {                
                return;
            }
            
            // Example: with no beep account and isAppExit true, the widget shows the not-running
            // text instead of statuses. If a beep account exists, the normal update runs.
            if (!IMplusApp.getTransport().isBeepAccountExist() && (bundles.getBoolean(BUNDLE_IS_APP_EXIT) || bundles.getBoolean(BUNDLE_IS_PUSH_SESSION_EXPIRED))) {
                setNotRunning(context);
                return;
            }
        }
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
            final int[] appWidgetIds) 
    {
            if(IMplusApp.getActiveActivity() == null){
            	IMplusApp.cancelTaskReconnect("StatusWidgetProvider-onUpdate");
            }
                            
            // The account list is read once and shared by every widget id in the loop.
            final Vector<TransportDescriptor> accounts = IMplusApp.getTransport().getConnectedAccounts(false);
            final int accountsSize = accounts.size();
            
            final int N = appWidgetIds.length;

            for (int i = 0; i < N; i++) {
                final int appWidgetId = appWidgetIds[i];
                
                final Intent intent = new Intent(context, StatusWidgetActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                // A fresh request code gives each widget its own PendingIntent rather than one
                // shared by matching intents.
                final PendingIntent pendingIntent = PendingIntent.getActivity(context, Informer.generateRandomRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);                

                final Intent contentIntent = new Intent(context, IMplusApp.getLaunchActivity());
			    final PendingIntent pendingContentIntent = PendingIntent.getActivity(context, Informer.generateRandomRequestCode(), contentIntent, 0);
			    
			    views.setOnClickPendingIntent(R.id.statusandtransportlayout, pendingIntent);
			    views.setOnClickPendingIntent(R.id.appiconlayout, pendingContentIntent);
			    
			    views.setViewVisibility(R.id.statusimage, View.VISIBLE);			    
			    
			    
                // The views field is reused across updates, so old account items are removed first
                // or they would pile up.
                views.removeAllViews(R.id.transportlayout);
			    
			    if (accountsSize > 0) {
			        views.setViewVisibility(R.id.transportlayout, View.VISIBLE); 
			    } else {
			        views.setViewVisibility(R.id.transportlayout, View.GONE);
                }
			    
                // Example: with 13 accounts, items 0 to 9 get icons, and at j equal to 10 a single
                // "..." item is added and the loop stops.
                for (int j = 0; j < accountsSize; j++) {
                    // at most ten accounts are shown, the rest is replaced by "..."
                    if (j > 9) {
                        final RemoteViews transportView = new RemoteViews(context.getPackageName(), R.layout.ver4_transport_item_widget);

                        transportView.setTextViewText(R.id.transporttext, "...");
                        transportView.setViewVisibility(R.id.transporticon, View.GONE);
                        
                        views.addView(R.id.transportlayout, transportView);
                        break;
                    }
                           
                    final Hashtable<String, String> accountsHash = accounts.get(j).getParams();
                    final RemoteViews transportView = new RemoteViews(context.getPackageName(), R.layout.ver4_transport_item_widget);

                    // Accounts of type F show their name; all others show their login.
                    final char currentType = accountsHash.get("tr").charAt(0);
                    final String itemName = (currentType == 'F') ? accountsHash
                            .get("name")
                            : accountsHash.get("login");

                    transportView.setImageViewResource(R.id.transporticon, ResourceManager.getImageResIdByStatus(currentType, 1));
                    // Names appear only for one or two accounts; with more, only icons fit.
                    if (accountsSize <= 2) {
                        transportView.setTextViewText(R.id.transporttext, itemName);
                    } else {
                        transportView.setViewVisibility(R.id.transporttext, View.GONE);
                    }

                    views.addView(R.id.transportlayout, transportView);
                }

                // With no connected accounts the widget shows the offline text and the image for
                // status 6, whatever the stored global status is.
                String statusMessage = accountsSize > 0 ? IMplusApp.getTransport().getStatusMessage() : IMplusApp.getInstance().getString(R.string.st_offline);
                views.setTextViewText(R.id.status, statusMessage);
                views.setImageViewResource(R.id.statusimage, (accountsSize > 0) ? ResourceManager.getContactStatusImage(IMplusApp.getTransport().getGlobalStatus())
                        : ResourceManager.getContactStatusImage(6));

                if (statusMessage != null) {
                    Logger.d(new StringBuilder("Widget updated with status='").append(statusMessage).append("', connected accounts: ").append(accountsSize).toString());
                }

                // The same RemoteViews object is sent for each id, so every widget shows the same
                // content.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
    }
    
    /**
     * Updates every instance of this widget at once through its ComponentName, and makes the
     * status area open the launch activity. Any Throwable is caught and logged, so a failed update
     * leaves the widget as it was.
     */
    private void setNotRunning(Context context) {
        Logger.d("Widget set status - is not running");
        
        try {
            views.setTextViewText(R.id.status, IMplusApp.getInstance().getResources().getString(R.string.im_is_not_running, IMplusApp.APP_NAME));
            views.removeAllViews(R.id.transportlayout);
            views.setViewVisibility(R.id.transportlayout, View.GONE);
            // INVISIBLE rather than GONE keeps the image's space in the layout.
            views.setViewVisibility(R.id.statusimage, View.INVISIBLE);
            
            Intent contentIntent = new Intent(context, IMplusApp.getLaunchActivity());
            PendingIntent pendingContentIntent = PendingIntent.getActivity(context, 0, contentIntent, 0);

            views.setOnClickPendingIntent(R.id.statusandtransportlayout, pendingContentIntent);

            ComponentName cn = new ComponentName(context, StatusWidgetProvider.class);
            AppWidgetManager.getInstance(context).updateAppWidget(cn, views);
        } catch (Throwable err) {
            Logger.e("Try to catch error when set status : 'is not running'");
        }
    }
}
