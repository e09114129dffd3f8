package de.evrizo.im.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the delete intent of a notification the user cleared and forgets it in Informer.
 */
public class ClearNotificationsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra("NOTIFICATION_ID", 0);
		Logger.d("Notification cleared by user, id: " + id);
		Informer.displayedNotifications.remove(id);
		Informer.messageNotifications.remove(Integer.valueOf(id));
	}
}
