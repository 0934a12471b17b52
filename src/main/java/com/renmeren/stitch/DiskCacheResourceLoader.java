/*
 * Stores image features as one JSON document per image inside a cache directory, using Gson to
 * write and read them. Image IDs become file names, cacheImageFeatures writes a file,
 * loadImageFeatures reads it back, and getOriginalSize is answered from the stored features.
 * cacheImage does nothing and both loadImage methods return null, so bitmaps always miss here.
 */
package com.renmeren.stitch;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * An IResourceLoader that stores ImageFeatures in the given cacheDir.
 */
@Keep
public class DiskCacheResourceLoader implements IResourceLoader
{
    private final File cacheDir;

    public DiskCacheResourceLoader(File cacheDir)
    {
        super();
        this.cacheDir = cacheDir;
    }

    /**
     * Turns slashes and dots into underscores and lowercases the result, so "dir/Photo.JPG"
     * becomes "dir_photo_jpg", a flat file name inside cacheDir.
     */
    private String normalizeImageId(String imageId)
    {
        return imageId.replace('/', '_').replace('.', '_').toLowerCase();
    }

    @Override
    public void cacheImage(Bitmap bitmap, String imageId, Quality quality) {	}

    @Override
    public void cacheImageFeatures(ImageFeatures imageFeatures, String imageId)
    {
        final File file = new File(cacheDir, normalizeImageId(imageId));
        try(BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
            out.append(new Gson().toJson(imageFeatures));
        }
        catch(IOException ex) {
            // A write failure goes to the local Log class and is not rethrown, so the caller sees
            // no error.
            Log.e("WRITE_ERROR", ex.toString());
        }
    }

    @Override
    public Size getOriginalSize(String imageId)
    {
        final ImageFeatures imageFeatures = loadImageFeatures(imageId, false);
        return imageFeatures == null ? null : imageFeatures.getOrigSize();
    }

    @Override
    public Bitmap loadImage(String imageId, RotatedRect targetRect, Quality quality)
    { return null; }

    @Override
    public Bitmap loadImage(String imageId, Size targetSize, Quality quality)
    { return null; }

    @Override
    public ImageFeatures loadImageFeatures(String imageId, boolean calculateIfNotFound)
    {
        final File file = new File(cacheDir, normalizeImageId(imageId));
        if(!file.exists())
            return null;
        try(BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // Gson's default output has no line breaks, so the whole object sits on the first
            // line.
            final String line = reader.readLine();
            return new Gson().fromJson(line, ImageFeatures.class);
        }
        catch(IOException ignored) {
            // A read failure is reported the same way as a missing file: null.
            return null;
        }
    }
}
