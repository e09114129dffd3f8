package de.evrizo.im.util.avatars;

import android.graphics.drawable.BitmapDrawable;

/**
 * A loaded image and, when the loader made one, the hash it is cached under.
 */
public class ImageLoadResult {
    private final BitmapDrawable image;
    private final String hash;

    public ImageLoadResult(BitmapDrawable image, String hash) {
        this.image = image;
        this.hash = hash;
    }

    public BitmapDrawable getImage() {
        return image;
    }

    public String getHash() {
        return hash;
    }

    public boolean hashGenerated() {
        return hash != null;
    }
}
