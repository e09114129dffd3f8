package de.evrizo.im.net.httpupload;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Utils;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Folder of the images converted for upload ("converted_" + file name).
 */
public class HttpFileUploaderHelper {

    /**
     * Prefers the external "upload" folder and falls back to the app's internal files directory.
     */
    public static File getUploadDir() {
        File dir = Utils.externalStorageAvailable() ? getUploadExternalDir() : null;
        return dir != null ? dir : IMplusApp.getInstance().getFilesDir();
    }

    private static File getUploadExternalDir() {
        final String extDir = Utils.getExternalStorageDir();
        if (StringUtils.isEmpty(extDir)) {
            return null;
        }
        File ret = new File(extDir + "/upload");
        if (!ret.exists()) {
            ret.mkdir();
        }
        return ret;
    }

    /**
     * Removes the converted files from both locations.
     */
    public static long removeFiles() {
        long removed = Utils.removeFilesFromDir(getUploadExternalDir(), "converted_", "");
        removed += Utils.removeFilesFromDir(IMplusApp.getInstance().getFilesDir(), "converted_", "");
        return removed;
    }
}
