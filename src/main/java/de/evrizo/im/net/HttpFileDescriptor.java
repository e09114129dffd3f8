/*
 * Mutable description of one upload, shared between the uploader and its listener: where the file
 * is, its size, how to resize it, which dialog it belongs to and how far the upload has got.
 */
package de.evrizo.im.net;

import android.graphics.Bitmap;

/**
 * Data bean to describe all necessary info about the uploading file
 */
public class HttpFileDescriptor {

    // destination uri
    public String targetUri;
    // an absolute path to the uploading file (including name)
    public String filePath;
    // file name
    public String fileName;
    // uploading file size
    public long fileSize;
    // progress of uploading
    public int progress;
    // Key of the dialog
    public String dialogKey;
    // the options of resiving image, where:
    // 0 - don't resize the image
    // 1 - resize the image to 1600x1200
    // 2 - resize the image to 1024x768
    // 3 - resize the image to 800x600
    // 4 - resize the image to 640x480
    public int convertion;
    public Bitmap bitmap;

    public UploadingStates state;

    public enum UploadingStates {
        NOT_STARTED, IN_PROGRESS, FINISHED, FAILED, CANCELLED
    }

    /**
     * Values for convertion. HttpFileUploader.decodeFile maps 1 to 4 to fixed bounding sizes and
     * returns no bitmap for any other code, which run() treats as a failed conversion.
     */
    public static final int LEAVE_AS_IS = 0;
    public static final int CONVERT_TO_1600_1200 = 1;
    public static final int CONVERT_TO_1024_768 = 2;
    public static final int CONVERT_TO_800_600 = 3;
    public static final int CONVERT_TO_640_480 = 4;

    /**
     * Defaults are no progress, not started, no resizing and no bitmap. The target, paths, name,
     * size and dialog key stay null or zero until set.
     */
    public HttpFileDescriptor() {
        progress = 0;
        state = UploadingStates.NOT_STARTED;
        convertion = LEAVE_AS_IS;
        bitmap = null;
    }
}
