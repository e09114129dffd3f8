/*
 * Shared base for the app's compat-library screens. Each lifecycle callback logs and hands the
 * session to FlurryManager. On resume the screen either finishes, when ExitApplicationProcessor is
 * in exit state, or checks the master-password gate, registers itself with IMplusApp as the active
 * activity and asks MessageManager to recheck background state. A static isActive flag is set on
 * resume and cleared on pause, and all subclasses share it. onCreateDialog maps managed dialog ids
 * to dialogs built here or held by IMplusApp, and static factories build the conference, room,
 * auth-failure, background-data and info dialogs.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.implusfull.R;

import org.apache.commons.lang.StringUtils;

public abstract class IMplusActivity extends AppCompatActivity {

  /**
   * Text appended in parentheses to the authorization-failure message by createAuthFailDialog;
   * callers set it before the AUTH_FAIL_ERROR_DIALOG id is shown, since the text is read when the
   * dialog is built.
   */
  public static String loginAuthFailed = "";

  /**
   * Managed dialog id for which onCreateDialog returns the shared IMplusApp.dialog; ids 26 and 13
   * are handled as literals in the same switch.
   */
  public static final int DEFAULT_DIALOG_ID = 25;
  public static final int USER_INFO_DIALOG_ID = 28;

  public static final int AUTH_FAIL_ERROR_DIALOG = 101;

  /**
   * Static, so it reflects whichever subclass last resumed or paused; onResume sets it to true
   * only when the app is not exiting, and every onPause sets it to false.
   */
  private static boolean isActive = false;

  /**
   * Threshold for checkOptionsForShowingRateAndLikeButtons: the count must exceed it, so 11 sent
   * messages qualify and exactly 10 do not.
   */
  private static final int MESSAGE_COUNT = 10;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.d("+ " + getClass().getSimpleName() + ".onCreate; hCode: " + hashCode());
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Paired with endFlurrySession in onStop, so each visible span of the screen has a start and
    // an end.
    FlurryManager.startOrContinueFlurrySession(this, true);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // While the app is exiting, the screen finishes at once and skips the password check and the
    // active-activity registration below, so isActive stays false.
    if (ExitApplicationProcessor.getInstance().isExitState()) {
      finish();
    } else {
      if (MasterPasswordActivity.isNeeded()) {
        MasterPasswordActivity.show(this);
      } else {
        // Reset timer if no needed to enter master password
        MasterPasswordActivity.resetTimer();
      }
      Logger.d("+ " + getClass().getSimpleName() + ".onResume();");
      // The active activity and isActive are both updated before checkBackgroundState is called,
      // so any state it reads from them already reflects this resume.
      IMplusApp.setActiveActivity(this);
      isActive = true;
      MessageManager.checkBackgroundState();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Logger.d("+ " + getClass().getSimpleName() + ".onSaveInstanceState();");
    // Runs after super has saved the instance state, so the default dialog is removed only once
    // that state is written.
    UIUtils.removeDefaultDialog(this);
  }

  @Override
  protected void onPause() {
    Logger.d("+ " + getClass().getSimpleName() + ".onPause();");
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
    // Queued on IMplusApp.mHandler instead of run inline, so the background-state check runs as a
    // later message on that handler rather than inside this callback.
    IMplusApp.mHandler.post(new Runnable() {
      @Override
      public void run() {
        MessageManager.checkBackgroundState();
      }
    });
  }

  /**
   * Called by the managed-dialog mechanism for showDialog ids. Unlisted ids return null, and id 13
   * can also give null when getCloseMSNDialog finds no DIALOG_ID.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
    Dialog dialog = null;

    switch (id) {
      case IMplusActivity.DEFAULT_DIALOG_ID:
        // No dialog is built here: the caller sets IMplusApp.dialog before showing this id, and if
        // it is null, null is returned.
        dialog = IMplusApp.dialog;
        break;
      case 26:
        dialog = IMplusApp.getProgressDialog();
        break;
      case 13:
        dialog = getCloseMSNDialog(this);
        break;
      case IMplusActivity.AUTH_FAIL_ERROR_DIALOG:
        dialog = createAuthFailDialog(this);
        break;
    }
    return dialog;
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Forces a 32-bit RGBA window format once the window is attached.
    this.getWindow().setFormat(PixelFormat.RGBA_8888);
  }

  /**
   * Covers only screens extending this class; IMplusListActivity keeps its own per-instance flag.
   */
  public static boolean isActive() {
    return isActive;
  }

  /**
   * Builds a title-less dialog from the shared three-button layout with leave, cancel and
   * don't-ask-again buttons; the caller shows it. Both leaving buttons cancel the dialog, then
   * finish a ChatFragmentActivity host or refresh the chats list in MainActivity. Only the leave
   * button also reports the closed chat, identified by dialogCnt's key, to MainActivity and
   * MessageManager, and only when MainActivity.getInstance() is non-null.
   */
  public static SafeDialog createLeaveConferenceDialog(final Activity activity, final DialogContent dialogCnt) {

    LinearLayout dialogLayout = (LinearLayout) ThemeUtils.getInflater(activity).inflate(R.layout.ver4_dialog_with_3buttons_alert, null);
    final String dialogText = activity.getString(de.evrizo.R.string.leave_conference_confirm);
    final SafeDialog dialog = new SafeDialog(activity, ThemeUtils.getDialogStyle(), dialogText);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    ((TextView) dialogLayout.findViewById(R.id.alerttext)).setText(dialogText);

    // Leave all conference.
    Button buttonOK = (Button) dialogLayout.findViewById(R.id.button1);
    buttonOK.setText(activity.getString(de.evrizo.R.string.leave_it));
    buttonOK.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.i("Leave conference");
        dialogCnt.leaveConference();
        UIUtils.safeDialogCancel(dialog);
        // Close activity if it's chat and we click on 'leave confirmation'.
        if (activity instanceof ChatFragmentActivity) {
          activity.finish();
        } else if (activity instanceof MainActivity && MainActivity.getInstance() != null) {
          MainActivity.getInstance().onChatClosed(dialogCnt.getDialogKey());
          MessageManager.getInstance().callDialogClosed(dialogCnt.getDialogKey());
          ChatsFragment.refreshIfActive();
        }
      }
    });

    Button buttonCancel = (Button) dialogLayout.findViewById(R.id.button2);
    buttonCancel.setText(activity.getString(de.evrizo.R.string.cancel));
    buttonCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.i("Cancel leave");
        UIUtils.safeDialogCancel(dialog);
      }
    });

    Button buttonDontAsk = (Button) dialogLayout.findViewById(R.id.button3);
    buttonDontAsk.setText(activity.getString(de.evrizo.R.string.dont_ask_again));
    buttonDontAsk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.i("Don't ask again");
        // Storing false under leaveconferencedialogshow records the opt-out; the conference is
        // still left in the same click.
        SettingsManager.setBooleanProperty("leaveconferencedialogshow", false);
        // Leave all conference.
        dialogCnt.leaveConference();

        UIUtils.safeDialogCancel(dialog);
        // Close activity if it's chat and we click on 'don't ask again'.
        if (activity instanceof ChatFragmentActivity) {
          activity.finish();
        } else if (activity instanceof MainActivity) {
          ChatsFragment.refreshIfActive();
        }
      }
    });

    dialog.setContentView(dialogLayout);

    return dialog;
  }

  /**
   * Uses the same three-button layout and host handling as createLeaveConferenceDialog, but the
   * confirming buttons call dialogCnt.destroyRoom instead of leaveConference. The don't-ask-again
   * button writes false to the same leaveconferencedialogshow setting.
   */
  public static SafeDialog createDestroyRoomDialog(final Activity activity, final DialogContent dialogCnt) {

    LinearLayout dialogLayout = (LinearLayout) ThemeUtils.getInflater(activity).inflate(R.layout.ver4_dialog_with_3buttons_alert, null);
    final String dialogText = activity.getString(de.evrizo.R.string.destroy_room_confirm);
    final SafeDialog dialog = new SafeDialog(activity, ThemeUtils.getDialogStyle(), dialogText);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    ((TextView) dialogLayout.findViewById(R.id.alerttext)).setText(dialogText);

    // Destroy room.
    Button buttonOK = (Button) dialogLayout.findViewById(R.id.button1);
    buttonOK.setText(activity.getString(de.evrizo.R.string.destroy_it));
    buttonOK.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.i("Destroy room");
        dialogCnt.destroyRoom();
        UIUtils.safeDialogCancel(dialog);
        // Close activity if it's chat and we click on 'destroy confirmation'.
        if (activity instanceof ChatFragmentActivity) {
          activity.finish();
        } else if (activity instanceof MainActivity && MainActivity.getInstance() != null) {
          MainActivity.getInstance().onChatClosed(dialogCnt.getDialogKey());
          MessageManager.getInstance().callDialogClosed(dialogCnt.getDialogKey());
          ChatsFragment.refreshIfActive();
        }
      }
    });

    Button buttonCancel = (Button) dialogLayout.findViewById(R.id.button2);
    buttonCancel.setText(activity.getString(de.evrizo.R.string.cancel));
    buttonCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.i("Cancel leave");
        UIUtils.safeDialogCancel(dialog);
      }
    });

    Button buttonDontAsk = (Button) dialogLayout.findViewById(R.id.button3);
    buttonDontAsk.setText(activity.getString(de.evrizo.R.string.dont_ask_again));
    buttonDontAsk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.i("Don't ask again");
        SettingsManager.setBooleanProperty("leaveconferencedialogshow", false);
        // Destroy room.
        dialogCnt.destroyRoom();

        UIUtils.safeDialogCancel(dialog);
        // Close activity if it's chat and we click on 'don't ask again'.
        if (activity instanceof ChatFragmentActivity) {
          activity.finish();
        } else if (activity instanceof MainActivity) {
          ChatsFragment.refreshIfActive();
        }
      }
    });

    dialog.setContentView(dialogLayout);

    return dialog;
  }

  /**
   * Builds an alert with the authorization-failure text and loginAuthFailed in parentheses; OK
   * only dismisses it. Edit account opens TransportConfActivity with a copy of
   * SettingsManager.showDialogExtras taken when the dialog is built, so later changes to the
   * shared bundle don't reach that intent.
   */
  public static Dialog createAuthFailDialog(final Context context) {
    Dialog dialog;

    final Bundle extras = new Bundle(SettingsManager.showDialogExtras);
    final String trToConfigureString = extras.getString("trtoconfigure");

    AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setMessage(context.getString(de.evrizo.R.string.autorization_failed) + " ( " + loginAuthFailed + " )")
            .setPositiveButton(context.getString(de.evrizo.R.string.ok), null)
            .setNegativeButton(context.getString(de.evrizo.R.string.edit_account), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                //editing account
                Intent in = new Intent(context, TransportConfActivity.class);
                in.putExtras(extras);
                context.startActivity(in);

                final String accountNameObject = extras.getString("accnametoconfigure");
                // The error notification is cancelled only when both the accnametoconfigure and
                // trtoconfigure extras are non-empty; StringUtils.isNotEmpty treats null and empty
                // the same.
                if (StringUtils.isNotEmpty(accountNameObject) && StringUtils.isNotEmpty(trToConfigureString)) {
                  Informer.getInformer().cancelErrorNotif(4370, trToConfigureString, accountNameObject);
                }
              }
            });

    dialog = builder.create();
    return dialog;
  }

  /**
   * Opens ContactInfoActivity with the contact's transport char under tr, its ID under id and its
   * login under login. Nothing happens when either argument is null, and a failure to start is
   * logged, not thrown.
   */
  public static void showContactInfo(Activity context, ContactListElement cle) {

    if ((cle != null) && (context != null)) {
      Intent intent = new Intent(context, ContactInfoActivity.class);
      Bundle extras = new Bundle();
      extras.putChar("tr", cle.getTransport());
      extras.putString("id", cle.getID());
      extras.putString("login", cle.getLgn());
      intent.putExtras(extras);
      try {
        context.startActivity(intent);
      } catch (Throwable e) {
        Logger.e("Error while try to show Contact Info", e);
      }
    }
  }

  /**
   * Returns true when IMplusApp does not suppress rate and like and the database holds more than
   * MESSAGE_COUNT sent messages. With 11 messages the result is true; with 10 it is false. Because
   * of short-circuit evaluation, the database is not counted when suppression applies.
   */
  public static boolean checkOptionsForShowingRateAndLikeButtons() {
    return !IMplusApp.isNotForShowRateAndLike() && (MessageManager.countSendedMessagesInDB() > IMplusActivity.MESSAGE_COUNT);
  }

  /**
   * Starts an ACTION_VIEW intent for the parsed URL. If no activity can handle it,
   * Utils.showNeedMarketAlert is shown; any other exception is only logged. A null activity also
   * ends in the generic catch, because its first use is inside the try.
   */
  public static void openURL(String url, Activity context) {

    try {
      Logger.d("openURL() from activity " + context.getClass().getSimpleName() + ": " + url);
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse(url));
      context.startActivity(intent);

    } catch (ActivityNotFoundException e) {
      Utils.showNeedMarketAlert(context);
    } catch (Exception e) {
      Logger.e("Exception when openURL: " + url);
    }

  }

  /**
   * Opens the app's own store details page through openURL, so a device with no handler gets the
   * need-market alert.
   */
  public static void openMarketPageForApp(Activity activity) {
    Logger.i("Rate of IM+, called from " + activity.getClass().getSimpleName());
    openURL("market://details?id=de.evrizo.implusfull", activity);
  }

  /**
   * Exit-time prompt: both answers set the autoway status and exit the app, and yes first opens
   * the system sync settings.
   */
  public static Dialog createBackgroundDataConfirmDialog(final Activity activity) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    builder.setMessage(activity.getString(de.evrizo.R.string._exit_background_data_notification))
            .setPositiveButton(activity.getString(de.evrizo.R.string.yes),
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int id) {
                        // Open sync settings.
                        final Intent settings = new Intent(Settings.ACTION_SYNC_SETTINGS);
                        activity.startActivity(settings);
                        // Close dialog.
                        UIUtils.safeDialogCancel(dialog);

                        // The status is set before exitFromApp starts the shutdown, the same order
                        // as in the no branch.
                        IMplusApp.setAutowayStatus();
                        exitFromApp(activity);
                      }
                    })
            .setNegativeButton(activity.getString(de.evrizo.R.string.no),
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int id) {
                        //close dialog
                        UIUtils.safeDialogCancel(dialog);

                        IMplusApp.setAutowayStatus();
                        exitFromApp(activity);
                      }
                    });
    return builder.create();
  }

  /**
   * Settings-time prompt: yes opens the system sync settings and logs instead of throwing if that
   * fails; neither answer exits the app.
   */
  public static Dialog createBackgroundDataSettingsConfirmDialog(final Activity activity) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(activity.getString(de.evrizo.R.string.settings_background_data_notification))
            .setPositiveButton(activity.getString(de.evrizo.R.string.yes),
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int id) {
                        // Open sync settings.
                        Intent settings = new Intent(Settings.ACTION_SYNC_SETTINGS);
                        if (settings != null) {
                          try {
                            activity.startActivity(settings);
                          } catch (Throwable e) {
                            Logger.e("IMplusActivity->createBackgroundDataSettingsConfirmDialog->ACTION_SYNC_SETTINGS error");
                          }
                        }
                        UIUtils.safeDialogCancel(dialog);
                      }
                    })
            .setNegativeButton(activity.getString(de.evrizo.R.string.no),
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int id) {
                        // Close dialog.
                        UIUtils.safeDialogCancel(dialog);
                      }
                    });
    return builder.create();
  }

  /**
   * Sets result code 7 so a caller that started this activity for a result receives that code,
   * then asks ExitApplicationProcessor to exit with a label naming this method. After that,
   * onResume here finishes any screen resumed while the exit state holds.
   */
  public static void exitFromApp(Activity activity) {
    activity.setResult(7);
    ExitApplicationProcessor.getInstance().exit("IMplusActivity->exitFromIMApplication");
  }

  /**
   * Builds dialog 13 from the DIALOG_ID string in the shared SettingsManager.showDialogExtras,
   * read directly without copying. Without that key it removes dialog 13 and returns null.
   * Otherwise it looks the conference up by key and adds three buttons as the alert's custom view:
   * yes leaves the conference and closes it through MessageManager, don't show again also stores
   * false for closeconferencedialogshow, and cancel only removes the dialog. Each button calls
   * removeDialog(13), so the next showDialog(13) rebuilds it for the current DIALOG_ID.
   */
  public static AlertDialog getCloseMSNDialog(Activity activity) {
    final Bundle extras = SettingsManager.showDialogExtras;
    final Activity act = activity;
    if (extras.getString("DIALOG_ID") == null) {
      activity.removeDialog(13);
      return null;
    }
    final DialogContent dialog = DialogManager.getDialogByKey(extras.getString("DIALOG_ID"));
    AlertDialog dialogper = new AlertDialog.Builder(activity).setMessage(
            de.evrizo.R.string.close_conference_confirm).create();
    final Button leaveButton = new Button(activity);
    leaveButton.setText(de.evrizo.R.string.yes);
    leaveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.leaveConference();
        MessageManager.getInstance().closeDialog(dialog);
        act.removeDialog(13);
      }
    });
    final Button dontShowButton = new Button(activity);
    dontShowButton.setText(de.evrizo.R.string.dont_show_again);
    dontShowButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SettingsManager.setBooleanProperty("closeconferencedialogshow", false);
        dialog.leaveConference();
        MessageManager.getInstance().closeDialog(dialog);
        act.removeDialog(13);
      }
    });
    final Button cancelButton = new Button(activity);
    cancelButton.setText(de.evrizo.R.string.cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        act.removeDialog(13);
      }
    });
    LinearLayout ll = new LinearLayout(activity);
    ll.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    ll.addView(leaveButton, lp1);
    ll.addView(dontShowButton, lp1);
    ll.addView(cancelButton, lp1);
    ll.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    ll.setBackgroundColor(Color.GRAY);
    dialogper.setView(ll);
    return dialogper;
  }


  /**
   * Formats textresid with status and services as arguments, then passes all arguments and the new
   * dialog to UIUtils.getInformDialogForUserLayout to build the content; the returned dialog is
   * not shown yet.
   */
  public static SafeDialog createInformDialogForUser(Activity caller, int textresid, String status, String services, String property) {
    final String dialogText = caller.getString(textresid, status, services);
    final SafeDialog inform_dialog = new SafeDialog(caller, ThemeUtils.getDialogStyle(), dialogText);
    inform_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    inform_dialog.setContentView(UIUtils.getInformDialogForUserLayout(caller,textresid,status,services,property,inform_dialog));
    return inform_dialog;
  }

  /**
   * Uses the same store URL as openMarketPageForApp; only the log line differs.
   */
  public static void openMarketPageorPageForApp(Activity activity) {
    Logger.i("Update of IM+, called from " + activity.getClass().getSimpleName());
    openURL("market://details?id=de.evrizo.implusfull", activity);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Each key press goes to Utils.processLogMarkerKeyPress with this screen's class name before
    // normal key handling, and the superclass result is returned unchanged.
    Utils.processLogMarkerKeyPress(keyCode, "in IMplusActivity: " + getClass().getSimpleName());

    return super.onKeyDown(keyCode, event);
  }

}
