/*
 * Manages contact and account avatars: it downloads them from the gateway as multipart responses,
 * stores each image under a per-account file name, and keeps an SQLite table that maps (id, tr) to
 * the stored path and hash. On receipt, each image is written in full as a "_big.png" file and
 * then downscaled into the normal-size file whose name is recorded in the database. Display code
 * reads those files through an in-memory cache keyed by avatar hash. A single background thread
 * fills list ImageViews from a LIFO stack of requests. The upload side starts the gallery or
 * camera from a menu, takes the activity result, and queues an AvatarUploader for the transport
 * and login saved at the time of the click.
 */
package de.evrizo.im.util.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.text.format.Time;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.AvatarUploader;
import de.evrizo.im.net.HttpFileDescriptor;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.SafeAlertDialog;
import de.evrizo.im.newvisual.UploadDetailsActivity;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SimpleMimeReader;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.implusfull.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Singleton built at class load; its constructor creates the avatars table, so the table exists
 * before any static DB helper below runs through the instance.
 */
public class AvatarManager {

    public static final String CONVERTED_FILE_NAME = "ConvertedAvatarFile.jpg";

    public static final int AVATAR_BORDER = 2;
    public static final int AVATAR_SIZE_BIG = 1;
    public static final int AVATAR_SIZE_NORMAL = 0;

    /**
     * Default port for avatar downloads; it is replaced by the "customavatarport" setting only
     * when a custom gate is enabled.
     */
    public static final String AVATAR_CONNECT_PORT = "80";

    public static final int AVATAR_BORDER_W_H = 46;

    // avatar size in pixels
    public static final int AVATAR_W_H = (int) (48 * IMplusApp.RESDENSITY);
    /**
     * Pixel bounds for normal and big avatars scale with screen density, e.g. at density 2.0 the
     * normal bound is 96 px and the big bound is 240 px.
     */
    public static final int AVATAR_W_H_BIG = (int) (120 * IMplusApp.RESDENSITY);

    /**
     * These shared default drawables are compared by identity in loadAvatarAndAddToCache, so
     * returning them unchanged keeps them out of the cache.
     */
    public static final BitmapDrawable AVATAR_BLOCKED = new BitmapDrawable(BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), R.drawable.blocked_avatar));
    public static final BitmapDrawable AVATAR_DEF = new BitmapDrawable(BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), R.drawable.no_avatar));
    public static final BitmapDrawable AVATAR_DEF_BIG = new BitmapDrawable(BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), R.drawable.no_avatar_big));

    /**
     * Current user's avatar, read and replaced only through the synchronized accessors below.
     */
    public static BitmapDrawable USER_AVATAR = AVATAR_DEF;

    /**
     * Single-thread executor, so avatar uploads and removals run one at a time in the order they
     * were requested.
     */
    private ExecutorService queue = Executors.newSingleThreadExecutor();

    private static final AvatarManager instance = new AvatarManager();
    /**
     * Camera output file chosen in manageAvatarClick; it is static so it survives until
     * processMediaResult reads and clears it for request code 3.
     */
    private static Uri uploadPictureFileUri;

    /**
     * Transport and login saved by manageAvatarClick and used later by createAvatarDescriptor, so
     * a media result always uploads for the account last clicked.
     */
    private char uploadAvatarTransport;

    private String uploadAvatarLogin;
    /**
     * Temporary path of the saved crop, set and then reset to null within processCropResult.
     */
    private String mediaFilePathCrop = null;
    /**
     * Download pool created lazily on the first loadAvatar call.
     */
    private ExecutorService avatarLoadPool;
    /**
     * Time of the last forced garbage collection, used to allow at most one GC burst per 10
     * seconds on OutOfMemoryError.
     */
    private static long lastGCcall = 0;

    /**
     * Once the cache reaches 100 entries, addToCache evicts AVATAR_COUNT_TO_REMOVE (25) before
     * inserting.
     */
    private static final int AVATAR_MAX_CACHE_SIZE = 100;
    public static final int AVATAR_COUNT_TO_REMOVE = 25;

    /**
     * Maps avatar hash to decoded drawable; entries flagged toRemove are evicted first by
     * cleanAvatarCache.
     */
    static Hashtable<String, CachedAvatar> avatarCache = new Hashtable<String, CachedAvatar>(AVATAR_MAX_CACHE_SIZE);

    /**
     * LIFO stack of pending list-view loads, consumed by imageLoaderThread, which queueImage
     * starts on first use.
     */
    private static ImageQueue imageQueue = new ImageQueue();
    private static Thread imageLoaderThread = new Thread(new ImageQueueManager());

    /**
     * Runs once through the static instance, creating the table and index if they are missing.
     */
    private AvatarManager() {
        initAvatarDB();
    }

    public static AvatarManager getInstance() {
        return instance;
    }

    /**
     * Load avatar in background using Executor with pool size = 2
     */
    public void loadAvatar(final String host, final String sessionId, final ProtocolCommand parsedCmd, final Vector<NetListener> listeners) {

        // Two worker threads let two avatar responses download and parse in parallel.
        if (avatarLoadPool == null) {
            avatarLoadPool = Executors.newFixedThreadPool(2);
        }

        avatarLoadPool.execute(new Runnable() {
            @Override
            public void run() {

                HttpParams params = new BasicHttpParams();
                // 15-second connect timeout; a failed connection is only logged by the outer
                // catch.
                HttpConnectionParams.setConnectionTimeout(params, 15000);

                String avatarPort = AVATAR_CONNECT_PORT;
                if (URLProvider.isCustomGateEnabled()) {
                    avatarPort = SettingsManager.getStringProperty("customavatarport", AVATAR_CONNECT_PORT);
                }

                String avaturl = new StringBuilder()
                        .append("http://")
                        .append(host)
                        .append(":")
                        .append(avatarPort)
                        .append("/gate/get_avatar")
                        .toString();

                HttpClient httpClient = new DefaultHttpClient(params);

                StringBuilder postUrl = new StringBuilder();
                postUrl.append("sid=").append(URLEncoder.encode(sessionId));
                postUrl.append("&tr1=").append(URLEncoder.encode(String.valueOf(parsedCmd.getTr())));
                postUrl.append("&lgn1=").append(URLEncoder.encode(parsedCmd.getLgn()));
                postUrl.append("&id1=").append(URLEncoder.encode(parsedCmd.getId()));

                Logger.d("downloading avatar: " + avaturl);
                HttpGet method = new HttpGet(avaturl + "?" + postUrl);

                try {
                    HttpResponse response = httpClient.execute(method);
                    // The entity is cast to BasicManagedEntity so its pooled connection can be
                    // released explicitly after parsing.
                    BasicManagedEntity entity = (BasicManagedEntity) response.getEntity();

                    // Any status except 401 is treated as a multipart body and parsed; a 401 is
                    // only logged.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_UNAUTHORIZED) {

                        // Looked up once per response; every part below updates this same contact
                        // element.
                        String cleKey = ContactListElement.getCLEKey(parsedCmd.getTr(), parsedCmd.getId(), parsedCmd.getLgn());
                        ContactListElement cle = IMplusApp.getContactList().getElement(cleKey);
                        SimpleMimeReader smr = new SimpleMimeReader(entity.getContent());

                        // Each MIME part carries one avatar; the IMPlus-* headers identify whose
                        // avatar it is and give its hash.
                        while (smr.nextPart()) {
                            String headers = smr.getPartHeader();

                            String avatarHash = SimpleMimeReader.getHeaderValue(headers, "IMPlus-Hash");
                            String transport = SimpleMimeReader.getHeaderValue(headers, "IMPlus-Tr");
                            String userId = SimpleMimeReader.getHeaderValue(headers, "IMPlus-UserID");
                            String login = SimpleMimeReader.getHeaderValue(headers, "IMPlus-Lgn");

                            // When the part's login equals its user id (case-insensitive), the
                            // avatar belongs to the account itself, not to a contact.
                            boolean transportAvatar = StringUtils.equalsIgnoreCase(login, userId);
                            int contlen = 0;

                            // A missing or unparsable Content-Length leaves contlen at 0, which
                            // skips the part without stopping the loop.
                            try {
                                contlen = Integer.valueOf(SimpleMimeReader.getHeaderValue(headers, "Content-Length"));
                            } catch (Exception e) {
                                Logger.e("AvatarManager, error while parsing header: ", headers);

                            }

                            if (contlen > 0) {
                                byte[] avatarBytes = smr.getPartDataAsBytes();
                                // Stored before listeners are notified, so their avatarUpdated
                                // handlers can already read the file from avtPath.
                                AvatarManager.storeAvatar(userId, transport.charAt(0), avatarHash, avatarBytes);

                                // Contact branch: the path is set and the hash compared so that a
                                // stale cached bitmap under the old hash is dropped.
                                if (!transportAvatar && cle != null) {
                                    String avtPath = AvatarManager.composeAvatarPath(transport.charAt(0), userId);
                                    cle.setAvatarPath(avtPath);

                                    // Only a changed hash evicts the old cache entry; an identical
                                    // hash keeps the cached drawable.
                                    if (cle.getAvatarHash() != null) {
                                        if (!StringUtils.equals(cle.getAvatarHash(), avatarHash)) {
                                            avatarCache.remove(cle.getAvatarHash());
                                            cle.setAvatarHash(avatarHash);
                                        }
                                    } else if (avatarHash != null) {
                                        cle.setAvatarHash(avatarHash);
                                    }

                                    for (int i = 0; i < listeners.size(); i++) {
                                        ((NetListener) listeners.elementAt(i)).avatarUpdated(cle, avtPath);
                                    }
                                } else if (transportAvatar) {
                                    // Account branch: the transport descriptor reloads its own
                                    // avatar from the new path before listeners learn of the
                                    // change.
                                    char tr = transport.charAt(0);

                                    TransportDescriptor tr_descr = IMplusApp.getTransport().getDescriptor(tr, userId);

                                    if (tr_descr != null) {
                                        tr_descr.setAvatarPathAndCacheAvatar(composeAvatarPath(tr, userId));

                                        for (NetListener nl : listeners) {
                                            nl.transportAvatarUpdated(transport.charAt(0), login);
                                        }

                                    }
                                }
                            }

                            // Yields between parts so that long multipart responses share the CPU
                            // with other threads.
                            Thread.yield();
                        }

                    } else {
                        Logger.e("load Avatar, Unathorized 401 response!!");
                    }
                    // Runs for 401 responses too, returning the connection to the client either
                    // way.
                    entity.releaseConnection();

                } catch (Exception e) {
                    Logger.e("Load Avatar error ", e);

                }
            }
        });
    }

    /**
     * Handles the avatar context-menu actions for one account; object must be a ListFragment or
     * Activity so the picker result returns to it as request code 2 (gallery) or 3 (camera).
     */
    public void manageAvatarClick(final Object object, MenuItem item, final char uploadAvatarTransport, final String uploadAvatarLogin, final boolean disabled, final String sourceId) {
        // Saved before the early returns, so the fields always reflect the latest click even when
        // nothing is started.
        this.uploadAvatarTransport = uploadAvatarTransport;
        this.uploadAvatarLogin = uploadAvatarLogin;

        // Disabled accounts get a toast and nothing is launched.
        if (disabled) {
            Toast.makeText(IMplusApp.getActiveActivity(), R.string.enable_account_notification, Toast.LENGTH_SHORT).show();
            return;
        }

        // An account whose current status is 6 gets the connect notification instead of a picker.
        if (IMplusApp.getTransport() != null && IMplusApp.getTransport().getCurrentStatus(uploadAvatarTransport, uploadAvatarLogin) == 6) {
            Toast.makeText(IMplusApp.getActiveActivity(), R.string.connect_account_notification, Toast.LENGTH_SHORT).show();
            return;
        }

        Logger.d("Get Avatar for: " + uploadAvatarTransport + ", " + uploadAvatarLogin);

        switch (item.getItemId()) {
            case R.id.menuContextManageAvatar_Gallery:
                Logger.i("Get Avatar from Gallery item clicked");
                FlurryManager.logAction("avatar-gallery", sourceId);

                // Any openable image content is accepted; processMediaResult resolves the returned
                // URI to a file path.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                try {
                    // intentCall is set just before leaving for the external activity and reset to
                    // false if the launch throws.
                    if (object instanceof ListFragment) {
                        IMplusApp.intentCall = true;
                        ((ListFragment) object).startActivityForResult(intent, 2);
                    } else if (object instanceof Activity) {
                        IMplusApp.intentCall = true;
                        ((Activity) object).startActivityForResult(intent, 2);
                    } else {
                        Logger.e("AvatarManager unknow object type.");
                    }
                } catch (Throwable e) {
                    IMplusApp.intentCall = false;
                    Logger.e("Image Gallery not found", e);
                    IMplusApp.getInstance().displayInfoAlert(IMplusApp.getActiveActivity().getString(R.string.cant_start_activity), null);
                }

                break;

            case R.id.menuContextManageAvatar_Camera:
                Logger.i("Get Avatar from Camera item clicked");
                FlurryManager.logAction("avatar-camera", sourceId);

                try {
                    // The camera writes into a file created beforehand, so the result intent needs
                    // no data and is found through uploadPictureFileUri.
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    String sdcardState = Environment.getExternalStorageState();

                    // The camera file lives on external storage, so without mounted media the user
                    // gets an SD-card alert instead.
                    if (StringUtils.equals(sdcardState, Environment.MEDIA_MOUNTED)) {
                        Time curTime = new Time();
                        curTime.setToNow();
                        // File name comes from the current time in RFC 2445 format under the app's
                        // Android/data/<package>/files directory, so each capture gets its own
                        // file.
                        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Android/data/" + IMplusApp.getInstance().getPackageName() + "/files/" + curTime.format2445() + ".jpg";
                        File f = new File(filePath);

                        try {
                            if (!f.exists()) {
                                f.getParentFile().mkdirs();
                                f.createNewFile();
                            }

                        } catch (IOException e) {
                            Logger.e("Take picture file creation for avatar error", e);
                        }

                        // Kept even when file creation failed and was only logged; the camera is
                        // still given this URI.
                        uploadPictureFileUri = Uri.fromFile(f);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uploadPictureFileUri);

                        if (object instanceof ListFragment) {
                            IMplusApp.intentCall = true;
                            ((ListFragment) object).startActivityForResult(intent, 3);
                        } else if (object instanceof Activity) {
                            IMplusApp.intentCall = true;
                            ((Activity) object).startActivityForResult(intent, 3);
                        } else {
                            Logger.e("AvatarManager unknow object type.");
                        }
                    } else {
                        // The alert is shown only while MainActivity is not finishing.
                        if (!MainActivity.getInstance().isFinishing()) {
                            SafeAlertDialog.Builder alert = new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "SD card required alert");
                            alert.setNeutralButton(IMplusApp.getActiveActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int whichButton) {

                                            UIUtils.safeDialogCancel(dialog);
                                        }
                                    }
                            ).setMessage(R.string.sdcard_required);

                            alert.setCancelable(true);
                            alert.show();
                        }
                    }

                } catch (ActivityNotFoundException e) {
                    IMplusApp.intentCall = false;
                    IMplusApp.getInstance().displayInfoAlert(IMplusApp.getActiveActivity().getString(R.string.cant_start_activity), null);
                    Logger.d("Activity not found: take photo for Avatar");
                }

                break;

            case R.id.menuContextManageAvatar_Remove:
                Logger.i("Remove Avatar item clicked");
                TransportManager transportManager = IMplusApp.getTransport();
                boolean unsupport = false;
                if (transportManager != null) {
                    // Removal is refused only when a descriptor exists and says it does not
                    // support removal; with no transport manager or descriptor it goes ahead.
                    TransportDescriptor descriptor = transportManager.getDescriptor(this.uploadAvatarTransport, this.uploadAvatarLogin);
                    if (descriptor != null && !descriptor.isSupportAvatarRemove()) {
                        unsupport = true;
                    }
                }

                if (unsupport) {
                    Toast.makeText(IMplusApp.getActiveActivity(), R.string.remove_avatar_unsupport_notification, Toast.LENGTH_SHORT).show();
                } else {
                    FlurryManager.logAction("avatar-remove", sourceId);

                    SafeAlertDialog.Builder alert = new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Remove avatar");
                    alert.setMessage(R.string.remove_avatar_notification);

                    // Confirming sends a remove request: no file and no bitmap, with
                    // isRemoveAvatar true.
                    alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            createAvatarDescriptor(null, null, true);
                        }
                    });
                    alert.setNegativeButton(R.string.no, null);

                    alert.show();
                }

                break;
        }

    }

    /**
     * Turns the picker result into a local file path and starts an upload if the path looks like
     * an image; requestCode 3 means camera, anything else gallery.
     */
    public void processMediaResult(int requestCode, Intent data, final Activity context) {
        String mediaFilePath = null;

        // The camera path is taken once and the static URI cleared, so a repeated result cannot
        // upload the same file twice.
        if (requestCode == 3) {

            if (uploadPictureFileUri != null) {
                mediaFilePath = uploadPictureFileUri.getPath();
                uploadPictureFileUri = null;
            }
        } else {
            // Gallery path: first the MediaStore DATA column, then the raw URI path, and finally
            // an empty string.
            Uri selectedImageUri = null;

            if (data != null) {
                selectedImageUri = data.getData();
            }

            String selectedImagePath = getPath(selectedImageUri);

            if (selectedImagePath != null) {
                mediaFilePath = selectedImagePath;
            } else {
                // E.g. a file-manager URI with no MediaStore row falls back to its own path; a
                // null data intent ends with an empty path, which the image check rejects.
                String fileManagerString = "";

                if (selectedImageUri != null) {
                    fileManagerString = selectedImageUri.getPath();
                }

                if (fileManagerString != null) {
                    mediaFilePath = fileManagerString;
                } else {
                    mediaFilePath = "";
                }

            }
        }

        Logger.d("Media result, path: " + mediaFilePath);

        // Picasa paths are only counted as an event; they follow the same isImage test.
        if (mediaFilePath != null && mediaFilePath.startsWith("/picasa/")) {
            FlurryManager.logEvent("picasa-image");
        }

        // Non-images get a long toast at the bottom of the active activity, if one exists.
        if (Utils.isImage(mediaFilePath)) {
            createAvatarDescriptor(mediaFilePath, null, false);
        } else {
            if (IMplusApp.getActiveActivity() != null) {
                Toast toast = Toast.makeText(IMplusApp.getActiveActivity(), IMplusApp.getInstance().getResources().getString(R.string.unsupported_media_file), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Builds the upload descriptor and queues it; a null mediaFilePath is allowed only when
     * removing, and the request silently does nothing without a transport manager and poster.
     */
    private void createAvatarDescriptor(String mediaFilePath, Bitmap bitmap, boolean isRemoveAvatar) {
        TransportManager transportManager = IMplusApp.getTransport();

        if (transportManager == null || transportManager.getPoster() == null) {
            return;
        }

        HttpFileDescriptor uploadDesc = null;

        // File name is the last segment of a file: URI built from the path, e.g.
        // "/sdcard/x/photo.jpg" gives "photo.jpg"; "unknown" is used when there is none.
        if (mediaFilePath != null) {
            uploadDesc = new HttpFileDescriptor();
            uploadDesc.filePath = mediaFilePath;

            Uri.Builder b = new Uri.Builder();
            b.scheme("file").encodedPath(mediaFilePath);
            Uri mediaFileURI = b.build();

            uploadDesc.fileName = mediaFileURI.getLastPathSegment();

            if (uploadDesc.fileName == null) {
                uploadDesc.fileName = "unknown";
            }

            File mediaFile = new File(mediaFilePath);

            // File.length() returns 0 for a missing file, so the size is 0 rather than an error.
            uploadDesc.fileSize = mediaFile.length();

            uploadDesc.dialogKey = null;

            if (bitmap != null) {
                uploadDesc.bitmap = bitmap;
            }
        } else {
            // Without a file the only valid request is a removal; other calls are logged and
            // dropped.
            if (!isRemoveAvatar) {
                Logger.d("AvatarManager createAvatarDescriptor uploadDesc is NULL");
                return;
            }
        }

        String sessionId = transportManager.getPoster().getSessionID();
        // Uses the last connected host and the current session id; the listener is bound to the
        // same queue.
        queue.execute(new AvatarUploader(SettingsManager.getLastHostConnected(), sessionId, this.uploadAvatarTransport, this.uploadAvatarLogin, uploadDesc, UploadDetailsActivity.getListener(queue), isRemoveAvatar));
    }

    /**
     * Resolves a content URI to a filesystem path through the MediaStore DATA column; null for a
     * null URI, no active activity, no row or any query error.
     */
    private String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }

        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;

        try {
            if (IMplusApp.getActiveActivity() != null) {
                // managedQuery ties the cursor's lifetime to the active activity, which is why it
                // is not closed here.
                cursor = IMplusApp.getActiveActivity().managedQuery(uri, projection, null, null, null);
            }

            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            }
        } catch (Exception e) {
            Logger.w("can't get path for URI: " + uri);
        }

        return null;
    }

    /**
     * Creates the table and the composite (id, tr) index that lookups and upserts use; errors are
     * logged and the DB is still closed.
     */
    private void initAvatarDB() {
        SQLiteDatabase myDB = null;
        try {
            myDB = DBManager.openWritableDB();
            DBManager.execSQL(myDB, "CREATE TABLE IF NOT EXISTS avatars (id VARCHAR, tr CHAR(1), path TEXT, hash VARCHAR);");
            DBManager.execSQL(myDB, "CREATE INDEX IF NOT EXISTS idx_multikey ON avatars (id, tr);");
        } catch (Exception e) {
            Logger.e("Init Avatar DB Err-84. ", e);
        } finally {
            if (myDB != null) {
                DBManager.safeClose(myDB);
            }
        }
    }

    /**
     * True when a row for (id, tr) exists with a non-empty path and, if hash is non-null, the same
     * stored hash.
     */
    public static boolean hasAvatar(String id, char tr, String hash) {
        String path = getAvatarPath(id, tr, hash).first;
        return StringUtils.isNotEmpty(path);
    }

    public static Pair<String, String> getAvatarPath(String id, char tr) {
        return getAvatarPath(id, tr, null);
    }


    /**
     * Returns the first row's (path, hash) for id and tr; a null hash matches any row, and a
     * missing row, a hash mismatch or an error all yield ("", "").
     */
    public static Pair<String, String> getAvatarPath(String id, char tr, String hash) {
        SQLiteDatabase myDB = null;
        Cursor c = null;
        try {
            myDB = DBManager.openReadableDB();
            String sql = "SELECT * FROM avatars where id=? AND tr=?";
            c = DBManager.rawQuery(myDB, sql, new String[]{id, String.valueOf(tr)});
            int pathIdx = c.getColumnIndex("path");
            int hashIdx = c.getColumnIndex("hash");

            if (c != null && c.moveToNext()) {
                String path = c.getString(pathIdx);
                String hashdb = c.getString(hashIdx);

                // E.g. a stored hash "h1" with a requested "h2" falls through to the empty pair,
                // so callers see the avatar as absent.
                if (hash == null || hash.equals(hashdb)) {
                    return new Pair<String, String>(path, hashdb);
                }
            }
        } catch (Exception e) {
            Logger.w("Get Avatar Err-33. ", e);
        } finally {
            if (c != null) c.close();

            if (myDB != null) {
                DBManager.safeClose(myDB);
            }
        }

        return new Pair<String, String>("", "");
    }

    /**
     * Save the avatar locally (to the internal memory). If it's the first avatar saved on a transport account -
     * create a record in DB and link it to the saved file. Otherwise update the existing record;
     * the avatar file is overwritten under the same name.
     */
    public static boolean storeAvatar(String id, char tr, String avatarHash, byte[] avatarBytes) {
        Cursor cursor = null;
        boolean returnValue = false;
        FileOutputStream fos = null;

        // A null id or the '?' transport is rejected before any file or row is written.
        if (id == null || tr == '?') {
            return returnValue;
        }

        // The DB records the normal-size name; the raw bytes go to its "_big" variant, e.g.
        // "ava_I_96354.png" is stored while bytes go to "ava_I_96354_big.png".
        String path = AvatarManager.composeAvatarPath(tr, id);

        try {
            fos = IMplusApp.getInstance().openFileOutput(modifyFilePath(1, path), Context.MODE_PRIVATE);
            fos.write(avatarBytes);

            SQLiteDatabase db = null;

            try {
                db = DBManager.openWritableDB();
                String whereClause = "id=? AND tr=?";
                String[] whereArgs = new String[]{id, String.valueOf(tr)};

                // first of all we try to find avatar with the same id and tr
                String select = "SELECT * FROM avatars where " + whereClause;
                // Select-then-write keeps at most one row per (id, tr) when only this method
                // inserts.
                cursor = DBManager.rawQuery(db, select, whereArgs);

                if (cursor != null && cursor.getCount() > 0) {
                    //Update path if avatar exists in DB
                    ContentValues values = new ContentValues();
                    values.put("path", path);
                    values.put("hash", avatarHash);

                    DBManager.update(db, "avatars", values, whereClause, whereArgs);
                } else {
                    //insert new avatar to DB
                    StringBuilder sql = new StringBuilder();
                    // Values are escaped with DatabaseUtils.appendValueToSql because this INSERT
                    // is built as a string rather than with bind arguments.
                    sql.append("INSERT INTO avatars (id, tr, path, hash) VALUES (");
                    DatabaseUtils.appendValueToSql(sql, id);
                    sql.append(", ");
                    DatabaseUtils.appendValueToSql(sql, tr);
                    sql.append(", ");
                    DatabaseUtils.appendValueToSql(sql, path);
                    sql.append(", ");
                    DatabaseUtils.appendValueToSql(sql, avatarHash);
                    sql.append(")");

                    DBManager.execSQL(db, sql.toString());
                }
                // Becomes true only after the row was written; a failed file write skips the DB
                // step and returns false.
                returnValue = true;
            } catch (SQLException e) {
                returnValue = false;
                Logger.w("Store Avatar Err-36.", e);
            } finally {

                if (cursor != null) {
                    cursor.close();
                }

                if (db != null) {
                    DBManager.safeClose(db);
                }
            }
        } catch (Exception e) {
            returnValue = false;
        } finally {
            // The big file must be flushed and closed before scaleAvatar decodes it from disk,
            // which is why scaling runs here after close; it runs whenever the stream was opened,
            // even if the DB step failed.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                    scaleAvatar(path);
                } catch (Exception ioe) {
                    Logger.e("AvatarManager, close stream error", ioe);
                }
            }
        }

        return returnValue;
    }

    /**
     * Deletes the stored avatar for id on transport tr, clears it in the account or contact that
     * shows it, notifies listeners, and then deletes the DB row.
     */
    public static void removeAvatar(String lgn, String id, char tr) {
        if (id == null || tr == '?') {
            return;
        }

        // Deletes the file named by composeAvatarPath only; the "_big" file is not deleted here.
        String path = AvatarManager.composeAvatarPath(tr, id);
        IMplusApp.getInstance().deleteFile(path);

        Vector<NetListener> listeners = IMplusApp.getTransport().getListeners();

        // As in loadAvatar, an id equal to the login (case-insensitive) means the account's own
        // avatar.
        boolean transportAvatar = StringUtils.equalsIgnoreCase(lgn, id);

        if (transportAvatar) {
            TransportDescriptor transportDescriptior = IMplusApp.getTransport().getDescriptor(tr, lgn);

            if (transportDescriptior != null) {
                transportDescriptior.setAvatarPathAndCacheAvatar(null);

            }


            for (NetListener nl : listeners) {
                nl.transportAvatarUpdated(tr, lgn);
            }
        } else {
            // The contact's cached bitmap is evicted by its current hash so views stop showing it;
            // listeners get a null path.
            String cleKey = ContactListElement.getCLEKey(tr, id, lgn);
            ContactListElement cle = IMplusApp.getContactList().getElement(cleKey);

            if (cle != null) {
                if (cle.getAvatarHash() != null) {
                    avatarCache.remove(cle.getAvatarHash());
                }

                for (int i = 0; i < listeners.size(); i++) {
                    listeners.elementAt(i).avatarUpdated(cle, null);
                }
            }
        }

        // The row is deleted after the listeners run, so a failure here is only logged and the UI
        // is already updated.
        SQLiteDatabase myDB = null;

        try {
            myDB = DBManager.openWritableDB();
            StringBuilder sql = new StringBuilder();

            sql.append("DELETE FROM avatars WHERE id=");
            DatabaseUtils.appendValueToSql(sql, id);
            sql.append(" AND tr=");
            DatabaseUtils.appendValueToSql(sql, tr);

            DBManager.execSQL(myDB, sql.toString());

        } catch (SQLException e) {
            Logger.w("Remove Avatar Err-37. ", e);
        } finally {
            if (myDB != null) {
                DBManager.safeClose(myDB);
            }
        }
    }

    /**
     * The file name depends only on transport and id hash, e.g. tr 'I' and id "abc" (hashCode
     * 96354) give "ava_I_96354.png"; different ids whose hashCodes collide share one file.
     */
    public static String composeAvatarPath(char tr, String id) {
        return "ava_" + tr + "_" + id.hashCode() + ".png";
    }

    /**
     * Loads path and hash for all contacts of transport tr with one query instead of one per
     * contact.
     */
    public void fillAvatarPaths(Collection<ContactListElement> cleCollection, char tr) {
        if (cleCollection == null || cleCollection.isEmpty()) {
            return;
        }

        // Indexed by contact ID; with duplicate IDs only the first element is kept, so only it
        // receives DB values.
        Hashtable<String, ContactListElement> cleTable = new Hashtable<String, ContactListElement>();

        for (ContactListElement cle : cleCollection) {

            if (cle == null || cle.getID() == null) {
                continue;
            }

            if (!cleTable.containsKey(cle.getID())) {
                cleTable.put(cle.getID(), cle);
            }

            // Every valid contact is reset first, so contacts without a DB row end with empty path
            // and hash.
            cle.setAvatarPath("");
            cle.setAvatarHash("");
        }

        SQLiteDatabase myDB = null;
        Cursor cursor = null;

        try {
            myDB = DBManager.openReadableDB();
            String[] whereArgs = new String[]{String.valueOf(tr)};

            cursor = DBManager.rawQuery(myDB, "SELECT * FROM avatars where tr=?", whereArgs);

            if (cursor != null && cursor.moveToFirst()) {
                int idIdx = cursor.getColumnIndex("id");
                int pathIdx = cursor.getColumnIndex("path");
                int hashIdx = cursor.getColumnIndex("hash");

                do {
                    String avatarID = cursor.getString(idIdx);

                    ContactListElement cle = cleTable.get(avatarID);

                    if (cle != null) {
                        String path = cursor.getString(pathIdx);
                        String hash = cursor.getString(hashIdx);

                        // Rows with a null hash or path leave the contact at the empty values set
                        // above.
                        if (hash != null && path != null) {
                            cle.setAvatarPath(path);
                            cle.setAvatarHash(hash);
                        }
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Logger.w("DB access error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (myDB != null) {
                DBManager.safeClose(myDB);
            }
        }
    }

    /**
     * Maps a transport letter to its group-chat drawable resource.
     */
    public static int getConferenceAvatarByTransport(char tr) {
        int resId;

        switch (tr) {
            case 'M':
                resId = R.drawable.group_chat_msn;
                break;

            case 'I':
                resId = R.drawable.group_chat_icq;
                break;

            case 'A':
                resId = R.drawable.group_chat_aim;
                break;

            case 'Y':
                resId = R.drawable.group_chat_yahoo;
                break;

            case 'K':
                resId = R.drawable.group_chat_skype;
                break;

            // Any other transport letter gets the auth-request status drawable.
            default:
                resId = R.drawable.status_bar_auth_request;
                break;
        }

        return resId;
    }

    public static synchronized void setUserAvatar(BitmapDrawable newAva) {
        USER_AVATAR = newAva;
        Logger.d("New user avatar is set");
    }

    public static synchronized BitmapDrawable getUserAvatar() {
        return USER_AVATAR;
    }

    /**
     * Remove specified num of items from the avatarCache Hashtable,
     * preferring items marked for removal.
     */
    public static void cleanAvatarCache(int numItems) {
        // Zero or negative counts do nothing.
        if (numItems < 1) {
            return;
        }

        // Locks the table for both passes so another synchronized caller cannot change it between
        // them.
        synchronized (avatarCache) {

            Enumeration<String> avatarKeys = avatarCache.keys();
            int counter = 0;

            while (avatarKeys.hasMoreElements() && counter < numItems) {
                String avatarKey = avatarKeys.nextElement();

                // First pass evicts only entries marked by releaseAvatarForContact; e.g. for 25
                // requested with 10 flagged, 10 go here.
                if (avatarCache.get(avatarKey).toRemove) {
                    avatarCache.remove(avatarKey);
                    counter++;
                }
            }

            // The second pass takes the remainder (15 in that example) in whatever order the key
            // enumeration yields, flagged or not.
            if (counter < numItems) {
                avatarKeys = avatarCache.keys();

                while (avatarKeys.hasMoreElements() && counter < numItems) {
                    avatarCache.remove(avatarKeys.nextElement());
                    counter++;
                }
            }
        }
    }

    /**
     * Drops every cached drawable at once; later lookups decode from files again.
     */
    public static void clearAvatarCache() {
        avatarCache.clear();
    }

    /**
     * Compare avatar file with compacted avatar size
     */
    private static boolean isBitmapSizeCorrect(String aPath, int size) {
        boolean result = false;
        // Always checks the normal-size file under the app files directory, whatever size is asked
        // for.
        String filePath = IMplusApp.getInstance().getFilesDir() + File.separator + aPath;

        File avFile = new File(filePath);

        if (!avFile.exists()) {
            result = false;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(filePath, options);

            // Only bounds are decoded (inJustDecodeBounds), so no pixel memory is used; outWidth
            // -1 means the file could not be decoded and the result stays false.
            if (options.outWidth != -1) {
                int maxSize;

                // maxSize is AVATAR_W_H only when size equals that pixel value; with the size
                // constants 0 or 1 the big bound AVATAR_W_H_BIG applies.
                if (size == AVATAR_W_H) {
                    maxSize = AVATAR_W_H;
                } else {
                    maxSize = AVATAR_W_H_BIG;
                }

                if (options.outWidth <= maxSize && options.outHeight <= maxSize) {
                    result = true;
                } else {
                    Logger.w("!!! Incorrect avatar size; avatarPath: " + aPath + "; width: " + options.outWidth + "; height: " + options.outHeight);
                }
            }
        }

        return result;
    }

    /**
     * Unknown size values fall back to the normal default.
     */
    private static BitmapDrawable getDefaultAvatar(int size) {
        BitmapDrawable drawable;

        switch (size) {
            case AVATAR_SIZE_NORMAL:
                drawable = AVATAR_DEF;
                break;

            case AVATAR_SIZE_BIG:
                drawable = AVATAR_DEF_BIG;
                break;

            default:
                drawable = AVATAR_DEF;
        }


        return drawable;
    }

    /**
     * Returns the default for this size unless filePath is non-empty and passes the bounds check;
     * NORMAL reads filePath itself, BIG reads its "_big" variant.
     */
    public static BitmapDrawable getAvatarForPath(String filePath, int size) {
        FileInputStream fileInput = null;
        BitmapDrawable bitmap = getDefaultAvatar(size);

        if (StringUtils.isNotEmpty(filePath) && isBitmapSizeCorrect(filePath, size)) {
            try {
                switch (size) {
                    case AVATAR_SIZE_NORMAL:
                        fileInput = IMplusApp.getInstance().openFileInput(filePath);
                        break;

                    case AVATAR_SIZE_BIG:
                        fileInput = IMplusApp.getInstance().openFileInput(modifyFilePath(AVATAR_SIZE_BIG, filePath));
                        break;
                }

                // Decoding from the stream is where OutOfMemoryError is expected.
                bitmap = new BitmapDrawable(fileInput);

            } catch (OutOfMemoryError e) {
                Logger.w("OutOfMemory while loading avatar: path=" + filePath);
                Logger.logMemoryState();

                if (SettingsManager.isCompactModeDisabled()) {
                    UIUtils.showOutOfMemoryAdviceIfNeeded(IMplusApp.getInstance().getResources().getString(R.string.out_of_memory_advice_enable_compact_mode));
                }

                // Garbage collection is forced at most once every 10 seconds; the default avatar
                // is still returned.
                if (System.currentTimeMillis() - lastGCcall > 10000) {
                    System.gc();
                    System.gc();
                    lastGCcall = System.currentTimeMillis();
                }


            } catch (Exception e) {
                Logger.w("avatar not found for path: " + filePath);
            } finally {
                if (fileInput != null) {
                    try {
                        fileInput.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Compact mode always yields the default avatar; otherwise the transport descriptor supplies
     * its own.
     */
    public static BitmapDrawable getAvatarForTransport(TransportDescriptor tr_desc) {
        if (SettingsManager.isCompactModeDisabled() && tr_desc != null) {
            return tr_desc.getAvatar();
        }

        return AVATAR_DEF;
    }

    /**
     * Compact mode always yields the default; otherwise the normal-size avatar comes through the
     * hash-keyed cache.
     */
    public static BitmapDrawable getAvatarForContact(ContactListElement cle) {
        if (SettingsManager.isCompactModeDisabled() && cle != null) {
            return getCachedAvatar(cle, AVATAR_SIZE_NORMAL);
        }

        return AVATAR_DEF;
    }

    /**
     * Shows a cached avatar at once, or the default while queuing a background load; the view tag
     * tells the loader whether the view still belongs to this contact.
     */
    public static void displayAvatarForContact(ContactListElement cle, ImageView view) {
        // The tag is cleared first so a pending load for a previous contact of a recycled view is
        // not applied.
        view.setTag(null);

        // Loads only when cle is non-null, compact mode is off, and the contact is a 'B' contact
        // or has an avatar path.
        if ((cle == null || cle.getTransport() == 'B' || StringUtils.isNotEmpty(cle.getAvatarPath())) && SettingsManager.isCompactModeDisabled() && cle != null) {
            String hash = cle.getAvatarHash();

            // A cache hit also clears toRemove, so the entry is not among the first evicted.
            if (StringUtils.isNotEmpty(hash) && avatarCache.containsKey(hash)) {
                CachedAvatar cachedAvatar = avatarCache.get(hash);

                if (cachedAvatar != null) {
                    cachedAvatar.toRemove = false;
                    view.setImageDrawable(cachedAvatar.bitmap);
                }
            } else {
                // The tag must equal cle.getKey() when the loader runs; rebinding the view to
                // another contact changes it and cancels the update.
                view.setTag(cle.getKey());

                queueImage(cle, view);
                view.setImageDrawable(AVATAR_DEF);
            }
        } else {
            view.setImageDrawable(AVATAR_DEF);
        }
    }

    /**
     * Big avatar of an account: if its "_big" file exists, the DB path is loaded at BIG size,
     * which reads that "_big" file again by name.
     */
    public static BitmapDrawable getAvatarForAccount(String lgn, char tr) {
        BitmapDrawable drawable;
        String path = AvatarManager.composeAvatarPath(tr, lgn);

        // getFileStreamPath resolves the name inside the app's private files directory, where
        // storeAvatar wrote it.
        File file = IMplusApp.getInstance().getApplicationContext().getFileStreamPath(modifyFilePath(AVATAR_SIZE_BIG, path));
        if (file.exists()) {
            String avatar_path = getAvatarPath(lgn, tr).first;
            drawable = getAvatarForPath(avatar_path, AVATAR_SIZE_BIG);
        } else {
            drawable = AVATAR_DEF_BIG;
        }

        return drawable;
    }

    /**
     * Big avatar for the contact info screen; if it is missing, the default is returned at once
     * and a fresh avatar is requested.
     */
    public static BitmapDrawable getAvatarForContactInfo(ContactListElement cle) {
        BitmapDrawable drawable;
        String path = AvatarManager.composeAvatarPath(cle.getTransport(), cle.getID());

        File file = IMplusApp.getInstance().getApplicationContext().getFileStreamPath(modifyFilePath(AVATAR_SIZE_BIG, path));
        if (!file.exists()) {
            Logger.w("Avatar for Contact Info is NOT exist: " + cle.getTransport() + ", " + cle.getID());
            // 'B' contacts are never requested from the transport; their photos come from the
            // device contacts.
            if (cle.getTransport() != 'B') {
                IMplusApp.getTransport().requestAvatar(cle.getTransport(), ProtocolCommand.escape(cle.getID()), ProtocolCommand.escape(cle.getLgn()));
            }
            drawable = AVATAR_DEF_BIG;
        } else {
            drawable = getAvatar(cle, AVATAR_SIZE_BIG);
        }

        return drawable;
    }

    /**
     * Loads at the given size straight from the contact's stored path, bypassing the cache.
     */
    private static BitmapDrawable getAvatar(ContactListElement cle, int size) {
        String path = cle.getAvatarPath();

        BitmapDrawable avatarForPath = getAvatarForPath(path, size);
        return avatarForPath;
    }

    /**
     * Cache lookup by hash; a hit clears its removal flag, a miss decodes and caches through
     * loadAvatarAndAddToCache.
     */
    private static BitmapDrawable getCachedAvatar(ContactListElement cle, int size) {
        String hash = cle.getAvatarHash();

        if (StringUtils.isNotEmpty(hash) && avatarCache.containsKey(hash)) {
            CachedAvatar cachedAvatar = avatarCache.get(hash);

            if (cachedAvatar != null) {
                cachedAvatar.toRemove = false;
                return cachedAvatar.bitmap;
            }
        }

        return loadAvatarAndAddToCache(cle, size);
    }

    /**
     * Entries with an empty hash or null drawable are never cached, because the hash is the only
     * key.
     */
    private static void addToCache(String hash, BitmapDrawable avatar) {
        if (StringUtils.isEmpty(hash) || avatar == null) {
            return;
        }

        // At 100 entries, 25 are evicted before the new one is added, so the table stays at about
        // 100.
        if (avatarCache.size() >= AVATAR_MAX_CACHE_SIZE) {
            cleanAvatarCache(AVATAR_COUNT_TO_REMOVE);
        }

        avatarCache.put(hash, new CachedAvatar(false, avatar));
    }

    /**
     * Using in multithreading, so we check some variables at the beginning to prevent unwanted cache changes
     */
    private static BitmapDrawable loadAvatarAndAddToCache(ContactListElement cle, int size) {
        // The hash read at entry is the cache key for file avatars even if the contact's hash
        // changes while decoding.
        BitmapDrawable avatar;
        String hash = cle.getAvatarHash();

        // 'B' contacts take their photo from the device contacts, or the default avatar when there
        // is none.
        if (cle.getTransport() == 'B') {
            Bitmap beepAva = DeviceContactsManager.getInstance().loadContactPhoto(cle.getIdInDeviceCLStore(), cle.getName());
            if (beepAva != null) {
                avatar = new BitmapDrawable(beepAva);
            } else {
                avatar = getDefaultAvatar(size);
            }

            // Their hash is generated from the bitmap's row byte count, so such photos always get
            // a cache key.
            cle.setAvatarHash(cle.generateBeepAvatarHash(avatar.getBitmap().getRowBytes()));
            addToCache(cle.getAvatarHash(), avatar);

        } else {
            avatar = getAvatarForPath(cle.getAvatarPath(), size);

            //In case when contact avatar was removed
            //and avatar for contact has not loaded yet
            //prevent to add to cache default avatars
            if (avatar != getDefaultAvatar(size)) {
                addToCache(hash, avatar);
            }
        }

        return avatar;
    }

    /**
     * Called when a contact's view lets go of its avatar: the entry stays cached but is marked as
     * first to evict.
     */
    public static void releaseAvatarForContact(ContactListElement cle) {
        if (SettingsManager.isCompactModeDisabled()) {
            String hash = cle.getAvatarHash();
            if (hash != null && avatarCache.containsKey(hash)) {
                CachedAvatar cachedAvatar = avatarCache.get(hash);
                if (cachedAvatar != null) {
                    cachedAvatar.toRemove = true;
                }
            }
        }
    }

    /**
     * Always returns the fixed default port, not the custom-gate setting that loadAvatar uses.
     */
    public static String getAvatarConnectPort() {
        return AVATAR_CONNECT_PORT;
    }

    /**
     * Downscale the big avatar file saved by storeAvatar and store the result under filePath.
     */
    private static void scaleAvatar(String filePath) {
        // Reads the "_big" file written by storeAvatar, scales it to the normal bound keeping the
        // aspect ratio, and writes a PNG under filePath; both bitmaps are recycled in every case.
        Bitmap originalBitmap = null;
        Bitmap scaledBitmap = null;

        String filePath_big = modifyFilePath(AVATAR_SIZE_BIG, filePath);
        String absoluteFilePath_big = new File(IMplusApp.getInstance().getFilesDir(), filePath_big).getAbsolutePath();

        try {
            originalBitmap = BitmapFactory.decodeFile(absoluteFilePath_big);

            if (originalBitmap == null) {
                Logger.i("ScaleAvatar, orig Bitmap is NULL, big file path: " + absoluteFilePath_big);
                return;
            }

            float scaleWidth = originalBitmap.getWidth();
            float scaleHeight = originalBitmap.getHeight();
            // ratio is height over width, so keeping it fixed preserves the aspect ratio.
            float ratio = scaleHeight / scaleWidth;

            // E.g. a 100x200 image with AVATAR_W_H 72: ratio 2, height becomes 72 and width 36;
            // images within the bound keep their size.
            if (scaleHeight > AVATAR_W_H) {
                scaleHeight = AVATAR_W_H;
                scaleWidth = scaleHeight / ratio;
            } else if (scaleWidth > AVATAR_W_H) {
                scaleWidth = AVATAR_W_H;
                scaleHeight = scaleWidth * ratio;
            }

            scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, (int) scaleWidth, (int) scaleHeight, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // PNG output matches the ".png" name from composeAvatarPath; the quality value of 100
            // is ignored for PNG.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            FileOutputStream fos = null;

            try {
                fos = IMplusApp.getInstance().openFileOutput(filePath, Context.MODE_PRIVATE);
                fos.write(byteArray);
            } catch (Exception e) {
                Logger.e("Scale avatar, write error", e);

            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (Exception ioe) {
                        Logger.e("Scale avatar, close stream error", ioe);
                    }
                }
            }
        } catch (Exception e) {
            Logger.w("Error while resizing image with path: " + filePath_big, e);
        } finally {
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }

            if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                scaledBitmap.recycle();
            }
        }
    }

    /**
     * Derives the file name for a size, e.g. "ava_I_96354.png" gives "ava_I_96354_big.png" for
     * BIG; NORMAL and unknown suffix values return an empty string.
     */
    private static String modifyFilePath(int suffix, String filePath) {
        String returnString = "";

        switch (suffix) {
            case AVATAR_SIZE_BIG:
                // Drops the last 4 characters, the ".png" that composeAvatarPath always appends.
                String startString = filePath.substring(0, filePath.length() - 4);
                returnString = startString + "_big.png";
                break;

            case AVATAR_SIZE_NORMAL:
                break;
        }

        return returnString;
    }

    /**
     * Uploads a cropped photo: it is saved to a fixed file first, then sent with both the path and
     * the bitmap.
     */
    public void processCropResult(Bitmap photo) {
        if (photo != null) {
            this.mediaFilePathCrop = saveCropBitmap(photo);
        }
        // If photo is null or saving failed, the path is null and createAvatarDescriptor drops the
        // request because this is not a removal.
        createAvatarDescriptor(mediaFilePathCrop, photo, false);
        this.mediaFilePathCrop = null;
    }

    /**
     * Overwrites the same ConvertedAvatarFile.jpg in the app files directory each time, so only
     * the latest crop is kept; returns its absolute path or null on failure.
     */
    private String saveCropBitmap(Bitmap photo) {
        File file = new File(IMplusApp.getInstance().getFilesDir(), CONVERTED_FILE_NAME);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Logger.e("AvatarManager, crop result write error", e);
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Queues a background avatar load for the view; any earlier request for the same view is
     * removed first, so each view has at most one pending load.
     */
    private static void queueImage(ContactListElement cle, ImageView view) {
        imageQueue.Clean(view);
        ImageRef p = new ImageRef(cle, view);

        synchronized (imageQueue.imageRefs) {
            // notifyAll wakes the loader thread if it is waiting on an empty stack.
            imageQueue.imageRefs.push(p);
            imageQueue.imageRefs.notifyAll();
        }

        // The loader thread is started only once, on the first queued request.
        if (imageLoaderThread.getState() == Thread.State.NEW) {
            imageLoaderThread.start();
        }
    }

    /**
     * Pairs a contact with the view it should be drawn into; the loader checks the view's tag
     * against the contact key before using it.
     */
    static class ImageRef {
        public ContactListElement cle;
        public ImageView imageView;

        public ImageRef(ContactListElement c, ImageView i) {
            cle = c;
            imageView = i;
        }
    }

    /**
     * A Stack, so the most recently queued view, usually the one just scrolled into sight, is
     * loaded first.
     */
    static class ImageQueue {

        private Stack<ImageRef> imageRefs = new Stack<ImageRef>();

        /**
         * Index advances only when nothing was removed, so adjacent matches are not skipped.
         */
        public void Clean(ImageView view) {
            for (int i = 0; i < imageRefs.size(); ) {

                if (imageRefs.get(i).imageView == view) {
                    imageRefs.remove(i);
                } else {
                    ++i;
                }
            }
        }
    }

    /**
     * Body of the single loader thread: waits while the stack is empty, pops one request, decodes
     * off the UI thread and posts the drawable to the UI thread.
     */
    static class ImageQueueManager implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {

                    // Waits on the same monitor that queueImage notifies.
                    if (imageQueue.imageRefs.isEmpty()) {
                        synchronized (imageQueue.imageRefs) {
                            imageQueue.imageRefs.wait();
                        }
                    }

                    // Checked again after waking, since Clean may have emptied the stack
                    // meanwhile.
                    if (!imageQueue.imageRefs.isEmpty()) {
                        ImageRef imageToLoad = null;

                        synchronized (imageQueue.imageRefs) {
                            try {
                                imageToLoad = imageQueue.imageRefs.pop();
                            } catch (Throwable e) {
                                Logger.d("ImageQueueManager pop exception", e);
                            }
                        }

                        final ImageRef imageToLoadCopy = imageToLoad;

                        try {
                        if (imageToLoadCopy != null) {
                            Object tag = imageToLoadCopy.imageView.getTag();
                            // Skips requests whose view was rebound to another contact or already
                            // filled, where the tag no longer equals the contact key.
                            if (tag != null && ((String) tag).equals(imageToLoadCopy.cle.getKey())) {

                                // Decoding and caching happen on this worker thread; only the
                                // setImageDrawable call goes to the UI thread.
                                final BitmapDrawable avatar = loadAvatarAndAddToCache(imageToLoadCopy.cle, AVATAR_SIZE_NORMAL);

                                // Views may only be touched on the UI thread, so the result is
                                // posted through MainActivity; clearing the tag marks the view as
                                // filled.
                                MainActivity.getInstance().runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (avatar != null) {
                                                    imageToLoadCopy.imageView.setImageDrawable(avatar);
                                                    imageToLoadCopy.imageView.setTag(null);
                                                }
                                            }
                                        }
                                );
                            }
                        }
                        } catch (Throwable e) {
                            Logger.e("ImageQueueManager load exception", e);
                        }
                    }

                    // An interrupt ends the loop; one raised while waiting ends the thread through
                    // the InterruptedException catch.
                    if (Thread.interrupted()) break;
                }
            } catch (InterruptedException e) {
                Logger.d("ImageQueueManager InterruptedException exception", e);

            } catch (Throwable e) {
                Logger.d("ImageQueueManager Throwable exception", e);

            }
        }
    }
}
