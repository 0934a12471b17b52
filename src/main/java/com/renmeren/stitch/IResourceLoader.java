package com.renmeren.stitch;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

/**
 * A class for caching images and their features and for later loading them.
 */
@Keep
public interface IResourceLoader
{
    /**
     * Caches a bitmap with the given ID and options.
     */
    public void cacheImage(Bitmap bitmap, String imageId, Quality quality);

    /**
     * Caches the given visual features with corresponding image ID.
     */
    public void cacheImageFeatures(ImageFeatures imageFeatures, String imageId);

    /**
     * Returns the original size of the image with the given ID.
     */
    public Size getOriginalSize(String imageId);

    /**
     * Loads a bitmap with the given ID and target area. Target rect can be
     * anything ranging from a regular rectangle up to a rhombus that specifies
     * the tile quad in destination, or alternatively, the transformation matrix.
     */
    public Bitmap loadImage(String imageId, RotatedRect targetRect, Quality quality);

    /** Loads a bitmap with the given ID and target size. */
    public Bitmap loadImage(String imageId, Size targetSize, Quality quality);

    /** Loads the visual features for the given image ID. */
    public ImageFeatures loadImageFeatures(String imageId, boolean calculateIfNotFound);
}
