/*
 * Works out where avatar files live and looks up stored avatar records. A file name is built from
 * a transport code and the hash code of the user id, inside a directory that prefers external
 * storage and falls back to app-private files. The lookup reads the avatars table that
 * AvatarDownloader fills, and modifyFilePath gives the full-size variant of a path.
 */
package de.evrizo.im.util.avatars;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.util.Pair;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DBManager;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class AvatarPathHelper {

	/** Returns the stored avatar path and hash for given user id and transport, or a pair of empty strings if none found or the hash differs */
	public static Pair<String, String> getAvatarPath(String id, char tr, String hash)
	{
		SQLiteDatabase myDB = null;
		Cursor c = null;
		try
		{
			myDB = DBManager.openReadableDB();
			String sql = "SELECT * FROM avatars where id=? AND tr=?";
			c = DBManager.rawQuery(myDB, sql, new String[] {id, String.valueOf(tr)});
			// Only the first matching row is used.
			if (c != null && c.moveToNext())
			{
				int pathIdx = c.getColumnIndex("path");
				int hashIdx = c.getColumnIndex("hash");
				String path = c.getString(pathIdx);
				String hashdb = c.getString(hashIdx);
				// A null hash skips the comparison and accepts any stored row, which is how the
				// two-argument overload works.
				if (hash != null && !hash.equals(hashdb)) {
					return new Pair<String, String>("","");
				}else {
					return new Pair<String, String>(path,hashdb);
				}
				
			}
		}
		catch(Exception e)
		{
			Logger.w("Get Avatar Err-33. ", e);
		}
		finally
		{
			if (c != null)
				c.close();
			DBManager.safeClose(myDB);
		}
		return new Pair<String, String>("","");
	}
	
	public static Pair<String, String> getAvatarPath(String id, char tr) {
		return getAvatarPath(id, tr, null);
	}
	
	public static String getMediaPath(Uri uri) {
		String returnValue = null;
		if (uri != null) {
        	String[] projection = { Images.Media.DATA };  
	    	Cursor cursor = null;
	    	try {
		    	if(IMplusApp.getActiveActivity()!=null) {
		    		// Relies on the foreground activity's managed query, so when no activity is
		    		// active nothing is resolved and null is returned.
		    		cursor = IMplusApp.getActiveActivity().managedQuery(uri, projection, null, null, null);
		    	}
		    	if (cursor != null) {
		    		int column_index = cursor.getColumnIndexOrThrow(Images.Media.DATA);
		    		if (cursor.moveToFirst()) {
		    			returnValue = cursor.getString(column_index); 
		    		}
		    	}
			} catch (Exception e) {
				Logger.w("can't get path for URI: "+ uri);
			}
        }
		return returnValue;
	}
	
	public static String composeAvatarPath(char tr, String id) {
		// String.hashCode can be negative; transport 'a' with an id hashing to -7 gives
		// <dir>/ava_a_-7.png.
		return getAvatarsDir()+"/ava_"+tr+"_"+id.hashCode()+".png";
	}

	/** Modifies file path based on the suffix value; 1 gives the big avatar path */
	public static String modifyFilePath(int suffix,String filePath) {
		String filePathNew="";
		if(StringUtils.isEmpty(filePath)) {
			return filePathNew;
		}
		switch (suffix) {
		case 1:
			// Drops the last four characters, a .png extension, and appends _big.png:
			// /x/ava_a_42.png becomes /x/ava_a_42_big.png. Any suffix other than 1 returns an
			// empty string.
			String startString = filePath.substring(0, filePath.length() - 4);
			filePathNew = startString + "_big" + ".png";
			break;
		default:
			;
		}
		return filePathNew;
	}
	
    public static File getAvatarsDir() {
	    File result;
	    if (Utils.externalStorageAvailable()) {
	    	result = AvatarPathHelper.getAvatarsExternalDir();
			if (result != null) {
				return result;
			}
		}
	    //fallback if ext storage not available or writable
		result = IMplusApp.getInstance().getFilesDir();
		return result;
	}

	public static File getAvatarsExternalDir() {
		String path = Utils.getExternalStorageDir();
		File result;

		if (StringUtils.isEmpty(path)) {
			result = null;
		} else {
			result = new File(path + "/avatars");
			if (!result.exists()) {
				result.mkdir();
			}
		}
		return result;
	}
}
