/*
 * Robolectric tests for the image loaders. Each test writes its own JPEG fixtures into a temporary
 * folder, then builds a memory level, a disk level and a file level, alone or chained in that
 * order. The tests check which level answers first and how results found by later levels are
 * copied into earlier ones. They also cover picking and resizing in the memory cache, JSON storage
 * in the disk folder, closing files after lookups, and image sizes that follow the EXIF
 * orientation.
 */
package com.renmeren.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The image loaders' rules: the levels, the memory and disk caches, and the file loader. */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
    /**
     * A new folder is made before each test and deleted after it, so photos and disk caches never
     * carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs before every test; a second System.loadLibrary call for a library that is already
     * loaded does nothing.
     */
    @Before
    public void loadEngine() {
        System.loadLibrary("native-lib"); // as MainActivity does: StitcherUtil logs through it
    }

    /** Writes a red JPEG, blue at the upper left, with the given EXIF orientation. */
    private File photo(String name, int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Canvas canvas = new Canvas(bitmap);
        // The clip limits the next drawColor to the upper-left quarter. For 400x300 the blue area
        // is x 0..200 and y 0..150, and the rest stays red.
        canvas.clipRect(0, 0, width / 2, height / 2);
        canvas.drawColor(Color.BLUE);
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 is lossy, so later checks compare colour channels against a
            // threshold instead of exact values.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The tag is written into the finished file, so the stored pixels stay unturned and only
        // the tag says how to turn them.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /**
     * The arguments are x,y pairs and must have an even count, or xy[i + 1] runs past the end.
     * Calling outlined(10, 10, 90, 10, 50, 80, 10, 10) gives one closed outline with the points
     * (10,10), (90,10), (50,80) and (10,10), on features whose original size is 400x300.
     */
    private static ImageFeatures outlined(int... xy) {
        ImageFeatures features = ImageFeatures.fromBitmap(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), new Size(400, 300));
        features.getOutlines().add(new ArrayList<>());
        for (int i = 0; i < xy.length; i += 2) {
            features.getOutlines().get(0).add(new Point(xy[i], xy[i + 1]));
        }
        return features;
    }

    @Test
    public void levelsAreAskedInOrderAndWhatALaterOneFindsIsCachedInTheEarlierOnes() throws Exception {
        String id = photo("a.jpg", 400, 300, ExifInterface.ORIENTATION_NORMAL).getPath();
        MemoryCacheResourceLoader memory = new MemoryCacheResourceLoader();
        DiskCacheResourceLoader disk = new DiskCacheResourceLoader(folder.newFolder("disk"));
        FileResourceLoader file = new FileResourceLoader();
        IResourceLoader loader = new MultiLevelResourceLoader(List.of(memory, disk, file));

        // When calculation is not allowed, no level can produce features for a new photo, so the
        // chain returns null.
        assertNull(loader.loadImageFeatures(id, false));
        ImageFeatures calculated = loader.loadImageFeatures(id, true);
        assertEquals(new Size(400, 300), calculated.getOrigSize());
        // The memory level keeps the same object, while the disk level returns an equal copy read
        // back from its file.
        assertSame(calculated, memory.loadImageFeatures(id, false));
        assertEquals(calculated, disk.loadImageFeatures(id, false));

        ImageFeatures traced = outlined(10, 10, 90, 10, 50, 80, 10, 10);
        disk.cacheImageFeatures(traced, id);
        // The disk now holds different features, but the memory level is asked first and still
        // answers with the first result.
        assertSame(calculated, loader.loadImageFeatures(id, true)); // memory first
        // A new, empty memory level acts like a restart. The disk answers before the file level
        // could calculate again, and its answer is copied into the new memory level.
        MemoryCacheResourceLoader freshMemory = new MemoryCacheResourceLoader();
        IResourceLoader restarted = new MultiLevelResourceLoader(List.of(freshMemory, disk, file));
        assertEquals(traced, restarted.loadImageFeatures(id, true)); // then disk, before the file
        assertEquals(traced, freshMemory.loadImageFeatures(id, false));

        Bitmap image = restarted.loadImage(id, new Size(200, 150), Quality.High);
        // Loaded images are copied back into the memory level too.
        assertSame(image, freshMemory.loadImage(id, new Size(200, 150), Quality.High));
    }

    @Test
    public void memoryCacheGivesExactSizesAndResizesTheLargestUnlessHighQualityIsAsked() {
        MemoryCacheResourceLoader memory = new MemoryCacheResourceLoader();
        Bitmap large = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        large.eraseColor(Color.RED);
        Bitmap small = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888); // transparent
        memory.cacheImage(large, "a", Quality.Low);
        memory.cacheImage(small, "a", Quality.Low);

        // An exact size match is returned as the same object, even at High quality.
        assertSame(small, memory.loadImage("a", new Size(8, 6), Quality.High));
        // High quality does not resize, so a size that was never cached is a miss.
        assertNull(memory.loadImage("a", new Size(20, 15), Quality.High));
        Bitmap resized = memory.loadImage("a", new Size(20, 15), Quality.Medium);
        // The pixel at (10,7) is red, so the resize came from the larger 40x30 bitmap and not from
        // the transparent 8x6 one.
        assertEquals(List.of(20, 15, Color.RED), List.of(resized.getWidth(), resized.getHeight(), resized.getPixel(10, 7)));
        // The resized bitmap is cached, so the same size now matches exactly, even at High.
        assertSame(resized, memory.loadImage("a", new Size(20, 15), Quality.High));
    }

    @Test
    public void diskCacheKeepsFeaturesAsJsonInItsFolder() throws Exception {
        File dir = folder.newFolder("disk");
        ImageFeatures features = outlined(1, 2, 300, 2, 150, 250, 1, 2);
        features.getObjects().add(new Rect(10, 20, 30, 40));
        new DiskCacheResourceLoader(dir).cacheImageFeatures(features, "/photos/A.jpg");

        // A second loader on the same folder finds the entry, so the features live in files and
        // not in memory.
        DiskCacheResourceLoader disk = new DiskCacheResourceLoader(dir);
        assertEquals(features, disk.loadImageFeatures("/photos/A.jpg", false));
        // The folder holds only this one entry, so the first file listed is its JSON.
        String json = new String(Files.readAllBytes(dir.listFiles()[0].toPath()));
        assertEquals(features, new Gson().fromJson(json, ImageFeatures.class));
        // A different id is a miss even when calculation is allowed; the disk level only returns
        // what was stored.
        assertNull(disk.loadImageFeatures("/photos/B.jpg", true));
    }

    @Test
    public void diskCacheLookupsCloseTheirFile() throws Exception {
        DiskCacheResourceLoader disk = new DiskCacheResourceLoader(folder.newFolder("disk"));
        disk.cacheImageFeatures(outlined(1, 2, 3, 4), "a");
        // On Linux, /proc/self/fd lists the descriptors this process has open. If each of the 200
        // lookups left one open, the count would grow by more than the margin of 100 allowed here.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 200; i++) disk.loadImageFeatures("a", false);
        assertTrue(new File("/proc/self/fd").list().length < open + 100);
    }

    @Test
    public void fileLoaderCalculatesFeaturesAndTurnsSizesByTheExifOrientation() throws Exception {
        FileResourceLoader loader = new FileResourceLoader();
        String large = photo("large.jpg", 1600, 1200, ExifInterface.ORIENTATION_NORMAL).getPath();
        // The file level calculates features only when asked to.
        assertNull(loader.loadImageFeatures(large, false));
        ImageFeatures features = loader.loadImageFeatures(large, true);
        assertEquals(new Size(1600, 1200), features.getOrigSize());
        // Freshly calculated features have no outlines.
        assertTrue(features.getOutlines().isEmpty());

        String turned = photo("turned.jpg", 400, 300, ExifInterface.ORIENTATION_ROTATE_90).getPath();
        // A 90° rotation swaps the sides, so a stored 400x300 photo reports 300x400.
        assertEquals(new Size(300, 400), loader.getOriginalSize(turned));
        assertEquals(new Size(300, 400), loader.loadImageFeatures(turned, true).getOrigSize());
        Bitmap image = loader.loadImage(turned, new Size(150, 200), Quality.Low);
        assertEquals(new Size(150, 200), new Size(image.getWidth(), image.getHeight()));
        // Turning clockwise sends the blue area (x 0..200, y 0..150) to x 150..300, y 0..200. At
        // half scale that is x 75..150, y 0..100, so (140,10) is blue and (10,10) is red.
        assertTrue(Color.blue(image.getPixel(140, 10)) > 200); // the blue upper left is turned to the upper right
        assertTrue(Color.red(image.getPixel(10, 10)) > 200);
    }
}
