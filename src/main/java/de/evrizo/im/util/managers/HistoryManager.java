package de.evrizo.im.util.managers;

import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThreadWithStatusCode;
import de.evrizo.im.util.Utils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves the history of one dialog as a text file in the history folder on the external storage.
 * Status codes of the export thread: 0 saved, 1 no storage, 2 write failed, 3 folder not created.
 */
public class HistoryManager {

    public static final String HISTORY_DIR_PATH = Utils.getExternalStorageDir() + "/history";

    private volatile String lastSavedPath;

    /**
     * Builds the export thread, started at once when start is true.
     */
    public ThreadWithStatusCode exportHistoryToSD(final ContactListElement cle, final DialogContent dialog, boolean start) {
        final ThreadWithStatusCode[] holder = new ThreadWithStatusCode[1];
        holder[0] = new ThreadWithStatusCode(new Runnable() {
            @Override
            public void run() {
                holder[0].setStatusCode(export(cle, dialog));
            }
        }, "export-history");
        if (start) {
            holder[0].start();
        }
        return holder[0];
    }

    private int export(ContactListElement cle, DialogContent dialog) {
        if (!Utils.externalStorageAvailable()) {
            return 1;
        }
        final File dir = new File(HISTORY_DIR_PATH);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return 3;
        }
        final File file = new File(dir, (cle.getLgn() + "_" + System.currentTimeMillis() + ".txt").replaceAll("[^\\w.@-]", "_"));
        try {
            final FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(MessageManager.getInstance().exportAllMessagesFromDB(cle, dialog).getBytes("UTF-8"));
            } finally {
                out.close();
            }
            lastSavedPath = file.getAbsolutePath();
            return 0;
        } catch (Exception e) {
            Logger.e("Unable to save history to " + file, e);
            return 2;
        }
    }

    public String getLastSavedPath() {
        return lastSavedPath;
    }

    public void showAlert(String message) {
        IMplusApp.getInstance().displayInfoAlert(message, null);
    }

    public void showToast(final String message) {
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(IMplusApp.getInstance(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
