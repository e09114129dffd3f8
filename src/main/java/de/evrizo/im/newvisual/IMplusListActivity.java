/*
 * Base for the app's list screens, following IMplusActivity's lifecycle handling. FlurryManager
 * sessions start in onStart and end in onStop. On resume it runs the master-password gate,
 * registers itself as the active activity and checks background state. It maps the same managed
 * dialog ids, passing ids 13 and 101 to IMplusActivity's factories. Unlike IMplusActivity,
 * onResume has no exit-state check and isActive belongs to each instance.
 */
package de.evrizo.im.newvisual;

import android.app.Dialog;
import android.app.ListActivity;
import android.graphics.PixelFormat;
import android.os.Bundle;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;

public abstract class IMplusListActivity extends ListActivity {

  /**
   * Per-instance flag, unlike IMplusActivity's static one; true between onResume and onPause.
   */
  private boolean isActive = false;

  @Override
  protected void onCreate(Bundle savedInstanceState){
    Logger.d("+++ " + getClass().getSimpleName() + ".onCreate();");
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    FlurryManager.startOrContinueFlurrySession(this, true);
  }

  @Override
  protected void onRestart(){
    super.onRestart();
  }

  @Override
  protected void onResume(){
    Logger.d("+++ " + getClass().getSimpleName() + ".onResume();");
    super.onResume();
    if (MasterPasswordActivity.isNeeded()) {
      MasterPasswordActivity.show(this);
    } else {
      // Reset timer if no needed to enter master password
      MasterPasswordActivity.resetTimer();
    }
    IMplusApp.setActiveActivity(this);
    isActive = true;
    MessageManager.checkBackgroundState();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    Logger.d("+++ " + getClass().getSimpleName() + ".onSaveInstanceState();");
    super.onSaveInstanceState(outState);
    UIUtils.removeDefaultDialog(this);
  }

  @Override
  protected void onPause(){
    Logger.d("+++ " + getClass().getSimpleName() + ".onPause();");
    super.onPause();
    isActive = false;
  }

  @Override
  protected void onStop() {
    super.onStop();
    FlurryManager.endFlurrySession(this);
  }

  @Override
  protected void onDestroy() {
    Logger.d("+ " + getClass().getSimpleName() + ".onDestroy; hCode: " + hashCode());
    super.onDestroy();
    // Queued on IMplusApp.mHandler as a later message, the same as in IMplusActivity.onDestroy.
    IMplusApp.mHandler.post(new Runnable() {
      @Override
      public void run() {
        MessageManager.checkBackgroundState();
      }
    });
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
    Dialog dialog = null;

    // Same id mapping as IMplusActivity.onCreateDialog; unlisted ids give null.
    switch (id) {
      case IMplusActivity.DEFAULT_DIALOG_ID:
        dialog = IMplusApp.dialog;
        break;
      case 26:
        dialog = IMplusApp.getProgressDialog();
        break;
      case 13:
        dialog = IMplusActivity.getCloseMSNDialog(this);
        break;
      case IMplusActivity.AUTH_FAIL_ERROR_DIALOG:
        dialog = IMplusActivity.createAuthFailDialog(this);
        break;
    }
    return dialog;
  }

  @Override
  public void onAttachedToWindow(){
    super.onAttachedToWindow();
    this.getWindow().setFormat(PixelFormat.RGBA_8888);
  }

  public boolean isActive(){
    return isActive;
  }
}
