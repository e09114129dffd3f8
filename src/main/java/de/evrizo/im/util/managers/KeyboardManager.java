/*
 * Static helpers that hide or show the soft keyboard for an activity. Three methods go through the
 * InputMethodManager system service using a view or its window token. hideKeyboardByMode instead
 * sets the window's soft-input mode to always hidden. A null activity or view makes each method do
 * nothing, and errors from the service calls are logged rather than rethrown.
 */
package de.evrizo.im.util.managers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import de.evrizo.im.util.Logger;

public class KeyboardManager {

	/**
	 * Hiding the keyboard programmatically
	 * @param currentActivity
	 */
	public static void hideKeyboardForActivity(Activity currentActivity) {
		if (currentActivity != null) {
			// The focused view supplies the window token, so with nothing focused the method
			// leaves the keyboard untouched.
			View currentFocus = currentActivity.getCurrentFocus();

			if (currentFocus != null) {
				try {
					InputMethodManager imm =
							(InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					// HIDE_NOT_ALWAYS hides the keyboard unless it was opened with SHOW_FORCED.
					imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Throwable e) {
					Logger.e("Hide keyboard for activity error", e);
				}
			}
		}
	}

	/**
	 * Takes its window token from the given view rather than the focused one, so the view does not
	 * need focus.
	 */
	public static void hideKeyboardForView(Activity currentActivity, View view) {
		if (currentActivity != null && view != null) {
			try {
				InputMethodManager imm =
						(InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Throwable e) {
				Logger.e("Hide keyboard for view error", e);
			}
		}
	}

	public static void hideKeyboardByMode(Activity currentActivity) {
		if (currentActivity != null && currentActivity.getWindow() != null) {
			// This changes a window setting rather than asking the input method service to act
			// once on a view.
			currentActivity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	public static void showKeyboardForView(Activity currentActivity, View view) {
		if (currentActivity != null && view != null) {
			try {
				InputMethodManager imm =
						(InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// SHOW_IMPLICIT marks the request as not directly user-initiated, so the input
				// method may decline to show the keyboard.
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			} catch (Throwable e) {
				Logger.e("Show keyboard for view error", e);
			}
		}
	}

}
