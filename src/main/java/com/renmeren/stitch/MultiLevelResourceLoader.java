/*
 * Chains several loaders into one, asking each in list order and returning the first non-null
 * answer. When a later loader answers a sized image request or a features request, the result is
 * copied into every loader before it, so later requests stop at an earlier level. Cache calls made
 * directly on this loader reach every level.
 */
package com.renmeren.stitch;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

import java.util.List;

/**
 * An IResourceLoader implementation that can delegate resource loading to a
 * collection of loaders. Loaders will be consulted in the order they are passed
 * to the constructor.
 */
@Keep
public class MultiLevelResourceLoader implements IResourceLoader
{
    private final List<IResourceLoader> _loaders;

    public MultiLevelResourceLoader(List<IResourceLoader> loaders)
    {
        this._loaders = loaders;
    }

    /**
     * Writes only to levels 0 through upToLevel-1, the loaders that missed before the answering
     * one.
     */
    private void cacheImageFeatures(ImageFeatures imageFeatures, String imageId, int upToLevel)
    {
        for(int i=0; i<upToLevel; i++)
            _loaders.get(i).cacheImageFeatures(imageFeatures, imageId);
    }

    @Override
    public void cacheImage(Bitmap bitmap, String imageId, Quality quality)
    {
        cacheImage(bitmap, imageId, quality, _loaders.size());
    }

    /**
     * Fills only the first upToLevel loaders; passing the list size reaches all of them.
     */
    public void cacheImage(Bitmap bitmap, String imageId, Quality quality, int upToLevel)
    {
        for(int i=0; i<upToLevel; i++)
            _loaders.get(i).cacheImage(bitmap, imageId, quality);
    }

    @Override
    public void cacheImageFeatures(ImageFeatures imageFeatures, String imageId)
    {
        cacheImageFeatures(imageFeatures, imageId, _loaders.size());
    }

    @Override
    public Size getOriginalSize(String imageId)
    {
        // Returns the first non-null size, or null if every loader misses or the list is empty.
        for(IResourceLoader loader : _loaders) {
            final Size size = loader.getOriginalSize(imageId);
            if(size != null)
                return size;
        }
        return null;
    }

    @Override
    public Bitmap loadImage(String imageId, RotatedRect targetRect, Quality quality)
    {
        // Nothing is copied back here: a quad image found at a later level is not cached in
        // earlier ones.
        Bitmap image = null;
        for(int i=0; i<_loaders.size(); i++) {
            image = _loaders.get(i).loadImage(imageId, targetRect, quality);
            if(image != null)
                break;
        }
        if(image == null)
            Log.d("ANDROID_LOADER", "MultiLevelResourceLoader failed to load " + StitcherUtil.shortString(imageId));
        return image;
    }

    @Override
    public Bitmap loadImage(String imageId, Size targetSize, Quality quality)
    {
        Bitmap image = null;
        // i is declared outside the loop so that after the break it still names the level that
        // answered.
        int i;
        for(i=0; i<_loaders.size(); i++) {
            image = _loaders.get(i).loadImage(imageId, targetSize, quality);
            if(image != null)
                break;
        }
        if(image == null)
            Log.d("ANDROID_LOADER", "MultiLevelResourceLoader failed to load " + StitcherUtil.shortString(imageId));
        if(image == null)
            return null;
        else {
            // With three loaders where index 2 answers, i is 2 and the bitmap is cached into
            // loaders 0 and 1; a hit at index 0 caches nothing.
            cacheImage(image, imageId, quality, i);
            return image;
        }
    }

    @Override
    public ImageFeatures loadImageFeatures(String imageId, boolean calculateIfNotFound)
    {
        ImageFeatures imageFeatures = null;
        int i;
        for(i=0; i<_loaders.size(); i++) {
            imageFeatures = _loaders.get(i).loadImageFeatures(imageId, calculateIfNotFound);
            if(imageFeatures != null)
                break;
        }
        if(imageFeatures == null)
            return null;
        else {
            // Features computed by a later loader because calculateIfNotFound was true are stored
            // in the earlier levels the same way.
            cacheImageFeatures(imageFeatures, imageId, i);
            return imageFeatures;
        }
    }

    /**
     * Matches the exact runtime class, so a subclass instance does not match; returns null when no
     * loader matches.
     */
    IResourceLoader getLoaderWithType(Class c)
    {
        for(IResourceLoader l : _loaders)
            if(l.getClass().equals(c))
                return l;

        return null;
    }
}
