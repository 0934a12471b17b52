/*
 * Extracts and holds features of an image for stitching: rectangles around detected faces,
 * outlines supplied through setOutlines, and the original image size. fromBitmap runs face
 * detection on a bitmap that may be downsampled and scales the results back to original-size
 * coordinates, so callers can pass a smaller bitmap than the source. Instances can be cloned and
 * compared field by field.
 */
package com.renmeren.stitch;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.support.annotation.Keep;

import java.util.ArrayList;

/**
 * Represents the features that are extracted from an image for use in
 * the Stitcher.
 */
@Keep
public class ImageFeatures implements Cloneable
{
    private ArrayList<Rect> _objects = new ArrayList<Rect>();

    @Keep
    private final Size _origSize;

    private ArrayList<ArrayList<Point>> _outlines = new ArrayList<ArrayList<Point>>();

    static {
        // Loads the native library once, when the class is initialized.
        System.loadLibrary("native-lib");
    }


    /**
     * Extracts all the visual features from the given image.
     */
    private ImageFeatures(Bitmap bitmap, Size origSize)
    {
        _origSize = origSize;

        // FaceDetector only works on RGB_565 bitmaps.
        bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);

        detectFaces(bitmap, origSize);
    }

    private void detectFaces(Bitmap bitmap, Size origSize)
    {
        // FaceDetector reports at most this many faces per bitmap.
        final int maxNumFaces = 8;
        FaceDetector detector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), maxNumFaces);
        FaceDetector.Face[] faces = new FaceDetector.Face[maxNumFaces];
        int numFaces = detector.findFaces(bitmap, faces);
        // Clearing first makes _objects hold only the faces from this run.
        _objects.clear();
        // The width ratio alone is used, and it is applied to both axes.
        float scaleFactor = origSize.getWidth() * 1.0f / bitmap.getWidth();
        for(int i=0; i<numFaces; i++) {
            int eyeDistance = (int) (faces[i].eyesDistance() * scaleFactor);
            PointF midPoint = new PointF();
            faces[i].getMidPoint(midPoint);
            int midX = (int) (midPoint.x * scaleFactor);
            int midY = (int) (midPoint.y * scaleFactor);
            // Each face becomes a square centred on the eye midpoint, with a half-side equal to
            // the eye distance. For example, a 1000-wide bitmap with an origSize width of 4000
            // gives a factor of 4, so an eye distance of 25 at (500, 300) becomes the rect (1900,
            // 1100, 2100, 1300).
            Rect rect = new Rect(midX - eyeDistance, midY - eyeDistance,
                    midX + eyeDistance, midY + eyeDistance);
            _objects.add(rect);
        }
    }

    /**
     * Extracts all the visual features from the given image. Note that this
     * operation could be very expensive.
     */
    public static ImageFeatures fromBitmap(Bitmap bitmap, Size origSize)
    {
        return new ImageFeatures(bitmap, origSize);
    }

    /**
     * Only clone calls this constructor; it skips detection.
     */
    private ImageFeatures(Size origSize)
    {
        this._origSize = origSize;
    }

    @Override
    public Object clone() {
        // The lists are copied, but the Rect objects and inner point lists are shared with the
        // original, so mutating them affects both.
        ImageFeatures copy = new ImageFeatures(_origSize);
        copy._objects = (ArrayList<Rect>) _objects.clone();
        copy._outlines = (ArrayList<ArrayList<Point>>) _outlines.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof ImageFeatures)) return false;

        ImageFeatures that = (ImageFeatures) o;

        if(!_origSize.equals(that._origSize))
            return false;

        if(!_objects.equals(that._objects))
            return false;

        if(!_outlines.equals(that._outlines))
            return false;

        return true;
    }

    /**
     * Returns the live list, so changes made through it alter these features.
     */
    public ArrayList<Rect> getObjects() {
        return _objects;
    }

    public Size getOrigSize() {
        return _origSize;
    }

    public ArrayList<ArrayList<Point>> getOutlines()
    {
        return _outlines;
    }

    public void setOutlines(ArrayList<ArrayList<Point>> outlines)
    {
        this._outlines = outlines;
    }
}
