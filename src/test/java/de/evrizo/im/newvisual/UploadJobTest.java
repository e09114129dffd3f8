package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.net.httpupload.HttpFileDescriptor.UploadingStates;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.implusfull.R;

/**
 * Job 14, its local part: Attach offers the pickers, a picked file goes to the upload queue with its
 * notification and details screen. The upload server is a vendor host and is never contacted: the file
 * here is no image, so the resize the settings ask for fails before any request, as the error path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadJobTest {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    private GateTestSupport.Peer pal;
    private ChatFragmentActivity chat;

    @Before
    public void start() throws Exception {
        pal = ChatJobTest.connectWithPal(process.port);
        UploadDetailsActivity.uploadAction = null;
        UploadDetailsActivity.uploadFinishedAction = null;
        chat = ChatJobTest.openChat(Robolectric.buildActivity(PhoneMainActivity.class).setup().visible().get());
    }

    @After
    public void stop() throws Exception {
        SettingsManager.setStringProperty("resize_images", "0");
        pal.close();
    }

    @Test
    public void pickedPictureThatCannotBeConvertedFailsAndIsCancelledOnTheDetailsScreen() throws Exception {
        SettingsManager.setStringProperty("resize_images", "3");
        File picked = new File(chat.getCacheDir(), "photo.jpg");
        Files.write(picked.toPath(), "no image".getBytes());
        Intent chooser = attachAndPick(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        GateTestSupport.await("upload failed", () -> UploadDetailsActivity.uploadAction != null
                && UploadDetailsActivity.uploadAction.state == UploadingStates.FAILED);
        NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(4377);
        assertEquals(android.R.drawable.stat_sys_warning, n.icon);
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(UploadDetailsActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // A failed upload is still the current one: Attach opens its details instead of the pickers.
        shadowOf(chat).clickMenuItem(R.id.menuAttach);
        Intent details = shadowOf(chat).getNextStartedActivity();
        assertEquals(UploadDetailsActivity.class.getName(), details.getComponent().getClassName());
        UploadDetailsActivity screen = Robolectric.buildActivity(UploadDetailsActivity.class, details).setup().get();
        assertEquals(chat.getString(de.evrizo.R.string.upload_failed) + " photo.jpg", ((TextView) screen.findViewById(R.id.uploadText)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.retry_but).getVisibility());
        HttpUploadNotification first = UploadDetailsActivity.notification;
        screen.findViewById(R.id.retry_but).performClick();
        GateTestSupport.await("retried and failed again", () -> UploadDetailsActivity.notification != first
                && UploadDetailsActivity.uploadAction.state == UploadingStates.FAILED);
        screen.findViewById(R.id.cancel_but).performClick();
        assertEquals(UploadingStates.CANCELLED, UploadDetailsActivity.uploadAction.state);
        assertTrue(screen.isFinishing());
        assertEquals(View.GONE, screen.findViewById(R.id.retry_but).getVisibility());

        // Once cancelled, Attach offers the pickers again.
        Intent audio = attachAndPick(2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", audio.getType());
        assertNull("nothing reached the chat", pal.last("Msg"));
    }

    @Test
    public void emptyPictureIsRefusedAndAnOfflineAccountAsksToConnectFirst() throws Exception {
        File empty = new File(chat.getCacheDir(), "empty.jpg");
        Files.write(empty.toPath(), new byte[0]);
        shadowOf(chat).receiveResult(attachAndPick(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        assertEquals(chat.getString(de.evrizo.R.string.unsupported_media_file), ShadowToast.getTextOfLatestToast());
        assertNull(UploadDetailsActivity.uploadAction);

        TransportManager tm = IMplusApp.getTransport();
        tm.disconnect('J', "me");
        GateTestSupport.await("me offline", () -> !tm.isConnected('J', "me") && !tm.isConnecting('J', "me"));
        shadowOf(chat).clickMenuItem(R.id.menuAttach);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(chat.getString(de.evrizo.R.string.ask_connect_to_disconnected_transport), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GateTestSupport.await("me online again", () -> tm.isConnected('J', "me"));
        assertTrue("then the pickers", ((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
    }

    /** Chat menu Attach, then the row of the media dialog; returns the picker the chat started. */
    private Intent attachAndPick(int row) {
        shadowOf(chat).clickMenuItem(R.id.menuAttach);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(4, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, row, row);
        return shadowOf(chat).getNextStartedActivity();
    }
}
