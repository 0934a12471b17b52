/*
 * Stores image features as Gson JSON in a local Couchbase Lite database, one document per image
 * reference, and reads them back for feature and original-size lookups. cacheImageFeatures writes
 * the record that loadImageFeatures and getOriginalSize later read by the same id.
 */
package com.renmeren.crossfade;

import android.content.Context;
import android.graphics.Bitmap;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.Document;
import com.couchbase.lite.MutableDocument;
import com.google.gson.Gson;
import com.renmeren.stitch.IResourceLoader;
import com.renmeren.stitch.ImageFeatures;
import com.renmeren.stitch.Log;
import com.renmeren.stitch.Quality;
import com.renmeren.stitch.RotatedRect;
import com.renmeren.stitch.Size;

public class CouchbaseResourceLoader implements IResourceLoader {
    /**
     * Opened once in the constructor and shared by the save and lookup methods.
     */
    Database database;

    public CouchbaseResourceLoader(Context context) {
        DatabaseConfiguration config = new DatabaseConfiguration(context);
        try {
            // Opens the database with this name, creating it on first use.
            database = new Database("couchImgFeatures", config);
        } catch (CouchbaseLiteException e) {
            Log.e("TAG", "Cannot create database", e);
        }
    }

    @Override
    public void cacheImage(Bitmap bitmap, String imageId, Quality quality) {

    }

    @Override
    public void cacheImageFeatures(ImageFeatures imageFeatures, String imageReference) {
        Gson gson = new Gson();
        String content = gson.toJson(imageFeatures);

        // Create a new document (i.e. a record) in the database.
        MutableDocument mutableDoc = new MutableDocument(imageReference);

        // Object count and id are kept as plain fields beside the JSON; only the features field is
        // read back in this class.
        mutableDoc.setInt("numObjects", imageFeatures.getObjects().size());
        mutableDoc.setString("imageId", imageReference);
        mutableDoc.setString("features", content);
        try {
            database.save(mutableDoc);
        } catch (CouchbaseLiteException e) {
            Log.e("TAG", "Cannot save document", e);
        }

    }

    @Override
    public Bitmap loadImage(String fileName, RotatedRect rotatedRect, Quality quality) {
        return null;
    }

    @Override
    public Bitmap loadImage(String id, Size size, Quality quality){
        return null;
    }

    @Override
    public Size getOriginalSize(String fileName) {
        // The size comes from the stored features; null when no record exists for this name.
        ImageFeatures imageFeatures = this.loadImageFeatures(fileName, false);
        Size size = null;
        if (imageFeatures != null) {
            size = imageFeatures.getOrigSize();
        }
        return size;
    }

    @Override
    public ImageFeatures loadImageFeatures(String fileName, boolean fullSize) {
        Document result = database.getDocument(fileName);
        // No document with this id means nothing was cached for it, and getOriginalSize then
        // returns null too.
        if (result == null) {
            return null;
        }

        // Read the serialized features and convert them back
        String content = result.getString("features");

        Gson gson = new Gson();
        // Rebuilds the object from the JSON written by cacheImageFeatures; Gson returns null if
        // the features field is absent.
        return gson.fromJson(content, ImageFeatures.class);
    }
}
