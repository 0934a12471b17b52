/*
 * Decodes images from their URIs on every call and computes features on demand, with no cache.
 * Sizes and sampled decodes come from StitcherUtil. Each loadImage then brings the decoded bitmap
 * to the exact target, either by scaling it or by mapping its corners onto a quad.
 */
package com.renmeren.stitch;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.annotation.Keep;

/**
 * An IResourceLoader that will directly load images from disk every time, and
 * will never cache anything.
 */
@Keep
public class FileResourceLoader implements IResourceLoader
{
    @Override
    public void cacheImage(Bitmap bitmap, String imageId, Quality quality) {}

    @Override
    public void cacheImageFeatures(ImageFeatures imageFeatures, String imageId) {}

    @Override
    public Size getOriginalSize(String imageId)
    {
        return StitcherUtil.getBitmapSizeFromUri(imageId, true);
    }

    @Override
    public Bitmap loadImage(String imageId, RotatedRect targetRect, Quality quality)
    {
        // Width and height are the lengths of the top and left edges, so a skewed quad still gives
        // a positive size.
        Size size = targetRect.getSize();
        Bitmap bitmap = StitcherUtil.decodeSampledBitmapFromUri(imageId, size, StitcherUtil.SamplingMethod.Conservative, true);
        // Only an exact-size, axis-aligned result skips the transform.
        if(bitmap.getWidth() == size.getWidth() && bitmap.getHeight() == size.getHeight() && targetRect.isRegularRectangle())
            return bitmap;

        // Map the bitmap corners onto the target quad.
        Matrix matrix = new Matrix();
        float[] src = { 0.0f, 0.0f, bitmap.getWidth(), 0.0f, bitmap.getWidth(), bitmap.getHeight(), 0.0f, bitmap.getHeight() };
        float[] dst = {   targetRect.upperLeft.x,  targetRect.upperLeft.y,
                          targetRect.upperRight.x, targetRect.upperRight.y,
                          targetRect.lowerRight.x, targetRect.lowerRight.y,
                          targetRect.lowerLeft.x,  targetRect.lowerLeft.y };

        // src.length >> 1 is 4, so all four corner pairs define a full perspective mapping.
        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    @Override
    public Bitmap loadImage(String imageId, Size targetSize, Quality quality)
    {
        Bitmap bitmap = StitcherUtil.decodeSampledBitmapFromUri(imageId, targetSize, StitcherUtil.SamplingMethod.Conservative, true);
        if(bitmap.getWidth() == targetSize.getWidth() && bitmap.getHeight() == targetSize.getHeight())
            return bitmap;
        else {
            Bitmap out = Bitmap.createScaledBitmap(bitmap, targetSize.getWidth(), targetSize.getHeight(), true);
            // The intermediate decode is recycled once the scaled copy exists, because only out is
            // returned.
            bitmap.recycle();
            return out;
        }
    }

    @Override
    public ImageFeatures loadImageFeatures(String imageId, boolean calculateIfNotFound)
    {
        // Without permission to calculate, this loader has nothing stored and reports a miss.
        if(!calculateIfNotFound)
            return null;
        Size origSize = getOriginalSize(imageId);
        int maxLen = Math.max(origSize.getWidth(), origSize.getHeight());
        Size samplingSize = origSize;
        // The longer side is capped at 1200 and the aspect ratio is kept: 4000x3000 gives a scale
        // of 0.3 and is sampled at 1200x900, while the features still receive the 4000x3000
        // origSize.
        if(maxLen > 1200) {
            float scale = 1200.0f / maxLen;
            samplingSize = new Size((int) (origSize.getWidth() * scale), (int) (origSize.getHeight() * scale));
        }

        Bitmap bitmap = StitcherUtil.decodeSampledBitmapFromUri(imageId, samplingSize, StitcherUtil.SamplingMethod.Round, true);
        return ImageFeatures.fromBitmap(bitmap, origSize);
    }
}
