/*
 * Decides where media preview files live: a "media" folder on external storage when it is
 * available, otherwise the app's internal files directory. composeMediaPath builds file names
 * inside that location, and removeFiles deletes such files from both places.
 */
package de.evrizo.im.media;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Utils;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class MediaPathHelper {

    public static String composeMediaPath(final String hash) {
        // For the hash "ab12" with only internal storage this gives "<files dir>/media_ab12.png".
        final String mediaPath = getMediaDir() + "/media_" + hash + ".png";
        return mediaPath;
    }

    public static File getMediaDir() {
        File mediaPath = null;
        boolean placeToSave = false;
        if (Utils.externalStorageAvailable()) {
            mediaPath = getMediaExternalDir();
            if (mediaPath != null) {
                placeToSave = true;
            }
        }

        if (!placeToSave) {
            mediaPath = IMplusApp.getInstance().getFilesDir();
        }

        return mediaPath;
    }

    private static File getMediaExternalDir() {
        final String extDir = Utils.getExternalStorageDir();
        final File ret;
        if (StringUtils.isEmpty(extDir)) {
            ret = null;
        } else {
            ret = new File(extDir+"/media");
            // The result of mkdir is ignored, so the returned path may point to a folder that does
            // not exist.
            if(!ret.exists())ret.mkdir();
        }
        return ret;
    }

    public static int removeFiles() {
        // remove files in the external storage
        int removedCount = Utils.removeFilesFromDir(getMediaExternalDir(), "media", ".png");
        // remove files in the internal storage
        removedCount += Utils.removeFilesFromDir(IMplusApp.getInstance().getFilesDir(), "media", ".png");
        return removedCount;
    }
}
