/*
 * Callbacks VKAuthHelper uses to reach the screen: the Activity for dialogs, the fetched name, and
 * normal or exceptional completion.
 */
package com.elvaza.kate.api;

import android.app.Activity;
import android.content.Intent;

import de.evrizo.im.net.TransportManager;

public interface VKAuthListener {
    Activity getActivity();
    void finishActivity(TransportManager tm, String accName, Intent proposeIntentForTr);
    void finishActivityByException(Exception ex);
    void nameReceived(String login);
}
