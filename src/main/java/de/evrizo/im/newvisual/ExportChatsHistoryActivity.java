package de.evrizo.im.newvisual;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.implusfull.R;

import java.util.ArrayList;

/**
 * Exports the stored history of all open chats as one text and offers it to a sending app, then
 * closes.
 */
public class ExportChatsHistoryActivity extends IMplusActivity {

    public static void show(FragmentActivity activity) {
        activity.startActivity(new Intent(activity, ExportChatsHistoryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<DialogContent> dialogs = new ArrayList<DialogContent>(DialogManager.getDialogs().values());
        new Thread("export-chats-history") {
            public void run() {
                final StringBuilder text = new StringBuilder();
                for (DialogContent dialog : dialogs) {
                    dialog.saveMessages();
                    ContactListElement cle = dialog.getCleOwnerDialog() == null ? null
                            : IMplusApp.getContactList().get(dialog.getCleOwnerDialog());
                    if (cle != null) {
                        text.append(MessageManager.getInstance().exportAllMessagesFromDB(cle, dialog)).append("\n\n");
                    }
                }
                IMplusApp.mHandler.post(new Runnable() {
                    public void run() {
                        sendHistory(text.toString());
                    }
                });
            }
        }.start();
    }

    private void sendHistory(String text) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.export_history_intent_chooser_title)));
        } catch (ActivityNotFoundException e) {
            Logger.d("Activity not found: can't send history");
        }
        finish();
    }
}
