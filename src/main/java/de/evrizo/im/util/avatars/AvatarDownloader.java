/*
 * Downloads avatars over HTTP on a small shared thread pool, saves each one to a file and a
 * database row, and notifies listeners. loadAvatar sends the get_avatar request, reads the
 * multipart response one part at a time and hands the bytes of each non-empty part to storeAvatar.
 * storeAvatar writes the full-size _big file, records the path and hash in the avatars table, then
 * calls scaleAvatar. scaleAvatar shrinks the big file into the normal path, sized by
 * calculateDimensions. A part whose login equals its user id is handled as the account's own
 * transport avatar rather than a contact's.
 */
package de.evrizo.im.util.avatars;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SimpleMimeReader;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AvatarDownloader {
	
	/** Max number of simultaneous avatar download threads */
	private static final int AVATAR_LOADING_POOL_SIZE = 2;
	
	/** Avatar loading thread pool */
	private static ExecutorService avatarLoadPool;
	
	/** Time of previous gc call */
	private static long lastGCcall = 0;
	
	public static void loadAvatar(final String host, final String sessionId, final ProtocolCommand parsedCmd, final Vector<NetListener> listeners) {		
		// The pool is created on the first call; two downloads run at once and further requests
		// wait in the pool's queue.
		if (avatarLoadPool == null) {
			avatarLoadPool = Executors.newFixedThreadPool(AVATAR_LOADING_POOL_SIZE);
		}
		avatarLoadPool.execute(new Runnable() {
			@Override
			public void run() {
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, 15000);

				String port = "80";
				if(URLProvider.isCustomGateEnabled()) {
					// With a custom gate the port comes from the customavatarport setting, which
					// also defaults to 80.
					port = SettingsManager.getStringProperty("customavatarport","80");
				}
				
				String avaturl = "http://"+host+":"+port+"/gate/get_avatar";
				HttpClient httpClient = new DefaultHttpClient(params);
				StringBuilder postUrl = new StringBuilder();
				// Each value is URL-encoded with the one-argument URLEncoder.encode, which uses
				// the platform default charset.
				postUrl.append("sid=").append(URLEncoder.encode(sessionId));
				postUrl.append("&tr1=").append(URLEncoder.encode(String.valueOf(parsedCmd.getTr())));
				postUrl.append("&lgn1=").append(URLEncoder.encode(parsedCmd.getLgn()));
				postUrl.append("&id1=").append(URLEncoder.encode(parsedCmd.getId()));
				// query without the session id, for logging
				String paramsForLog = postUrl.substring(postUrl.indexOf("&") + 1);
				Logger.d("downloading avatar: " + avaturl + "?" + paramsForLog);
				HttpGet method = new HttpGet(avaturl + "?" + postUrl);
				
				try {
					HttpResponse response = httpClient.execute(method);
					BasicManagedEntity entity = (BasicManagedEntity)response.getEntity();
					ContactListElement cle;
					// A 401 skips the body, but the connection is still released below.
					if (response.getStatusLine().getStatusCode() == 401) {
						Logger.e("load Avatar, Unathorized 401 response!!");
					} else{
						// The element is looked up once for the whole response, so every contact
						// part in it updates this one element.
						String cleKey =  ContactListElement.getCLEKey(parsedCmd.getTr(), parsedCmd.getId(), parsedCmd.getLgn());
						cle = IMplusApp.getContactList().getElement(cleKey);

						SimpleMimeReader smr = new SimpleMimeReader(entity.getContent());
						while(smr.nextPart()) {
							String headers = smr.getPartHeader();

							String avatarHash = SimpleMimeReader.getHeaderValue(headers, "IMPlus-Hash");
							String transport = SimpleMimeReader.getHeaderValue(headers, "IMPlus-Tr");
							String userId = SimpleMimeReader.getHeaderValue(headers, "IMPlus-UserID");
							String login = SimpleMimeReader.getHeaderValue(headers, "IMPlus-Lgn");
							// Case is ignored in this comparison, and two missing headers (both
							// null) also count as equal, marking the part as a transport avatar.
							boolean transportAvatar = StringUtils.equalsIgnoreCase(login, userId);

							int contlen = 0;
							try {
								// A missing or non-numeric Content-Length throws here and leaves
								// contlen at 0, so the part is skipped.
								contlen = Integer.valueOf(SimpleMimeReader.getHeaderValue(headers, "Content-Length"));
							} catch (Exception e) {
								Logger.e("AvatarManager, error while parsing header: ", headers);
							}
							
							if (contlen > 0) {
								//append avatar data
								byte[] avatarBytes = smr.getPartDataAsBytes();   
								// The first character of the transport header is the transport
								// code used in the file path and the database key; a missing
								// header throws here and stops processing of the remaining parts.
								storeAvatar(userId, transport.charAt(0), avatarHash, avatarBytes);
								
								if(!transportAvatar && cle!=null) {
									String avtPath = AvatarPathHelper.composeAvatarPath(transport.charAt(0), userId);
									cle.setAvatarPath(avtPath);		
									cle.setAvatarNotNeedReloading(false);
									Logger.d("AvatarManager, loaded Avatar for "+ cle.getID());
									// Whichever branch runs, the element ends up holding
									// avatarHash; the setter is only skipped when the value would
									// not change.
									if(cle.getAvatarHash()!=null) {
										if(!StringUtils.equals(cle.getAvatarHash(),avatarHash)) {
											cle.setAvatarHash(avatarHash);
										}
									} else {
										if(avatarHash!=null) {
											cle.setAvatarHash(avatarHash);
										} 
									}
									for(int i=0;i<listeners.size();i++){
										((NetListener)listeners.elementAt(i)).avatarUpdated(cle, avtPath);
									}
								}else if(transportAvatar) {
									char tr = transport.charAt(0);
									AvatarManager.invalidateAccoutCacheItem(userId, tr);
									TransportDescriptor tr_descr = IMplusApp.getTransport().getDescriptor(tr, userId);
									if (tr_descr!=null) {
										tr_descr.setAvatarPathAndCacheAvatar(AvatarPathHelper.composeAvatarPath(tr, userId));
										
										for (NetListener nl : listeners) {
											nl.transportAvatarUpdated(transport.charAt(0), login);
										}
									}
								}
							}

							// Yields between parts so other threads get CPU time while a long
							// response is read.
							Thread.yield();
						}
					}

					entity.releaseConnection();				

				} catch(IOException e) {
					Logger.e("IO error during loading avatar: " + paramsForLog);
				} catch (Exception e) {
					Logger.e("Load Avatar error ", e);
				}
			}
		});
	}

	/**
	 * Writes the raw bytes to the _big variant of the composed path, then updates or inserts the
	 * avatars row for id and tr, storing the normal path rather than the _big one. Returns true
	 * only if both the file write and the database step succeed. A null id or the transport '?'
	 * skips all work and returns false.
	 */
	private static boolean storeAvatar(String id, char tr, String avatarHash, byte[] avatarBytes) {
		// save in the database
		SQLiteDatabase database = null;
		Cursor cursor = null;
		boolean returnValue = false;
		if(id!=null && tr!='?') {
			String path = AvatarPathHelper.composeAvatarPath(tr, id);
			FileOutputStream fos = null;
			try {
				fos = getAvatarOutputStream(AvatarPathHelper.modifyFilePath(1, path));
				fos.write(avatarBytes);

				returnValue = true;

				try {
					database = DBManager.openWritableDB();
					String whereClause = "id=? AND tr=?";
					String[] whereArgs = new String[] {id, String.valueOf(tr)};
					String sql = "SELECT * FROM avatars where " + whereClause;
					
					cursor = DBManager.rawQuery(database, sql, whereArgs);
					
					// An existing row is updated in place, so each id and transport pair keeps a
					// single row.
					if (cursor != null && cursor.getCount() > 0) {
						ContentValues values = new ContentValues();
						values.put("path", path);
						values.put("hash", avatarHash);

						DBManager.update(database, "avatars", values, whereClause, whereArgs);
					} else {
						StringBuilder sql1 = new StringBuilder();
						sql1.append("INSERT INTO avatars (id, tr, path, hash, storage) VALUES (");
						// appendValueToSql escapes and quotes each value; the last column records
						// whether external storage was available when the row was written.
						DatabaseUtils.appendValueToSql(sql1, id);
						sql1.append(", ");
						DatabaseUtils.appendValueToSql(sql1, tr);
						sql1.append(", ");
						DatabaseUtils.appendValueToSql(sql1, path);
						sql1.append(", ");
						DatabaseUtils.appendValueToSql(sql1, avatarHash);
						sql1.append(", ");
						DatabaseUtils.appendValueToSql(sql1, Utils.externalStorageAvailable());
						sql1.append(")");
	
						DBManager.execSQL(database, sql1.toString());
					}
				} catch (SQLException e) {
					Logger.w("Store Avatar Err-36.", e);
					returnValue = false;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					DBManager.safeClose(database);
				}
			} catch (Exception e) {
				returnValue = false;
			} finally {
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
						// Scaling runs only after the big file is flushed and closed, so the
						// decoder reads the complete image. It runs whenever the file was opened,
						// even if the database step failed.
						scaleAvatar(path);
					} catch (Exception e) {
						Logger.e("AvatarManager, close stream error", e);
					}
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * Resize avatar to normal scale size  
	 */
	private static void scaleAvatar(String filePath){
		// Reads the _big file that storeAvatar wrote; for example, ava_a_42.png is read from
		// ava_a_42_big.png, and the scaled PNG is written back to the plain path.
		String filePath_big=AvatarPathHelper.modifyFilePath(1, filePath);
		String absoluteFilePath_big = new File(filePath_big).getAbsolutePath();	
		
		Bitmap original = null;
		Bitmap scaledBitmap = null;
		
		try {
			original = BitmapFactory.decodeFile(absoluteFilePath_big);
			
			if(original==null){
				Logger.i("ScaleAvatar, orig Bitmap is NULL"+", big file path: "+absoluteFilePath_big);
				return;
			}
			
			// Fits the image into an AVATAR_W_H square while keeping its aspect ratio; the float
			// sizes are truncated to int below.
			float[] min_sides=calculateDimensions(original.getWidth(),original.getHeight(),AvatarManager.AVATAR_W_H);
			float scaleWidth = min_sides[0];
			float scaleHeight = min_sides[1];

			scaledBitmap = Bitmap.createScaledBitmap(original, (int)scaleWidth, (int)scaleHeight, true);
			ByteArrayOutputStream stream =new ByteArrayOutputStream();
			scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte [] byteArray = stream.toByteArray();
			FileOutputStream fos = null;
			try {
				fos = getAvatarOutputStream(filePath);
				fos.write(byteArray);
			} catch (Exception e) {
				Logger.e("Scale avatar, write error", e);
			} finally {
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (Exception e) {
						Logger.e("Scale avatar, close stream error", e);
					}
				}
			}
		} catch (OutOfMemoryError e) {
			Logger.w("OutOfMemory while scaling avatar: path=" + filePath);
			Logger.logMemoryState(IMplusApp.getUpTimeStr(), !SettingsManager.isCompactModeDisabled(), 
					SettingsManager.needShowSmiles(), 
					IMplusApp.getContactList() != null ? IMplusApp.getContactList().size() : null);
			if (SettingsManager.isCompactModeDisabled()) {
				UIUtils.showOutOfMemoryAdviceIfNeeded(IMplusApp.getInstance().getResources().getString(R.string.out_of_memory_advice_enable_compact_mode));
			}
			// lastGCcall is static, so an explicit GC is requested at most once every 10 seconds
			// across all avatar tasks.
			if ((System.currentTimeMillis() - lastGCcall) > 10000) {
				System.gc();
				lastGCcall = System.currentTimeMillis();
			}
		} catch (Exception e) {
			Logger.w("Error while resizing image with path: " + filePath_big, e);
		} finally {
			// Both bitmaps are recycled on every exit path, including the early return and the
			// out-of-memory case, so their pixel memory is freed right away.
			if (original != null && !original.isRecycled()) {
				original.recycle();
			}
			if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
				scaledBitmap.recycle();
			}
		}
	}
	
	/**
	 * @return float[] {width, heigth}, scaled so that neither exceeds sizeSquare 
	 */
	public static float[] calculateDimensions(int fileWidth, int fileHeight, int sizeSquare) {
		// Any zero input gives {0, 0} instead of dividing by zero.
		if (fileWidth == 0 || fileHeight == 0 || sizeSquare== 0) 
			return new float[] {0f, 0f};
		
		float width, heigth;
		
		// The longer side gets sizeSquare. For example, 200x100 into 64 gives width 64 and height
		// 64 / 2.0 = 32, and 100x200 gives {32, 64}.
		if (fileWidth >= fileHeight) {
			width = sizeSquare;
			heigth = width / ((float)fileWidth / fileHeight);
		} else {
			heigth = sizeSquare;
			width = heigth / ((float)fileHeight / fileWidth);
		}
		return new float[] {width, heigth};
	}

	private static FileOutputStream getAvatarOutputStream(String fileName) throws FileNotFoundException {
		// FileOutputStream creates or truncates the file, and throws FileNotFoundException if the
		// directory is missing.
		return new FileOutputStream(fileName);
	}
}
