/*
 * Manages avatar images for accounts and contacts: it lets the user pick a gallery image, take a
 * camera photo or confirm removal, then queues an upload or removal task on a single-thread
 * executor. manageAvatarClick stores the target account in uploadAvatarTransport and
 * uploadAvatarLogin, and the activity results arriving later through processMediaResult or
 * processCropResult reach createAvatarDescriptor, which reads those fields, so the click must come
 * first. An avatars table keeps a path and hash per id and transport, and fillAvatarPaths copies
 * them into contact elements. The display methods share one image cache and several async loaders,
 * and fall back to bundled default drawables.
 */
package de.evrizo.im.util.avatars;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.text.format.Time;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.AvatarUploader;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.UploadDetailsActivity;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.FlurryManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.xmpp.XMPPRoom;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

public class AvatarManager {

	/**
	 * Decoded once, when the class loads, from the theme's blocked-contact resource;
	 * displayAvatarForContact shows it for blocked contacts in place of their picture.
	 */
	public static final BitmapDrawable AVATAR_BLOCKED = new BitmapDrawable(BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), ThemeUtils.getDefaultBlockedAvatar()));

	/**
	 * List-size fallback returned whenever loading fails, a contact is missing or compact mode is
	 * on.
	 */
	public static final BitmapDrawable AVATAR_DEF = new BitmapDrawable(BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), ThemeUtils.getDefaultAvatar()));

	/**
	 * Large fallback used by the account and contact-info lookups when no image can be loaded.
	 */
	public static final BitmapDrawable AVATAR_DEF_BIG = new BitmapDrawable(BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), ThemeUtils.getDefaultBigAvatar()));

	/**
	 * 48 density-independent pixels in real pixels, truncated by the cast; at a density of 2.0
	 * this is 96.
	 */
	public static final int AVATAR_W_H = (int) (48 * IMplusApp.RESDENSITY);

	/**
	 * 120 density-independent pixels; at a density of 1.5 this is 180.
	 */
	public static final int AVATAR_W_H_BIG = (int) (120 * IMplusApp.RESDENSITY);

	/**
	 * Created eagerly; its constructor starts the upload executor and runs the avatars table
	 * migration.
	 */
	private static final AvatarManager instance = new AvatarManager();

	/**
	 * One cache for all display methods, so its keys mix contact avatar hashes, login plus
	 * transport char and message key plus message id.
	 */
	private static final CachedImageStorage mImagesStorage = new CachedImageStorage(100);

	/**
	 * Loads avatar files at the list size.
	 */
	private static final FileAsyncImageLoader mFileImageLoaderMedium = new FileAsyncImageLoader(AVATAR_W_H);

	/**
	 * Loads avatar files at the big size, used for account and contact-info views.
	 */
	private static final FileAsyncImageLoader mFileImageLoaderBig = new FileAsyncImageLoader(AVATAR_W_H_BIG);

	/**
	 * Loader for transport 'B' contacts, which is handed the contact element rather than a file
	 * path; built with the list-size default.
	 */
	private static final BeepAsyncImageLoader mBeepImageLoaderList = new BeepAsyncImageLoader(AVATAR_DEF);

	/**
	 * Same kind of loader, built with the big default, used by getAvatarForContactInfo.
	 */
	private static final BeepAsyncImageLoader mBeepImageLoaderInfo = new BeepAsyncImageLoader(AVATAR_DEF_BIG);

	/**
	 * Loads previews for files attached to uploaded messages.
	 */
	private static final UploadPreviewAsyncLoader mUploadPreviewAsyncLoader = new UploadPreviewAsyncLoader();

	/**
	 * Account whose avatar is being changed; a second click before the first result arrives
	 * retargets the pending upload.
	 */
	private String uploadAvatarLogin;

	private char uploadAvatarTransport;

	/**
	 * Uploads and removals run one at a time, in submission order; the same executor is handed to
	 * UploadDetailsActivity.getListener.
	 */
	private ExecutorService queue;

	/**
	 * Holds a value only during one processCropResult call.
	 */
	private String mediaFilePathCrop = null;

	/**
	 * Runs once, from the static instance field.
	 */
	private AvatarManager() {
		queue = Executors.newSingleThreadExecutor();
		initAvatarDB();
	}

	public static AvatarManager getInstance() {
		return instance;
	}

	/**
	 * Determine which Avatar action select and manage it
	 * 
	 * @param from                source object
	 * @param context             MenuItem
	 * @param uploadAvatarTransport
	 * @param uploadAvatarLogin
	 */
	public void manageAvatarClick(Object from, MenuItem context, char uploadAvatarTransport, String uploadAvatarLogin, boolean isDisable, String flurrySourceId) {
		// Stored before the checks, so even a refused click replaces the earlier target.
		this.uploadAvatarTransport = uploadAvatarTransport;
		this.uploadAvatarLogin = uploadAvatarLogin;

		// Checks run in order: a disabled account, then a transport status of 6, and only then the
		// menu action.
		if (isDisable) {
			Toast.makeText(IMplusApp.getActiveActivity(), R.string.enable_account_notification, Toast.LENGTH_SHORT).show();
		} else if (IMplusApp.getTransport() != null && IMplusApp.getTransport().getCurrentStatus(uploadAvatarTransport, uploadAvatarLogin) == 6) {
			Toast.makeText(IMplusApp.getActiveActivity(), R.string.connect_account_notification, Toast.LENGTH_SHORT).show();
		} else {
			Logger.d("Get Avatar for: " + uploadAvatarTransport + ", " + uploadAvatarLogin);
			// Item ids not listed below do nothing.
			switch (context.getItemId()) {
				// Upload Image from gallery
				case de.evrizo.implusfull.R.id.menuContextManageAvatar_Gallery:
					Logger.i("Get Avatar from Gallery item clicked");
					FlurryManager.logAction("avatar-gallery", flurrySourceId);
					// GET_CONTENT with an image type and CATEGORY_OPENABLE asks the system for a
					// picker that returns openable image content.
					final Intent i;
					i = new Intent(Intent.ACTION_GET_CONTENT);
					i.setType("image/*");
					i.addCategory(Intent.CATEGORY_OPENABLE);
					try {
						// Request code 2 is read by processMediaResult as the gallery case, since
						// any code other than 3 is treated that way; intentCall is set just before
						// launching and reset in the catch.
						if (from instanceof ListFragment) {
							IMplusApp.intentCall = true;
							((ListFragment) from).startActivityForResult(i, 2);
						} else if (from instanceof Activity) {
							IMplusApp.intentCall = true;
							((Activity) from).startActivityForResult(i, 2);
						} else {
							Logger.e("AvatarManager unknow object type.");
						}
					} catch (Throwable e) {
						IMplusApp.intentCall = false;
						Logger.e("Image Gallery not found", e);
						IMplusApp.getInstance().displayInfoAlert(IMplusApp.getActiveActivity().getString(R.string.cant_start_activity), null);
					}

					break;
				// Upload photo from camera
				case de.evrizo.implusfull.R.id.menuContextManageAvatar_Camera:
					Logger.i("Get Avatar from Camera item clicked");
					FlurryManager.logAction("avatar-camera", flurrySourceId);
					// Camera Intent
					try {
						final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						final String state = Environment.getExternalStorageState();
						// The camera is launched only when external storage is mounted; otherwise
						// an alert shows and the method returns without launching.
						if (StringUtils.equals(state, Environment.MEDIA_MOUNTED)) {
							Time curTime = new Time();
							curTime.setToNow();
							// The file is named by the current time in RFC 2445 basic form plus
							// ".jpg", in the "files" folder of the external storage directory.
							final String fName = Utils.combinePath(Utils.getExternalStorageDir(), "files", curTime.format2445() + ".jpg");
							final File f = new File(fName);
							// A failure to create the file is only logged; the intent still gets
							// that file URI.
							try {
								if (!f.exists()) {
									f.getParentFile().mkdirs();
									f.createNewFile();
								}
							} catch (IOException e) {
								Logger.e("Take picture file creation for avatar error", e);
							}
							// The path is saved in settings because the result comes back later;
							// processMediaResult reads it and clears it for request code 3.
							SettingsManager.setStringProperty("avatar_tmp_file", f.getAbsolutePath());
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
						} else {
							// The alert shows only while the main activity exists and is not
							// finishing.
							if (MainActivity.getInstance() != null && !MainActivity.getInstance().isFinishing()) {
								final SafeAlertDialog.Builder alertDialogBuilder = new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "SD card required alert");
								alertDialogBuilder.setNeutralButton(IMplusApp.getActiveActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int id) {
										UIUtils.safeDialogCancel(dialog);
									}
								}).setMessage(R.string.sdcard_required).setCancelable(true).show();
							}
							return;
						}
						if (from instanceof ListFragment) {
							IMplusApp.intentCall = true;
							((ListFragment) from).startActivityForResult(intent, 3);
						} else if (from instanceof Activity) {
							IMplusApp.intentCall = true;
							((Activity) from).startActivityForResult(intent, 3);
						} else {
							Logger.e("AvatarManager unknow object type.");
						}
					} catch (ActivityNotFoundException e) {
						IMplusApp.intentCall = false;
						IMplusApp.getInstance().displayInfoAlert(IMplusApp.getActiveActivity().getString(R.string.cant_start_activity), null);
						Logger.d("Activity not found: take photo for Avatar");
					}
					break;
				// Remove Avatar for current account
				case de.evrizo.implusfull.R.id.menuContextManageAvatar_Remove:
					Logger.i("Remove Avatar item clicked");
					// A toast and break happen only when a descriptor exists and reports that
					// removal is unsupported; a missing transport or descriptor goes straight to
					// the confirmation dialog.
					final TransportManager tr = IMplusApp.getTransport();
					if (tr != null) {
						final TransportDescriptor desc = tr.getDescriptor(this.uploadAvatarTransport, this.uploadAvatarLogin);
						if (desc != null && !desc.isSupportAvatarRemove()) {
							Toast.makeText(IMplusApp.getActiveActivity(), R.string.remove_avatar_unsupport_notification, Toast.LENGTH_SHORT).show();
							break;
						}
					}
					FlurryManager.logAction("avatar-remove", flurrySourceId);
					// ask user
					final SafeAlertDialog.Builder removeAvatarDialog = new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Remove avatar");
					removeAvatarDialog.setMessage(R.string.remove_avatar_notification).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int whichButton) {
							// Null path and bitmap with the remove flag make
							// createAvatarDescriptor queue an uploader with no file descriptor.
							createAvatarDescriptor(null, null, true);
						}
					});
					removeAvatarDialog.setNegativeButton(R.string.no, null);
					removeAvatarDialog.show();
					break;
			}
		}
	}

	/**
	 * Process result from external media
	 * 
	 * @param requestCode Camera = 3 or Media = 2
	 * @param data        intent
	 * @param context     Activity
	 */
	public void processMediaResult(int requestCode, Intent data, Activity context) {

		String filePath = "";
		// Camera result: the saved path is read and then cleared, so a later result cannot reuse
		// it; it is null if nothing was saved.
		if (requestCode == 3) {
			filePath = SettingsManager.getStringProperty("avatar_tmp_file", null);
			SettingsManager.setStringProperty("avatar_tmp_file", null);
		} else {
			String selectedImagePath = "";
			String fileManagerString = "";
			Uri selectedImageUri = null;
			if (data != null) {
				selectedImageUri = data.getData();
			}

			// Gallery result: the helper tries to resolve the URI to a file path; failing that,
			// the URI's own path is used, and failing that, an empty string.
			selectedImagePath = AvatarPathHelper.getMediaPath(selectedImageUri);

			if (selectedImagePath != null) {
				filePath = selectedImagePath;
			} else {
				if (selectedImageUri != null) {
					fileManagerString = selectedImageUri.getPath();
				}
				if (fileManagerString != null) {
					filePath = fileManagerString;
				} else {
					filePath = "";
				}
			}
		}
		Logger.d("Media result, path: " + filePath);
		// Guards the null path a missing camera setting leaves.
		if (filePath != null) {
			if (filePath.startsWith("/picasa/")) {
				FlurryManager.logEvent("picasa-image");
			}
		}
		// Check extension for avatar
		if (Utils.isImage(filePath)) {
			createAvatarDescriptor(filePath, null, false);
		} else if (IMplusApp.getActiveActivity() != null) {
			final Toast unsupportedFileToast = Toast.makeText(IMplusApp.getActiveActivity(), IMplusApp.getInstance().getResources().getString(R.string.unsupported_media_file), Toast.LENGTH_LONG);
			unsupportedFileToast.setGravity(Gravity.BOTTOM, 0, 0);
			unsupportedFileToast.show();
		}
	}

	/**
	 * Does nothing without a transport and poster. With a path it fills a file descriptor: the
	 * name is the last segment of a file URI built from the path, so "/sdcard/files/a.jpg" gives
	 * "a.jpg", or "unknown" if there is none, and the size comes from File.length, which is 0 for
	 * a missing file. A null path is accepted only for removal, in which case the descriptor stays
	 * null.
	 */
	private void createAvatarDescriptor(String filePath, Bitmap bmp, boolean isRemoveAvatar) {
		final TransportManager tr = IMplusApp.getTransport();
		if (tr != null && tr.getPoster() != null) {
			HttpFileDescriptor fd = null;
			if (filePath != null) {
				fd = new HttpFileDescriptor();
				fd.filePath = filePath;
				final Uri uri = new Uri.Builder().scheme("file").encodedPath(filePath).build();
				fd.fileName = uri.getLastPathSegment();
				if (fd.fileName == null) {
					fd.fileName = "unknown";
				}
				fd.fileSize = new File(filePath).length();
				fd.dialogKey = null;
				if (bmp != null) {
					fd.bitmap = bmp;
				}
			} else if (isRemoveAvatar == false) {
				Logger.d("AvatarManager createAvatarDescriptor uploadDesc is NULL");
				return;
			}
			// The session id is read when the task is queued; the uploader also gets the last
			// connected host and the stored target account.
			final String sess = tr.getPoster().getSessionID();
			queue.execute(new AvatarUploader(SettingsManager.getLastHostConnected(), sess, uploadAvatarTransport, uploadAvatarLogin, fd, UploadDetailsActivity.getListener(queue), isRemoveAvatar));
		}
	}

	/**
	 * Migration failures are only logged, so the constructor still completes.
	 */
	private void initAvatarDB() {
		try {
			IMplusApp.getMigrationHelper().execute(null, "AvatarManager", 2);
		} catch (Exception e) {
			Logger.e("Create avatars table error.", e);
		}

	}

	/**
	 * True when the helper resolves a non-empty path for that id, transport and hash.
	 */
	public static boolean hasAvatar(String id, char tr, String hash) {
		return StringUtils.isNotEmpty(AvatarPathHelper.getAvatarPath(id, tr, hash).first);
	}

	/**
	 * Runs on its own thread. When external storage is unavailable, it deletes the rows whose
	 * storage column matches true, dropping paths that cannot be read now.
	 */
	public static void prepareAvatarManagerAsync() {
		new Thread("prepearing-AvatarNamager") {

			@Override
			public void run() {
				Logger.d("prepearing AvatarNamager");
				if (!Utils.externalStorageAvailable()){
					SQLiteDatabase myDB = null;
					try {
						myDB = DBManager.openWritableDB();
						final StringBuilder sb = new StringBuilder();
						sb.append("DELETE FROM avatars WHERE storage=");
						DatabaseUtils.appendValueToSql(sb, true);
						DBManager.execSQL(myDB, sb.toString());
					} catch (final SQLException e) {
						Logger.e("clearExternalStorageAvatarsDB ", e);
					} finally {
						DBManager.safeClose(myDB);
					}
				}
			}
		}.start();

	}

	/**
	 * Remove avatar information and file(if exist) from storage
	 * 
	 * @param lgn account login
	 * @param id contact or account id
	 * @param tr transport
	 */
	public static void removeAvatar(String lgn, String id, char tr) {
		SQLiteDatabase myDB = null;
		// A null id or transport '?' makes the call do nothing. Otherwise it deletes the file,
		// notifies listeners, then deletes the matching rows.
		if (id != null && tr != '?') {
			String composeAvatarPath = AvatarPathHelper.composeAvatarPath(tr, id);
			File fileToRemove = new File(composeAvatarPath);
			if (fileToRemove.exists()) {
				fileToRemove.delete();
			}
			// A copy of the listeners is iterated, so changes made during the callbacks do not
			// affect this loop.
			Vector<NetListener> listeners = IMplusApp.getTransport().getListenersCopy();
			// A login equal to the id, ignoring case, means the account's own avatar: "Alice@x"
			// against "alice@x" takes this branch, and the descriptor's path is cleared before
			// transportAvatarUpdated reaches each listener.
			boolean transportAvatar = StringUtils.equalsIgnoreCase(lgn, id);
			if (transportAvatar == true) {
				TransportDescriptor transportDescriptior = IMplusApp.getTransport().getDescriptor(tr, lgn);
				if (transportDescriptior != null) {
					transportDescriptior.setAvatarPathAndCacheAvatar(null);
				}
				for (NetListener nl : listeners) {
					nl.transportAvatarUpdated(tr, lgn);
				}
			} else {
				// For a contact, listeners are told only if the element is in the contact list,
				// with a null path.
				String cleKey = ContactListElement.getCLEKey(tr, id, lgn);
				ContactListElement cle = IMplusApp.getContactList().getElement(cleKey);

				if (cle != null) {
					for (int i = 0; i < listeners.size(); i++) {
						listeners.elementAt(i).avatarUpdated(cle, null);
					}
				}
			}

			try {
				myDB = DBManager.openWritableDB();

				// Deletes by both id and transport, so the same id under another transport keeps
				// its row.
				final StringBuilder sb = new StringBuilder();
				sb.append("DELETE FROM avatars WHERE id=");
				DatabaseUtils.appendValueToSql(sb, id);
				sb.append(" AND tr=");
				DatabaseUtils.appendValueToSql(sb, tr);
				DBManager.execSQL(myDB, sb.toString());
			} catch (final SQLException e) {
				Logger.w("Remove Avatar Err-37. ", e);
			} finally {
				DBManager.safeClose(myDB);
			}
		}
	}

	/**
	 * Clears every row; files on disk are left for removeAllAvatarsFromFilesystem.
	 */
	public static void removeAllAvatarsFromDB() {
		SQLiteDatabase myDB = null;
		try {
			myDB = DBManager.openWritableDB();
			DBManager.delete(myDB, "avatars", null, null);
		} catch (final SQLException e) {
			Logger.w("Remove Avatars Err-37. ", e);
		} finally {
			DBManager.safeClose(myDB);
		}
	}

	/**
	 * Returns null when the directory is null, missing or cannot be listed; only names starting
	 * "ava_" are kept.
	 */
	private static File[] getAvatarsFiles(File dir) {
		File[] avatarsFiles = null;
		if(null != dir && dir.exists()){
		    avatarsFiles = dir.listFiles(new FilenameFilter() {

		        @Override
		        public boolean accept(File dir, String filename) {
		            return filename.startsWith("ava_");
		        }
		    });
		}
		
		return avatarsFiles;
	}

	/**
	 * Get a list of all avatars and remove them
	 */
	public static long removeAllAvatarsFromFilesystem() {
		// Gathers avatar files from internal storage and the external avatars directory and
		// returns the bytes actually freed. Each length is added, then subtracted if the delete
		// fails: files of 10240 and 4096 bytes where the second fails give 10240.
		List<File> filesToRemove = new ArrayList<File>();

		File[] files = getAvatarsFiles(IMplusApp.getInstance().getFilesDir());
		if (files != null) {
			filesToRemove.addAll(Arrays.asList(files));
		}

		files = getAvatarsFiles(AvatarPathHelper.getAvatarsExternalDir());
		if (files != null) {
			filesToRemove.addAll(Arrays.asList(files));
		}

		long dataSize = 0;
		for (int i = 0; i < filesToRemove.size(); i++) {
			File fileToRemove = filesToRemove.get(i);

			long fileLengh = fileToRemove.length();
			dataSize += fileLengh;
			boolean res = fileToRemove.delete();
			if (!res) {
				Logger.w("Unable to remove avatar: " + fileToRemove.getName());
				dataSize -= fileLengh;
			}
		}
		Logger.i("All avatars removed");

		return dataSize;
	}

	/**
	 * Fill avatarPath parameter from DB for current account
	 * 
	 * @param cleCollection contains all buddies for this account
	 * @param tr           transport
	 */
	public void fillAvatarPaths(Collection<ContactListElement> cleCollection, char tr) {
		// Returns at once for null or empty input, leaving the elements untouched.
		if (cleCollection == null || cleCollection.isEmpty()) {
			return;
		}

		// Sized to the input with load factor 1, so filling it never rehashes.
		Hashtable<String, ContactListElement> cleTable = new Hashtable<String, ContactListElement>(cleCollection.size(), 1f);

		// Every element with an id is reset to empty path and hash before the query. With
		// duplicate ids only the first is indexed, so later duplicates stay empty.
		for (ContactListElement cle : cleCollection) {
			if (cle != null && cle.getID() != null) {
				if (!cleTable.containsKey(cle.getID())) {
					cleTable.put(cle.getID(), cle);
				}
				cle.setAvatarPath("");
				cle.setAvatarHash("");
			}
		}

		SQLiteDatabase myDB = null;
		Cursor cursor = null;
		try {
			myDB = DBManager.openReadableDB();
			final String[] selectionArgs = {String.valueOf(tr)};
			cursor = DBManager.rawQuery(myDB, "SELECT * FROM avatars where tr=?", selectionArgs);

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

						// Rows with a null path or hash leave the element at its empty reset
						// values.
						if (hash != null && path != null) {
							cle.setAvatarPath(path);
							cle.setAvatarHash(hash);
						}
					}

				} while (cursor.moveToNext());

			}

		} catch (final Exception e) {
			Logger.w("DB access error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DBManager.safeClose(myDB);
		}

	}

	public static int getConferenceAvatarByTransport(final char transport) {
		return ThemeUtils.getConferenceAvatarByTransport(transport);
	}

	public static void clearAvatarCache() {
		mImagesStorage.clearCache();
	}

	/**
	 * Type 1 gives the big default; 0 and any other value give the list default.
	 */
	private static BitmapDrawable getDefaultAvatar(final int type) {
		BitmapDrawable ret;
		switch (type) {
			case 0:
				ret = AVATAR_DEF;
				break;
			case 1:
				ret = AVATAR_DEF_BIG;
				break;
			default:
				ret = AVATAR_DEF;
				break;
		}

		return ret;
	}

	/**
	 * With compact mode on, the list default is returned whatever the descriptor holds.
	 */
	public static BitmapDrawable getAvatarForTransport(final TransportDescriptor tr_desc) {
		return (SettingsManager.isCompactModeDisabled() && tr_desc != null) ? tr_desc.getAvatar() : AVATAR_DEF;
	}

	public static BitmapDrawable getAvatarForContact(final ContactListElement cle) {
		return (SettingsManager.isCompactModeDisabled() && cle != null) ? getAvatarMedium(cle) : AVATAR_DEF;
	}

	public static void displayAvatarForContact(final ContactListElement cle, final ImageView view, final BaseAdapter adapter) {
		displayAvatarForContact(cle, view, null, adapter);
	}

	public static void displayAvatarForContact(final ContactListElement cle, final ImageView view, final DialogContent dialogContent, final BaseAdapter adapter) {
		// The tag is cleared on every call. With compact mode on, the view is only hidden.
		view.setTag(null);
		if (!SettingsManager.isCompactModeDisabled()) {
			view.setVisibility(View.GONE);
		} else {

			// The order matters: a conference icon first, then the defaults for a missing contact
			// or a missing path, then the blocked image, then the cache, then an async load.
			if (dialogContent != null && dialogContent.isConference()) {
				view.setImageResource(getConferenceAvatarByTransport(dialogContent.getTransport()));
				return;
			}
			if (cle == null) {
				view.setImageDrawable(AVATAR_DEF);
				return;
			}
			// 'B' contacts continue without a path because their loader takes the contact element
			// itself.
			if (cle.getTransport() != 'B' && StringUtils.isEmpty(cle.getAvatarPath())) {
				view.setImageDrawable(AVATAR_DEF);
				return;
			}
			if (cle.isBlocked()) {
				view.setImageDrawable(AVATAR_BLOCKED);
				return;
			}
			String hash = cle.getAvatarHash();
			
			if (StringUtils.isNotEmpty(hash)) {
				BitmapDrawable drawable = mImagesStorage.tryGetCachedImage(hash);
				if (drawable != null) {
					view.setImageDrawable(drawable);
					return;
				}
			}
			
			// The default shows until the load finishes. The callback posts notifyDataSetChanged
			// to the main handler, so the row binds again and finds the image in the cache.
			view.setImageDrawable(AVATAR_DEF);
			// Failure callbacks set this flag, which stops a new load on every rebind.
			if (cle.avatarNotNeedReloading() == false) {
				if (cle.getTransport() == 'B') {
					mImagesStorage.loadImageAsynch(hash, cle, mBeepImageLoaderList, new CachedImageStorage.IImageLoaderCallback() {
						
						@Override
						public void Imageloaded(BitmapDrawable image, String hash) {
							// The 'B' loader reports the hash it used; storing it lets the next
							// bind find the cached image.
							cle.setAvatarHash(hash);
							IMplusApp.mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});
						}
						
						@Override
						public void ImageNotLoaded() {
							cle.setAvatarNotNeedReloading(true);
						}
					});
				} else {
					mImagesStorage.loadImageAsynch(hash, cle.getAvatarPath(), mFileImageLoaderMedium, new CachedImageStorage.IImageLoaderCallback() {
						
						@Override
						public void Imageloaded(BitmapDrawable image, String hash) {
							IMplusApp.mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});
						}
						
						@Override
						public void ImageNotLoaded() {
							cle.setAvatarNotNeedReloading(true);
						}
					});
				}
			}
		}
	}

	public static void displayAvatarForAccount(final String lgn, final char tr, final ImageView view, final BaseAdapter adapter) {
		view.setTag(null);
		if (!SettingsManager.isCompactModeDisabled()) {
			view.setVisibility(View.GONE);
		} else {
			// The key is the login with the transport char appended, so "alice" and 'G' give
			// "aliceG"; invalidateAccoutCacheItem and getAvatarForAccount build the same key.
			String hash = lgn + tr;
			BitmapDrawable drawable = mImagesStorage.tryGetCachedImage(hash);
			if (drawable != null) {
				view.setImageDrawable(drawable);
			} else {
				view.setImageDrawable(AVATAR_DEF);
				// A failed load is ignored, so it is tried again on the next bind.
				mImagesStorage.loadImageAsynch(hash, AvatarPathHelper.getAvatarPath(lgn, tr).first, mFileImageLoaderMedium, new CachedImageStorage.IImageLoaderCallback() {
					
					@Override
					public void Imageloaded(BitmapDrawable image, String hash) {
						IMplusApp.mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
					
					@Override
					public void ImageNotLoaded() {
					}
				});
			}
		}
	}

	public static void displayPreviewForUploadedMessage(final Message msg, final ImageView view, final BaseAdapter adapter) {
		// The key joins the message key and message id.
		String hashKey = msg.getKey() + msg.getMsgId();
		BitmapDrawable drawable = mImagesStorage.tryGetCachedImage(hashKey);
		if (drawable != null) {
			view.setImageDrawable(drawable);
			// A cached preview sizes the view to the bitmap; otherwise the loading image keeps the
			// view's current size.
			final Bitmap bitmap = drawable.getBitmap();
			view.getLayoutParams().width = bitmap.getWidth();
			view.getLayoutParams().height = bitmap.getHeight();
		} else {
			view.setImageResource(ThemeUtils.getMediaLoading());
			view.getLayoutParams().width = view.getWidth();
			view.getLayoutParams().height = view.getHeight();
			mImagesStorage.loadImageAsynch(hashKey, msg.getUploadSourcePath(), mUploadPreviewAsyncLoader, new CachedImageStorage.IImageLoaderCallback() {
				
				@Override
				public void Imageloaded(BitmapDrawable image, String hash) {
					IMplusApp.mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}
				
				@Override
				public void ImageNotLoaded() {
				}
			});
		}
	}

	/**
	 * Drops the cached account image so the next display loads it again.
	 */
	public static void invalidateAccoutCacheItem(final String lgn, final char tr) {
		String hash = lgn + tr;
		mImagesStorage.removeItemFromCache(hash);
	}

	public static BitmapDrawable getAvatarForAccount(final String lgn, final char tr) {

		// Loads synchronously through the big loader under the login-plus-transport key, and
		// returns the big default if there is no path or no image.
		final String avatar_path = AvatarPathHelper.modifyFilePath(1, AvatarPathHelper.getAvatarPath(lgn, tr).first);
		if (StringUtils.isNotEmpty(avatar_path)) {
			ImageLoadResult result = mImagesStorage.loadImage(lgn + tr, avatar_path, mFileImageLoaderBig);
			if (result.getImage() != null) {
				return result.getImage();
			}
		}
		return AVATAR_DEF_BIG;
	}

	private static BitmapDrawable getAvatarMedium(final ContactListElement cle) {
		// A blank hash goes straight to the list default. 'B' contacts load with an empty key, and
		// a hash the loader generates is copied onto the contact.
		if (StringUtils.isNotBlank(cle.getAvatarHash())) {
			ImageLoadResult res;
			if (cle.getTransport() == 'B') {
				res = mImagesStorage.loadImage("", cle, mBeepImageLoaderList);
				if (res.hashGenerated()) {
					cle.setAvatarHash(res.getHash());
				}
			} else {
				res = mImagesStorage.loadImage(cle.getAvatarHash(), cle.getAvatarPath(), mFileImageLoaderMedium);
			}
			if (res.getImage() != null) {
				return res.getImage();
			}
		}
		return getDefaultAvatar(0);
	}

	public static BitmapDrawable getAvatarForContactInfo(final ContactListElement cle) {
		// Bypasses the cache. 'B' contacts return whatever the info loader gives. For the rest, a
		// failed big load asks the transport for the avatar, with id and login escaped, and
		// returns the big default meanwhile.
		if (cle.getTransport() == 'B') {
			return mBeepImageLoaderInfo.getBitmap(cle).getImage();
		}
		String path = AvatarPathHelper.modifyFilePath(1, cle.getAvatarPath());
		ImageLoadResult result = mFileImageLoaderBig.getBitmap(path);
		if (result.getImage() == null) {
			IMplusApp.getTransport().requestAvatar(cle.getTransport(), ProtocolCommand.escape(cle.getID()), ProtocolCommand.escape(cle.getLgn()));
			return AVATAR_DEF_BIG;
		} else {
			return result.getImage();
		}
	}
	
	/**
	 * Uncached load; an empty path, a null result or a null image each give the list default.
	 */
	public static BitmapDrawable getAvatarMedium(final String path) {
		if (StringUtils.isEmpty(path)) {
            return AVATAR_DEF;
        }
		
		ImageLoadResult res = mFileImageLoaderMedium.getBitmap(path);
		
		return null != res && null != res.getImage() ? res.getImage() : AVATAR_DEF;
	}
	
	public static String getAvatarConnectPort() {
		return "80";
	}

	/**
	 * Without a photo the path stays null, so createAvatarDescriptor logs and returns. The field
	 * is reset afterwards either way.
	 */
	public void processCropResult(Bitmap photo) {
		// The uploader sends the bitmap itself and writes it to this file, which names the upload.
		if (photo != null) {
			mediaFilePathCrop = new File(IMplusApp.getInstance().getFilesDir(), "ConvertedAvatarFile.jpg").getPath();
		}
		createAvatarDescriptor(mediaFilePathCrop, photo, false);
		mediaFilePathCrop = null;
	}

	/**
	 * Builds a shortcut icon: the contact avatar with rounded corners and the transport icon in
	 * the bottom-right corner. A missing contact or compact mode gives the default avatar.
	 */
	public static Bitmap getAvatarWithTransportIconForShortcut(final DialogContent dialog) {
		final ContactListElement contact = IMplusApp.getContactList().get(dialog.getCleOwnerDialog());
		final Bitmap avatarBitmap = getAvatarForContact(contact).getBitmap();
		final int transportIconId = ResourceManager.getShortcutIconByTransport(dialog.getTransport());
		// Decode the transport icon at a reduced size
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 4 decodes at a quarter of each dimension, so a 96-pixel icon becomes
		// 24.
		options.inSampleSize = 4;
		options.inJustDecodeBounds = false;

		final Bitmap transportIcon = BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), transportIconId, options);

		final int avatarWidth = avatarBitmap.getWidth();
		final int avatarHeight = avatarBitmap.getHeight();

		Bitmap bmOverlay = Bitmap.createBitmap(avatarWidth, avatarHeight, avatarBitmap.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		Paint paint = new Paint();

		Rect rect = new Rect(0, 0, avatarWidth, avatarHeight);
		RectF rectF = new RectF(rect);
		float roundPx = 5;

		paint.setAntiAlias(true);
		// Clears the new bitmap to transparent before drawing.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps the avatar only where the rounded rectangle drew pixels, which cuts off its
		// corners.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(avatarBitmap, rect, rect, paint);
		paint.setColor(0xff000000);

		// A black rounded box 2 pixels larger than the icon, against the bottom-right edges; the
		// icon goes 1 pixel inside it. With a 96-pixel avatar and a 24-pixel icon, the box spans
		// 70 to 96 and the icon spans 71 to 95.
		Rect rectBorder = new Rect(avatarWidth - transportIcon.getWidth() - 2, avatarHeight - transportIcon.getHeight() - 2, avatarWidth, avatarHeight);
		canvas.drawRoundRect(new RectF(rectBorder), roundPx, roundPx, paint);

		canvas.drawBitmap(transportIcon, avatarWidth - transportIcon.getWidth() - 1, avatarHeight - transportIcon.getHeight() - 1, null);

		return bmOverlay;
	}
	
	public static void displayAvatarForRoom(final ImageView view, final XMPPRoom room) {
		// A null room leaves the view unchanged.
		if (room != null) {
			view.setImageResource(getConferenceAvatarByTransport(room.getTransport()));
		}
	}

}
