/*
 * Static helpers for loading, sizing and orienting bitmaps, scaling outlines and rectangles, and
 * writing files into an app documents directory. Loading a bitmap first decodes only the bounds.
 * It then optionally swaps the dimensions to match the EXIF orientation and derives an
 * inSampleSize from the requested size. Last, it decodes the pixels and rotates them.
 * loadBitmapToFitRectangle adds a native fitting step and an exact rescale on top of that path.
 * Several geometry, string and timing helpers are native. The file helpers share one static
 * documents directory, which setAppDocsDirectory must set first.
 */
package com.renmeren.stitch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.support.annotation.Keep;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

@Keep
public class StitcherUtil {
    /**
     * Picks how calculateInSampleSize turns a fractional ratio into an integer: Round goes to the
     * nearest value, Conservative floors it so the decoded image stays at least as large as
     * requested along the measured side.
     */
    public enum SamplingMethod {
        Round,
        Conservative
    }

    /**
     * Shared by every file helper below. It stays null until setAppDocsDirectory is called, and
     * while null those helpers return null, false or do nothing.
     */
    private static File appDocsDirectory;

    public static native void initPlatform();
    public static native void startTimer(String name);
    public static native void timerCheckPoint(String name);
    public static native RectF getRectangleFToFitRectangle(RectF source, RectF target);
    public static native Rect getRectangleToFitRectangle(Rect source, Rect target, boolean stretchOnlyLargerSource);
    public static native String shortString(String loc);
    public static native void shortenString(String loc, String shortenedString);

    /**
     * Returns 1 unless size exceeds reqSize in width or height. Otherwise it divides the shorter
     * side of size by the same dimension of reqSize. For example, 3000x2000 against 800x800 gives
     * 2000/800 = 2.5, so Round yields 3 and Conservative yields 2. A ratio below 1 floors to 0
     * under Conservative.
     */
    public static int calculateInSampleSize(Size size, Size reqSize, SamplingMethod type) {
        if (size.getHeight() > reqSize.getHeight() || size.getWidth() > reqSize.getWidth()) {

            float rat = size.getWidth() > size.getHeight() ?
                    (float)size.getHeight() / (float)reqSize.getHeight() : (float)size.getWidth() / (float)reqSize.getWidth();

            if (type == SamplingMethod.Round)
                return Math.round(rat);
            else if (type == SamplingMethod.Conservative)
                return (int) Math.floor(rat);
        }
        return 1;
    }

    /**
     * The buffer must hold at least width*height*4 bytes, because ARGB_8888 uses four bytes per
     * pixel and copyPixelsFromBuffer throws when the buffer is too small.
     */
    public static Bitmap createArgbBitmapFromBuffer(int width, int height, Buffer buf){
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buf);
        return bitmap;
    }

    /**
     * Decodes twice: once for bounds only, and once for pixels at the chosen sample size. The
     * rotation is applied after the second decode.
     */
    public static Bitmap decodeSampledBitmapFromUri(
            String loc, Size reqSize, SamplingMethod type, boolean correctRotation){
        int orientation = 0;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(loc, options);
        Size origSize = getOrigImageSize(options);

        if (correctRotation) {
            orientation = getBitmapOrientation(loc);
            // Swaps the dimensions before sampling so the ratio is computed against the upright
            // image that the caller will receive.
            origSize = rotateSize(origSize, orientation);
        }

        options.inSampleSize = calculateInSampleSize(origSize, reqSize, type);

        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(loc, options);
        if(correctRotation)
            bmp = rotateBitmap(bmp, orientation);

        Log.d("ANDROID_BMP_LOAD", "loaded image " + shortString(loc)
                + " with size (" + bmp.getWidth()+ "x" + bmp.getHeight() + ", requested size=" + reqSize + ", sampling method=" + type);
        return bmp;
    }

    /**
     * Returns ORIENTATION_UNDEFINED (0) when the tag is absent, and also 0 when the file cannot be
     * read. Both values map to an identity matrix in matrixFromOrientation.
     */
    public static int getBitmapOrientation(String fileLoc){
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(fileLoc);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            e.printStackTrace();
            orientation = 0;
        }

        return orientation;
    }
    /**
     * Reads only the header dimensions, so no pixel memory is allocated. It uses the same rotation
     * swap as decodeSampledBitmapFromUri.
     */
    public static Size getBitmapSizeFromUri(String loc, boolean applyRotation){
        int orientation;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeFile(loc, options);

        Size size = getOrigImageSize(options);

        if(applyRotation) {
            orientation = getBitmapOrientation(loc);
            size = rotateSize(size, orientation);
        }

        return size;
    }

    private static native float[] makeTransformToFitRectangle(RectF source, Rect target, float scaleCap);

    public static Matrix getTransformToFitRectangle(Rect source, Rect target){
        return getTransformToFitRectangle(new RectF(source.left, source.top, source.right, source.bottom), target);
    }

    public static Matrix getTransformToFitRectangle(RectF source, Rect target){
        // The native result fills a Matrix through setValues, which expects nine values in
        // row-major order.
        float[] values = makeTransformToFitRectangle(source, target, Float.MAX_VALUE);

        Matrix mtx = new Matrix();
        mtx.setValues(values);
        return mtx;
    }

    /**
     * Fits the original size into rect and clamps the result to the original size. It then decodes
     * with a sample size. When allowScale is true, it decodes with Conservative sampling and then
     * rescales to the exact requested size. Without allowScale the result keeps whatever size
     * sampling produced.
     */
    public static Bitmap loadBitmapToFitRectangle(
            String src, Rect rect, boolean correctRotation, boolean allowScale){
        Bitmap bitmap = null;
        Size reqSize;

        Size origSize = Global.getResourceLoader().getOriginalSize(src);

        Rect orig = new Rect(0, 0, origSize.getWidth(), origSize.getHeight());
        Rect shrinked = getRectangleToFitRectangle(orig, rect, false);

        reqSize = new Size(shrinked.width(), shrinked.height());

        // never request more than the original image size
        if(reqSize.getWidth() > origSize.getWidth() || reqSize.getHeight() > origSize.getHeight()){
            // Replaces both dimensions with the original ones, even when only one of them exceeded
            // the original.
            reqSize = origSize;
        }

        bitmap = decodeSampledBitmapFromUri(src, reqSize,
                allowScale ? SamplingMethod.Conservative : SamplingMethod.Round, correctRotation);

        // Scales only on a mismatch. createScaledBitmap hands back a new bitmap in that case, so
        // recycling the decoded one afterwards leaves the returned bitmap valid.
        if(allowScale && (bitmap.getWidth() != reqSize.getWidth() || bitmap.getHeight() != reqSize.getHeight())){
            Bitmap resized = Bitmap.createScaledBitmap(
                    bitmap, reqSize.getWidth(), reqSize.getHeight(), true);
            bitmap.recycle();
            bitmap = resized;
        }

        Log.d("ANDROID_BMP_LOAD", "loaded part view with size (" + bitmap.getWidth()+ "x" + bitmap.getHeight() + ", requested size=" + reqSize);
        return bitmap;
    }

    public static ImageFeatures loadImageFeatures(String assetPath){
        return Global.getResourceLoader().loadImageFeatures(assetPath, true);
    }

    public static void loadImageToFitFrameIntoBuffer(String src, RotatedRect rotRect, int quality, Buffer bmp){
        // quality is an ordinal into Quality; a value outside its range throws
        // ArrayIndexOutOfBoundsException.
        final Quality q = Quality.values()[quality];
        Global.getResourceLoader().loadImage(src, rotRect, q).copyPixelsToBuffer(bmp);
    }

    /**
     * Orientations not listed, such as normal or undefined, leave the identity matrix. Flip
     * vertical is a 180° rotation followed by a horizontal mirror. Transpose and transverse are
     * ±90° rotations followed by the same mirror.
     */
    public static Matrix matrixFromOrientation(int orientation){
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
        }

        return matrix;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation){
        final Matrix matrix = matrixFromOrientation(orientation);
        // With no transform, the input is returned as is and is not recycled.
        if(matrix.isIdentity())
            return bitmap;

        try {
            final Bitmap rotated = Bitmap.createBitmap(bitmap,
                    0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The source is recycled only after the new bitmap exists. On OutOfMemoryError the
            // original is returned unrotated.
            bitmap.recycle();
            return rotated;
        }
        catch(OutOfMemoryError ex){
            ex.printStackTrace();
        }
        return bitmap;
    }

    private static Size getOrigImageSize(BitmapFactory.Options options){
        return new Size(options.outWidth, options.outHeight);
    }

    public static Size rotateSize(Size origSize, int orientation){
        // Only the four orientations that turn the image by 90° swap width and height. Any other
        // value returns the same Size object.
        if((orientation == ExifInterface.ORIENTATION_ROTATE_90) ||
                (orientation == ExifInterface.ORIENTATION_ROTATE_270) ||
                (orientation == ExifInterface.ORIENTATION_TRANSPOSE) ||
                (orientation == ExifInterface.ORIENTATION_TRANSVERSE))
            origSize = new Size(origSize.getHeight(), origSize.getWidth());

        return origSize;
    }

    /**
     * Multiplies each coordinate by f and truncates toward zero, keeping the grouping of contours.
     * For example, (0.5, 0.25) with f=1000 becomes (500, 250), and -0.7 becomes 0.
     */
    public static ArrayList<ArrayList<Point>> denormalizeOutline(ArrayList<ArrayList<PointF>> contours, float f){
        ArrayList<ArrayList<Point>> points = new ArrayList<>();

        for(ArrayList<PointF> pointFgrp: contours){
            ArrayList<Point> pointGrp = new ArrayList<>();

            for(PointF pf: pointFgrp) {
                pointGrp.add(new Point((int)(pf.x * f), (int)(pf.y * f)));
            }
            points.add(pointGrp);
        }
        return points;
    }

    /**
     * Scales each edge by f with no rounding. Passing the reciprocal of a denormalizing factor
     * maps pixel rectangles into the same space as normalizeOutline.
     */
    public static List<RectF> normalizeObjectRects(List<Rect> objects, float f){
        List<RectF> res = new ArrayList<>();
        for(Rect rect: objects){
            RectF rectF = new RectF(rect.left * f, rect.top * f, rect.right * f, rect.bottom * f);
            res.add(rectF);
        }
        return res;
    }

    /**
     * Builds new lists and leaves the input untouched. With f = 1/width, for instance, a point at
     * x=500 in a 1000-wide image becomes 0.5.
     */
    public static ArrayList<ArrayList<PointF>> normalizeOutline(ArrayList<ArrayList<Point>> contours, float f){
        ArrayList<ArrayList<PointF>> points = new ArrayList<>();

        for(ArrayList<Point> pointGrp: contours){
            ArrayList<PointF> pointFgrp = new ArrayList<>();

            for(Point pt: pointGrp){
                PointF pf = new PointF(pt.x * f, pt.y * f);
                pointFgrp.add(pf);
            }
            points.add(pointFgrp);
        }
        return points;
    }

    /**
     * When onlyExisting is true and the file is absent, it returns null. When onlyExisting is
     * false, the File is returned whether or not it exists.
     */
    public static File getDocumentFile(String asset, boolean onlyExisting){
        if(appDocsDirectory == null)
            return null;
        final File doc = new File(appDocsDirectory, asset);
        if(onlyExisting && doc.exists())
            return doc;
        else if(!onlyExisting)
            return doc;
        return null;
    }

    public static void setAppDocsDirectory(File appDocsDirectory) {
        StitcherUtil.appDocsDirectory = appDocsDirectory;
    }


    public static boolean documentFileExists(String asset){
        if(appDocsDirectory == null)
            return false;
        final File doc = new File(appDocsDirectory, asset);
        return doc.exists();
    }

    public static String getAppDocsDirectory(){
        // Requires setAppDocsDirectory to have been called. The trailing separator lets callers
        // append a file name directly.
        return appDocsDirectory.getAbsolutePath() + File.separator;
    }

    private static Rect roundRect(RectF rectF){
        return new Rect((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom);
    }
    /**
     * Skips the square root, which is enough for comparing distances; (0,0) to (3,4) gives 25.
     */
    public static float distanceSquare(PointF a, PointF b){
        final float dx = b.x - a.x;
        final float dy = b.y - a.y;
        return dx*dx + dy*dy;
    }

    /**
     * Appends ".png" to fileName. The quality argument of 100 has no effect on lossless PNG. Write
     * errors are printed, and the finally block closes the stream on every path once it has been
     * opened.
     */
    public static void saveAsPng(Bitmap bitmap, String fileName) {
        if(appDocsDirectory == null)
            return;
        File file = new File(appDocsDirectory, fileName + ".png");
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(fOut != null)
                    fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * PrintWriter truncates any existing file, so the text replaces earlier contents and ends with
     * a line separator. Errors are printed rather than thrown.
     */
    public static void saveAsText(String text, String fileName) {
        if(appDocsDirectory == null)
            return;
        File file = new File(appDocsDirectory, fileName);
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(file, "UTF-8");
            pw.println(text);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pw != null)
                pw.close();
        }

    }
}
