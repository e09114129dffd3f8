package de.evrizo.im.newvisual;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileUploader;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;

/**
 * Progress notification for a single upload. Every notification failure is swallowed, so an upload
 * never fails because of it.
 */
public class HttpUploadNotification extends Notification {

    /** Notification manager for updating information about upload progress. */
    private NotificationManager manager;
    /**
     * Unique ID to distinguish various notifications.<br>
     * Only one notification with the given id is active, so to update it we
     * need know this id.
     */
    private int id;

    /** How much data was uploaded. */
    private int progress = 0;
    
    /**
     * Percent threshold for the next repaint. It rises by 5 per repaint so that not every progress
     * call redraws the notification.
     */
    private int currPercent = 0;
    
    private HttpFileDescriptor uploadDesc;

    /**
     * Constructs notification and registers it in notification manager.
     * 
     * @param context
     *            Context that requested notification.
     * @param id
     *            Unique ID for the notification.
     * @param uploadDescriptor
     *            Descriptor of the file being uploaded.
     */
    public HttpUploadNotification(Context context, int id, HttpFileDescriptor uploadDescriptor) {
        Logger.d("New upload notification");
        currPercent = 0;
        this.id = id;
        this.uploadDesc = uploadDescriptor;
        // If setup throws part way, manager or contentView may stay null. Later methods touch them
        // only inside their own try blocks.
        try {
            String uploadingText = IMplusApp.getInstance().getResources().getString(R.string.uploading);
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            this.icon = android.R.drawable.stat_sys_upload;
            this.tickerText = uploadingText + " " + uploadDescriptor.fileName;
            // Ongoing until finished() or failed() clears the flag, so the user cannot dismiss it
            // mid-upload.
            this.flags |= Notification.FLAG_ONGOING_EVENT;

            contentView = new RemoteViews(context.getPackageName(), de.evrizo.implusfull.R.layout.uploadfile);

            Intent intent = new Intent(context, UploadDetailsActivity.class);
            // A random request code with FLAG_CANCEL_CURRENT gives each upload a fresh
            // PendingIntent.
            contentIntent = PendingIntent.getActivity(context, Informer.generateRandomRequestCode(), intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            contentView.setImageViewResource(de.evrizo.implusfull.R.id.uploadImage,
                    android.R.drawable.stat_sys_upload);
            contentView.setTextViewText(de.evrizo.implusfull.R.id.notificationUploadText,
                    uploadingText + " " + uploadDescriptor.fileName);
            // The bar works in bytes: its maximum is the file size and it starts at 0.
            contentView.setProgressBar(de.evrizo.implusfull.R.id.notificationUploadBar,
                    (int) uploadDescriptor.fileSize, progress, false);

            manager.notify(id, this);
        } catch (Exception e) {
            // notification errors are ignored
        }
    }

    /**
     * Updates notification: set current progress and number of bytes.
     * 
     * @param progress
     *            Length of the data uploaded so far.
     */
    public void update(int progress) {
        this.progress = progress;

        // Clamping keeps the percent at or below 100.
        if (this.progress > uploadDesc.fileSize)
            this.progress = (int)uploadDesc.fileSize;

        // For example, 300 of 1000 bytes gives 30. When fileSize is 0, the ratio is NaN, which
        // rounds to 0, so nothing is repainted.
        int currPerc = Math.round((float) this.progress / uploadDesc.fileSize * 100);
        if (currPerc > currPercent) {
            // The threshold moves only 5 per repaint, even after a large jump. If it lags the real
            // percent, each following call repaints until it catches up.
            currPercent += 5;
            // The details screen gets the real percent, not the threshold.
            UploadDetailsActivity.updateProgress(currPerc);
            try {
                this.icon = android.R.drawable.stat_sys_upload;
                String uploadingText = IMplusApp.getInstance().getResources().getString(R.string.uploading);
                contentView.setTextViewText(de.evrizo.implusfull.R.id.notificationUploadText,
                        uploadingText + " " + uploadDesc.fileName);
                contentView.setProgressBar(de.evrizo.implusfull.R.id.notificationUploadBar,
                        (int) uploadDesc.fileSize, this.progress, false);
                manager.notify(id, this);
            } catch (Exception e) {
                // notification errors are ignored
            }
        }
    }

    /**
     * Updates notification when operation is completed successfully.
     */
    public void finished() {
        try {
            Logger.d("Finish upload notification");
            // A cancelled upload is not shown as done. It is only removed below.
            if (!HttpFileUploader.wasCancelled) {
                flags &= ~Notification.FLAG_ONGOING_EVENT;
                // & with inversed to set off flag "on-going"
                this.flags |= Notification.FLAG_AUTO_CANCEL;
                this.icon = android.R.drawable.stat_sys_upload_done;
                // uploadSucceed has already set 100 and cleared the current upload
                if (UploadDetailsActivity.uploadAction != null)
                    UploadDetailsActivity.updateProgress(100);
                contentView.setImageViewResource(de.evrizo.implusfull.R.id.uploadImage,
                        android.R.drawable.stat_sys_upload_done);
                String uploadedText = IMplusApp.getInstance().getResources().getString(R.string.uploaded);
                contentView.setTextViewText(de.evrizo.implusfull.R.id.notificationUploadText,
                        uploadedText + uploadDesc.fileName);
                contentView.setProgressBar(de.evrizo.implusfull.R.id.notificationUploadBar,
                        (int) uploadDesc.fileSize, (int) uploadDesc.fileSize, false);

                manager.notify(id, this);
                return;
            }
        } catch (Exception e) {
            // notification errors are ignored
        }
        // Runs after cancellation, and when the update above threw.
        remove();
    }

    /**
     * Updates notification when an exception occured.
     */
    public void failed() {
        try {
            Logger.d("Fail upload notification");
            // A failed notification is not removed here. It stays until the user taps or clears
            // it.
            flags &= ~Notification.FLAG_ONGOING_EVENT;
            // & with inversed to set off flag "on-going"
            this.flags |= Notification.FLAG_AUTO_CANCEL;
            this.icon = android.R.drawable.stat_sys_warning;
            // формируем уведомление
            contentView.setImageViewResource(de.evrizo.implusfull.R.id.uploadImage,
                    android.R.drawable.stat_sys_warning);
            String uploadfailedText = IMplusApp.getInstance().getResources().getString(R.string.upload_failed);
            contentView.setTextViewText(de.evrizo.implusfull.R.id.notificationUploadText,
                    uploadfailedText + " " + uploadDesc.fileName);
            // The bar is reset to empty.
            contentView.setProgressBar(de.evrizo.implusfull.R.id.notificationUploadBar,
                    (int) uploadDesc.fileSize, 0, false);

            manager.notify(id, this);
        } catch (Exception e) {
            // notification errors are ignored
        }
    }

    /**
     * Removes notification from manager when it is canceled.
     */
    public void canceled() {
        Logger.d("Cancel upload notification");
        remove();
    }

    /**
     * Removes notification from notification manager.
     */
    private void remove() {
        try {
            Logger.d("Remove upload notification");
            // Cancels by the same id that notify() used.
            manager.cancel(id);
        } catch (Exception e) {
            // notification errors are ignored
        }
    }

}
