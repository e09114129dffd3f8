package de.evrizo.im.util.avatars;

import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import org.apache.commons.lang.StringUtils;

/**
 * A memory cache of images by hash, holding the given number of the most recently used. Images a
 * loader gives a hash of its own are cached under that hash, others under the caller's.
 */
public class CachedImageStorage {

    public interface IImageLoaderCallback {
        void Imageloaded(BitmapDrawable image, String hash);

        void ImageNotLoaded();
    }

    private final LruCache<String, BitmapDrawable> cache;

    public CachedImageStorage(int maxImages) {
        cache = new LruCache<String, BitmapDrawable>(maxImages);
    }

    public void clearCache() {
        cache.evictAll();
    }

    public BitmapDrawable tryGetCachedImage(String hash) {
        return StringUtils.isEmpty(hash) ? null : cache.get(hash);
    }

    public void removeItemFromCache(String hash) {
        if (StringUtils.isNotEmpty(hash)) {
            cache.remove(hash);
        }
    }

    /**
     * Loads on the loader's thread; the callback gets the hash the image is cached under.
     */
    public <T> void loadImageAsynch(final String hash, T param, AsyncImageLoader<T> loader, final IImageLoaderCallback callback) {
        loader.loadImage(param, new IImageLoaderCallback() {
            @Override
            public void Imageloaded(BitmapDrawable image, String loadedHash) {
                callback.Imageloaded(image, put(hash, new ImageLoadResult(image, loadedHash)));
            }

            @Override
            public void ImageNotLoaded() {
                callback.ImageNotLoaded();
            }
        });
    }

    /**
     * Loads on the calling thread unless the image is cached (a cached result has no generated hash).
     */
    public <T> ImageLoadResult loadImage(String hash, T param, AsyncImageLoader<T> loader) {
        BitmapDrawable cached = tryGetCachedImage(hash);
        if (cached != null) {
            return new ImageLoadResult(cached, null);
        }
        ImageLoadResult result = loader.getBitmap(param);
        if (result.getImage() != null) {
            put(hash, result);
        }
        return result;
    }

    private String put(String hash, ImageLoadResult result) {
        String key = result.hashGenerated() ? result.getHash() : hash;
        if (StringUtils.isNotEmpty(key)) {
            cache.put(key, result.getImage());
        }
        return key;
    }
}
