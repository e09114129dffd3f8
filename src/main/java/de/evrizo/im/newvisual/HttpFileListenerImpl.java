/*
 * Receives upload lifecycle callbacks and mirrors them into static fields of
 * UploadDetailsActivity, which hold the record of the current upload. uploadStarted must run
 * first, because it stores the descriptor as uploadAction and creates the progress notification it
 * returns. On success, the file link is sent as a chat message to the upload's dialog, and the
 * descriptor moves from uploadAction to uploadFinishedAction. Failure and cancel only change the
 * state of a current upload. Each callback that changes state ends by posting a screen refresh to
 * the main handler.
 */
package de.evrizo.im.newvisual;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileListener;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;

class HttpFileListenerImpl implements HttpFileListener {

    @SuppressWarnings("deprecation")
    public HttpUploadNotification uploadStarted(final HttpFileDescriptor fileDesc) {
        Logger.d("uploadStarted(), fileName=" + fileDesc.fileName + "; fileSize=" + fileDesc.fileSize);
        fileDesc.state = HttpFileDescriptor.UploadingStates.IN_PROGRESS;
        UploadDetailsActivity.uploadAction = fileDesc;
        // The notification is kept in a static field and also returned to the caller, so both
        // reach the same object.
        UploadDetailsActivity.notification = new HttpUploadNotification(IMplusApp.getInstance(), 4377, fileDesc);
        Informer.setIconInStatusBar();
        updateUploadData();
        return UploadDetailsActivity.notification;
    }

    public void uploadSucceed(final String httpFileURI) {
        Logger.d("Got response from server " + httpFileURI);
        // A null URI, or no current upload, makes this call do nothing at all, not even a screen
        // refresh.
        if (httpFileURI != null && UploadDetailsActivity.uploadAction != null) {
            UploadDetailsActivity.uploadAction.state = HttpFileDescriptor.UploadingStates.FINISHED;
            UploadDetailsActivity.uploadAction.progress = 100;
            UploadDetailsActivity.uploadAction.targetUri = httpFileURI;
            DialogContent sendDialog = DialogManager.getDialogByKey(UploadDetailsActivity.uploadAction.dialogKey);

            // The link message is sent only when the dialog exists and its owner is in the contact
            // list. Otherwise the upload is still marked finished below, but no message is posted.
            if (sendDialog != null && IMplusApp.getContactList().containsKey(sendDialog.getCleOwnerDialog())) {
                ContactListElement cle = IMplusApp.getContactList().get(sendDialog.getCleOwnerDialog());
                UploadDetailsActivity.updateProgress(100);
                final Message msg = new Message("", (byte) 1, cle.getKey(), cle.getLgn(), cle.getTransport(),
                        cle.getName(), IMplusApp.getInstance().getResources()
                                .getString(R.string.unploadmessage, UploadDetailsActivity.uploadAction.targetUri),
                        System.currentTimeMillis(), false, true);
                msg.setUploadSourcePath(UploadDetailsActivity.uploadAction.filePath);

                MessageManager.getInstance().sendMessage(cle, msg, sendDialog);

                // The adapter is changed only on the main handler, and only when this upload's
                // dialog is the chat on screen.
                if (ChatFragment.isCurrentDialog(UploadDetailsActivity.uploadAction.dialogKey)) {
                    IMplusApp.mHandler.post(new Runnable() {

                        public void run() {
                            final ChatMessageAdapter adapter = ChatFragment.getInstance().getMessageAdapter();
                            if (adapter != null) {
                                adapter.add(msg);
                                adapter.notifyDataSetChanged();
                            }
                        }

                    });
                }
            }

            // Once uploadAction is cleared, later fail or cancel callbacks leave this finished
            // descriptor unchanged.
            UploadDetailsActivity.uploadFinishedAction = UploadDetailsActivity.uploadAction;
            UploadDetailsActivity.uploadAction = null;
            updateUploadData();
        }
    }

    public void uploadFailed() {
        // Without a current upload, only the refresh runs.
        if (UploadDetailsActivity.uploadAction != null)
            UploadDetailsActivity.uploadAction.state = HttpFileDescriptor.UploadingStates.FAILED;
        updateUploadData();
    }

    public void uploadCanceled() {
        if (UploadDetailsActivity.uploadAction != null)
            UploadDetailsActivity.uploadAction.state = HttpFileDescriptor.UploadingStates.CANCELLED;
        updateUploadData();
    }

    private void updateUploadData() {
        IMplusApp.mHandler.post(new Runnable() {

            public void run() {
                // The details screen may not be open, and then there is nothing to refresh.
                if (UploadDetailsActivity.getInstance() != null) {
                    UploadDetailsActivity.getInstance().updateButtons(UploadDetailsActivity.getUploadDescriptor());
                    UploadDetailsActivity.getInstance().updateProgressText(UploadDetailsActivity.getUploadDescriptor());
                }
            }
        });
    }

}
