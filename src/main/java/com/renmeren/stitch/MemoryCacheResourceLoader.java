/*
 * Caches image features and bitmaps in memory. Features are held strongly and never removed.
 * Bitmaps are held through soft references keyed by image ID and pixel size, and a second map
 * keeps the widest bitmap seen for each ID, so a miss on some size can be served by scaling that
 * bitmap. The garbage collector can clear soft references, and a cleared one is treated as a miss.
 */
package com.renmeren.stitch;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An (in-memory) IResourceLoader that stores ImageFeatures forever, and keeps
 * soft references to resized images and to the largest image per ID. This
 * implementation is thread-safe.
 */
@Keep
public class MemoryCacheResourceLoader implements IResourceLoader
{
    private final ConcurrentHashMap<String, ImageFeatures> _imageFeaturesCache =
            new ConcurrentHashMap<String, ImageFeatures>();

    private final ConcurrentHashMap<CacheKey, SoftReference<Bitmap>> _imageCache =
            new ConcurrentHashMap<CacheKey, SoftReference<Bitmap>>();

    /**
     * Per image ID, a soft reference to the widest bitmap cached so far.
     */
    private final ConcurrentHashMap<String, SoftReference<Bitmap>> _largestImageCache =
            new ConcurrentHashMap<String, SoftReference<Bitmap>>();

    /**
     * Synchronized so that reading, comparing and replacing the largest-image entry is not
     * interleaved between threads.
     */
    @Override
    public synchronized void cacheImage(Bitmap image, String imageId, Quality quality)
    {
        // The key uses the bitmap's own pixel size, so a later hit needs a request for exactly
        // those dimensions.
        final Size targetSize = new Size(image.getWidth(), image.getHeight());
        final CacheKey cacheKey = new CacheKey(imageId, targetSize);
        final SoftReference<Bitmap> imageRef = new SoftReference<Bitmap>(image);

        Log.d("ANDROID_MEMORY_CACHE", "Caching image with size " + targetSize + " for " + StitcherUtil.shortString(imageId));
        _imageCache.put(cacheKey, imageRef);
        SoftReference<Bitmap> largestImageRef = _largestImageCache.get(imageId);
        Bitmap largestImage = largestImageRef != null ? largestImageRef.get() : null;
        // Only a missing or cleared entry, or a strictly wider bitmap, replaces the largest image;
        // at equal width the earlier bitmap stays.
        if(largestImage == null || largestImage.getWidth() < image.getWidth()) {
            Log.d("ANDROID_MEMORY_CACHE", "Caching large image with size " + targetSize + " for " + StitcherUtil.shortString(imageId));
            _largestImageCache.put(imageId, imageRef);
        }
    }

    @Override
    public void cacheImageFeatures(ImageFeatures imageFeatures, String imageId)
    {
        _imageFeaturesCache.put(imageId, imageFeatures);
    }

    @Override
    public Size getOriginalSize(String imageId)
    {
        final ImageFeatures imageFeatures = loadImageFeatures(imageId, false);
        return imageFeatures == null ? null : imageFeatures.getOrigSize();
    }

    /**
     * Quad requests always miss in this loader.
     */
    @Override
    public Bitmap loadImage(String imageId, RotatedRect targetRect, Quality quality)
    { return null; }

    @Override
    public Bitmap loadImage(String imageId, Size targetSize, Quality quality)
    {
        final CacheKey cacheKey = new CacheKey(imageId, targetSize);
        final SoftReference<Bitmap> imageRef = _imageCache.get(cacheKey);
        Bitmap image = imageRef != null ? imageRef.get() : null;
        if(image != null) {
            Log.d("ANDROID_MEMORY_CACHE", "Found exact size in the cache for " + StitcherUtil.shortString(imageId));
            return image;
        }
        else if(quality.equals(Quality.High)) // Try to honor the caller's request.
            return null;
        else {
            // Find the largest image, and resize that.
            SoftReference<Bitmap> largestImageRef = _largestImageCache.get(imageId);
            Bitmap largestImage = largestImageRef != null ? largestImageRef.get() : null;
            if(largestImage == null)
                return null;
            else {
                Log.d("ANDROID_MEMORY_CACHE", "Returning image by resizing the largest image in cache for " + StitcherUtil.shortString(imageId));
                // If the widest cached bitmap is 2000x1500 and 500x375 is requested, it is scaled
                // to 500x375 and cached under that size, so the next identical request is an exact
                // hit. A smaller largest image is scaled up the same way.
                image = Bitmap.createScaledBitmap(largestImage, targetSize.getWidth(), targetSize.getHeight(), true);
                cacheImage(image, imageId, quality);
                return image;
            }
        }
    }

    @Override
    public ImageFeatures loadImageFeatures(String imageId, boolean calculateIfNotFound)
    {
        // calculateIfNotFound is ignored; only stored features are returned.
        return _imageFeaturesCache.get(imageId);
    }

    static class CacheKey
    {
        CacheKey(String imageId, Size size)
        {
            this.imageId = imageId;
            this.size = size;
        }

        String imageId;
        Size size;

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (!(o instanceof CacheKey)) return false;

            CacheKey cacheKey = (CacheKey) o;

            if (!imageId.equals(cacheKey.imageId)) return false;
            if (!size.equals(cacheKey.size)) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            // Hashes the same two fields that equals compares, so equal keys get equal hashes.
            return imageId.hashCode() * 7723 + size.hashCode();
        }
    }
}
