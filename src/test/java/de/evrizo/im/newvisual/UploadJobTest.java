package de.evrizo.im.newvisual;

import static org.junit.Assert.assertArrayEquals;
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import de.evrizo.im.GateTestSupport;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.net.httpupload.HttpFileDescriptor.UploadingStates;
import de.evrizo.im.util.SimpleMimeReader;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.implusfull.R;

/**
 * Job 14: Attach offers the pickers, a picked file is uploaded to the stand-in gate's web port and its
 * link reaches the chat, with the upload's notification and details screen; and the account's avatar
 * (job 4), uploaded there too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadJobTest {

    @Rule
    public final GateTestSupport.NewProcessWithGate process = new GateTestSupport.NewProcessWithGate();

    private GateTestSupport.Peer pal;
    private PhoneMainActivity main;
    private ChatFragmentActivity chat;

    @Before
    public void start() throws Exception {
        pal = ChatJobTest.connectWithPal(process.port);
        UploadDetailsActivity.uploadAction = null;
        UploadDetailsActivity.uploadFinishedAction = null;
        main = Robolectric.buildActivity(PhoneMainActivity.class).setup().visible().get();
        chat = ChatJobTest.openChat(main);
    }

    @After
    public void stop() throws Exception {
        SettingsManager.setStringProperty("resize_images", "0");
        pal.close();
    }

    @Test
    public void pictureAndAudioReachThePalAsLinksToTheirBytesAndAClosedWebPortFailsTheUpload() throws Exception {
        File picture = picture();
        File audio = new File(chat.getCacheDir(), "voice.amr");
        Files.write(audio.toPath(), "#!AMR\n\0\1\2 sound".getBytes("ISO-8859-1"));
        NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        int row = 0;
        for (File sent : new File[] { picture, audio }) {
            shadowOf(chat).receiveResult(attachAndPick(row), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sent)));
            row = 2;
            GateTestSupport.await(sent.getName() + " at pal", () -> pal.last("Msg") != null && pal.last("Msg").getText().contains(sent.getName()));
            String text = pal.last("Msg").getText();
            assertTrue(text, text.startsWith(chat.getString(de.evrizo.R.string.unploadmessage, "http://127.0.0.1:")));
            try (InputStream in = new URL(text.substring(text.indexOf("http://"))).openStream()) {
                assertArrayEquals(Files.readAllBytes(sent.toPath()), in.readAllBytes());
            }
            assertEquals(UploadingStates.FINISHED, UploadDetailsActivity.uploadFinishedAction.state);
            GateTestSupport.await("shown as done", () -> shadowOf(nm).getNotification(4377) != null
                    && shadowOf(nm).getNotification(4377).icon == android.R.drawable.stat_sys_upload_done);
        }

        process.gate.web.stop();
        shadowOf(chat).receiveResult(attachAndPick(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        GateTestSupport.await("upload failed", () -> UploadDetailsActivity.uploadAction != null
                && UploadDetailsActivity.uploadAction.state == UploadingStates.FAILED);
        assertEquals(android.R.drawable.stat_sys_warning, shadowOf(nm).getNotification(4377).icon);
        assertTrue("me still online", IMplusApp.getTransport().isConnected('J', "me"));
    }

    @Test
    public void avatarSetFromTheAccountsTabIsServedToAPalWhoListsTheAccount() throws Exception {
        SettingsManager.setBooleanProperty("compactmode", false); // avatars shown: the default on all but small screens
        pal.send("Add tr(J) id(me) lgn(pal) nick(Me)");
        main.setTab("accounts", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView accounts = ((AccountsFragment) main.getSupportFragmentManager().findFragmentByTag("accounts")).getListView();
        accounts.performItemClick(accounts.getChildAt(0), 0, 0);
        pickFromMenu("Avatar");
        pickFromMenu("Gallery");
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));

        GateTestSupport.await("avatar hash at pal", () -> pal.last("AvatarHash") != null);
        String hash = pal.last("AvatarHash").getStringParam("hash");
        assertEquals("me", pal.last("AvatarHash").getId());
        GateTestSupport.await("own avatar loaded by the app", () -> AvatarManager.hasAvatar("me", 'J', hash));
        pal.send("AvatarReq tr(J) id(me) lgn(pal)");
        GateTestSupport.await("avatar ready at pal", () -> pal.last("AvatarReady") != null);
        URL get = new URL("http://127.0.0.1:" + process.gate.web.port() + "/gate/get_avatar?sid=" + pal.last("Id").getStringParam("sid") + "&tr1=J&lgn1=pal&id1=me");
        try (InputStream in = get.openStream()) {
            SimpleMimeReader part = new SimpleMimeReader(in);
            assertTrue(part.nextPart());
            assertEquals(hash, SimpleMimeReader.getHeaderValue(part.getPartHeader(), "IMPlus-Hash"));
            assertArrayEquals(Files.readAllBytes(new File(main.getFilesDir(), "ConvertedAvatarFile.jpg").toPath()), part.getPartDataAsBytes());
        }

        Bitmap cropped = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        ReflectionHelpers.callInstanceMethod(main, "onActivityResult", ClassParameter.from(int.class, 4),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent().putExtra("data", cropped)));
        GateTestSupport.await("cropped avatar's hash at pal", () -> !hash.equals(pal.last("AvatarHash").getStringParam("hash")));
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

    /** A small PNG in the app's cache. */
    private File picture() throws Exception {
        File picture = new File(chat.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    /** Picks the item from the menu shown last. */
    private static void pickFromMenu(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                menu.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + title);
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
