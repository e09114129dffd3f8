/*
 * Builds a plain-text share intent with a localized invitation subject and body, wraps it in the
 * system chooser, and launches it for a result from the given activity. If no app can handle the
 * chooser, an info alert is shown instead of an exception being thrown.
 */
package de.evrizo.im.util.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.implusfull.R;

public class InvitationManager {

	/**
	 * Request code passed to startActivityForResult, so the calling activity's onActivityResult
	 * can recognize the return from the chooser.
	 */
	public static int NATIVE_INVITATION_REQUEST_CODE = 1;
	
	/**
	 * Call native android sharing option.
	 * @param context
	 */
	public static void nativeAndroidInvite(Activity context) {
				
		// Without an activity there is nothing to read strings from or launch with, so the call
		// only logs a warning.
		if(context == null){ 
			Logger.w("Can't use native android share - context is null");
			return;
		}
		
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The subject string is formatted with the application name.
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.beep_invitation_subject, IMplusApp.APP_NAME));
        // The body string is formatted with a separate header string and a download link.
        sharingIntent.putExtra(Intent.EXTRA_TEXT,
                               context.getString(R.string.beep_invitation_text, context.getString(R.string.beep_invitation_text_header), "http://www.im-vendor.example/en/products/details.php?product=im&amp;platform=android"));

        String title = context.getString(R.string.beep_invitation_title);
        
        // Create intent to show the chooser dialog
        Intent chooser = Intent.createChooser(sharingIntent, title);

        try {
            context.startActivityForResult(chooser, NATIVE_INVITATION_REQUEST_CODE);
        }
        catch (ActivityNotFoundException e) {
        	// The failure is shown to the user and logged at debug level, and the method returns
        	// normally.
        	IMplusApp.getInstance().displayInfoAlert(context.getString(R.string.cant_start_activity), null);
        	Logger.d("Activity not found: send email (tell a friend)");
        }				
	}

}
