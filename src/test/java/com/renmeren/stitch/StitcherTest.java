/*
 * Robolectric tests that drive the native Stitcher and read what it reports back. setUp loads the
 * native library and runs platform setup once, guarded by a static flag. It then copies the
 * template files into a fresh documents folder, installs a global memory-plus-file resource
 * loader, and configures the stitcher with a 400-pixel maximum edge, a contributor map, a
 * background colour and the Recorder. Each test writes solid-colour PNGs and builds a composition
 * in one of two ways: auto layout with no frames, or manual layout with explicit rotated frames.
 * It then calls stitch and checks the Recorder's fields right away, so the callbacks have already
 * fired by the time stitch returns.
 */
package com.renmeren.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The native stitching engine, driven as WorkspaceScreen drives it. */
@RunWith(RobolectricTestRunner.class)
public class StitcherTest {
    /**
     * Each colour is strong in a different channel, so a blend of RED and GREEN shows both red and
     * green above 60.
     */
    static final int RED = Color.rgb(220, 30, 40), GREEN = Color.rgb(20, 200, 60), BLUE = Color.rgb(30, 60, 210);
    /**
     * Fills output pixels that no photo covers.
     */
    static final int BACKGROUND = Color.rgb(10, 20, 200);
    /**
     * Static, so initPlatform runs only on the first setUp that still finds it false.
     */
    static boolean initialised;

    File dir;
    Stitcher stitcher;
    Recorder recorder = new Recorder();

    /** Records the stitcher's callbacks; can run something when the tiles are arranged. */
    static class Recorder implements StitchProgressHandler {
        /**
         * Each field stays null until its callback fires, and the tests read null as "not called".
         */
        StitchCompositionF arranged;
        Bitmap bitmap;
        StitcherOutput output;
        String failure;
        Runnable onArranged;

        @Override public void stitchCompleted(Bitmap b, StitcherOutput o) { bitmap = b; output = o; }
        @Override public void stitchFailed(String message) { failure = message; }
        /**
         * onArranged runs inside the callback, during the stitch, so it can act partway through an
         * operation.
         */
        @Override public void tilesArranged(StitchCompositionF c) {
            arranged = c;
            if (onArranged != null) onArranged.run();
        }
    }

    @Before
    public void setUp() throws Exception {
        System.loadLibrary("native-lib");
        if (!initialised) {
            StitcherUtil.initPlatform();
            initialised = true;
        }
        // Files.copy fails if the target already exists, and a new temporary folder for each test
        // avoids that. The source path is relative, so tests must run from the module folder.
        dir = Files.createTempDirectory("stitcher").toFile();
        StitcherUtil.setAppDocsDirectory(dir);
        for (int n = 2; n <= 9; n++) {
            String name = "templates_" + n + ".bin";
            Files.copy(new File("src/main/res/raw", name).toPath(), new File(dir, name).toPath());
        }
        // Replacing the global loader each test drops features cached by earlier tests, such as
        // the outline set in the overlap test.
        Global.setResourceLoader(new MultiLevelResourceLoader(
                List.of(new MemoryCacheResourceLoader(), new FileResourceLoader())));
        stitcher = new Stitcher();
        stitcher.setCollageMaxEdge(400);
        stitcher.setShouldGenerateContributorMap(true);
        stitcher.setColorForMissingPixels(Color.red(BACKGROUND), Color.green(BACKGROUND), Color.blue(BACKGROUND));
        stitcher.setEventHandler(recorder);
    }

    /**
     * PNG is lossless, so solid colours come back exactly and assertColor can compare hex values.
     * The ".png" suffix shows up in the composition's toString.
     */
    String photo(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Three photos for the automatic layout in a 400x300 frame. */
    StitchCompositionF autoComposition() throws Exception {
        StitchCompositionF c = new StitchCompositionF();
        // The frame starts at (10,20), so a frame point maps to output pixel (x - 10, y - 20).
        c.setCollageFrame(new RectF(10, 20, 410, 320));
        c.addInput(new PartId(photo("wide", 240, 120, RED), 1));
        c.addInput(new PartId(photo("tall", 120, 240, GREEN), 2));
        c.addInput(new PartId(photo("square", 160, 160, BLUE), 3));
        // The operation id is echoed back on the arranged composition.
        c.setOperationId(7);
        return c;
    }

    /** Red on the left and green on the right, overlapping on x 180..220; background below y 200. */
    StitchCompositionF manualComposition(String red, String green) {
        StitchCompositionF c = new StitchCompositionF();
        c.setCollageFrame(new RectF(0, 0, 400, 300));
        // Both frames are 200 high inside a 300-high frame, which leaves y 200..300 uncovered; the
        // frames overlap on x 180..220.
        c.addInput(new PartId(red, 1), new RotatedRectF(0, 0, 220, 0, 220, 200, 0, 200));
        c.addInput(new PartId(green, 2), new RotatedRectF(180, 0, 400, 0, 400, 200, 180, 200));
        return c;
    }

    /**
     * Hex strings make a failing colour comparison readable.
     */
    static void assertColor(int expected, int actual) {
        assertEquals(Integer.toHexString(expected), Integer.toHexString(actual));
    }

    /**
     * Gives the axis-aligned box with the same centre and the size multiplied by scale. With 1/1.2
     * it undoes the 1.2 zoom the auto layout reports.
     */
    static RectF rect(RotatedRectF r, float scale) {
        PointF c = r.getCenter();
        SizeF s = r.getSize().scaleBy(scale);
        return new RectF(c.x - s.getWidth() / 2, c.y - s.getHeight() / 2, c.x + s.getWidth() / 2, c.y + s.getHeight() / 2);
    }

    @Test
    public void autoLayoutPutsEachPhotoInItsOwnCellAndShowsIt() throws Exception {
        StitchCompositionF c = autoComposition();
        stitcher.stitch(c);
        assertNull(recorder.failure);
        StitchCompositionF arranged = recorder.arranged;
        assertEquals(7, arranged.getOperationId());
        assertEquals(c.getPartIds(), arranged.getPartIds());
        // For this three-photo auto layout the stitcher reports a zoom of 1.2.
        assertEquals(1.2f, arranged.getZoomLevel(), 1e-6);

        List<PartId> ids = new ArrayList<>(c.getPartIds());
        List<RectF> cells = new ArrayList<>();
        RectF frame = new RectF(10, 20, 410, 320);
        for (PartId id : ids) {
            RotatedRectF r = arranged.getFrameForPart(id);
            Size orig = Global.getResourceLoader().getOriginalSize(id.imageId());
            // Frames keep each photo's aspect ratio; for example, wide is 240/120 = 2.
            assertEquals((float) orig.getWidth() / orig.getHeight(), r.getSize().getWidth() / r.getSize().getHeight(), 0.01);
            RectF cell = rect(r, 1 / 1.2f);  // the photo fitted into its cell
            assertTrue(cell + " in " + frame, cell.left >= frame.left - 0.5f && cell.top >= frame.top - 0.5f
                    && cell.right <= frame.right + 0.5f && cell.bottom <= frame.bottom + 0.5f);
            for (RectF other : cells) {
                RectF overlap = new RectF();
                // Cells may touch, but none overlaps another by more than half a pixel in both
                // directions.
                assertFalse(overlap.setIntersect(cell, other) && overlap.width() > 0.5f && overlap.height() > 0.5f);
            }
            cells.add(cell);
        }

        Bitmap bitmap = recorder.bitmap;
        // A 400x300 frame already has a 400-pixel edge, so the expected output size is the frame
        // size.
        assertEquals(c.getExpectedSizeForMaxEdge(400), new Size(bitmap.getWidth(), bitmap.getHeight()));
        assertEquals(new Size(400, 300), new Size(bitmap.getWidth(), bitmap.getHeight()));
        int[] colors = {RED, GREEN, BLUE};
        for (PartId id : ids) {
            PointF centre = arranged.getFrameForPart(id).getCenter();
            // Colours are indexed by uniqueId - 1, so ids 1, 2 and 3 map to RED, GREEN and BLUE.
            // Subtracting the frame origin (10,20) turns frame coordinates into bitmap pixels,
            // while getPartAtPoint takes the frame coordinates unchanged.
            assertColor(colors[id.uniqueId() - 1], bitmap.getPixel((int) (centre.x - 10), (int) (centre.y - 20)));
            assertEquals(id, recorder.output.getPartAtPoint(centre));
        }
        // (5,5) lies left of and above the frame's origin at (10,20), so no part is there.
        assertNull(recorder.output.getPartAtPoint(new PointF(5, 5)));
        assertEquals(ids.size(), recorder.output.getComposition().getPartCount());
    }

    @Test
    public void overlapMixesBothPhotosButAnOutlinedRegionStaysWhole() throws Exception {
        String red = photo("red", 220, 200, RED), green = photo("green", 220, 200, GREEN);
        stitcher.stitch(manualComposition(red, green));
        Bitmap bitmap = recorder.bitmap;
        // x 60 is covered only by red, x 340 only by green, and y 250 by neither, so it shows the
        // background and has no part.
        assertColor(RED, bitmap.getPixel(60, 100));
        assertColor(GREEN, bitmap.getPixel(340, 100));
        assertColor(BACKGROUND, bitmap.getPixel(200, 250));
        assertNull(recorder.output.getPartAtPoint(new PointF(200, 250)));
        assertEquals(new PartId(red, 1), recorder.output.getPartAtPoint(new PointF(60, 100)));
        // x 200 lies in the 180..220 overlap, where both photos show in the pixel.
        int mixed = bitmap.getPixel(200, 100);
        assertTrue(Integer.toHexString(mixed), Color.red(mixed) > 60 && Color.green(mixed) > 60);

        // Outline the right half of the red photo (photo pixels = output pixels here).
        ImageFeatures features = Global.getResourceLoader().loadImageFeatures(red, true);
        // The outline spans x 150..219 and y 50..150, which includes (200,100) in the overlap.
        // Caching through the global loader puts it in the memory level, where the next stitch
        // reads it.
        ArrayList<ArrayList<Point>> outlines = new ArrayList<>();
        outlines.add(new ArrayList<>(Arrays.asList(new Point(150, 50), new Point(219, 50), new Point(219, 150), new Point(150, 150))));
        features.setOutlines(outlines);
        Global.getResourceLoader().cacheImageFeatures(features, red);
        // A fresh Recorder ensures the checks below read only the second stitch's results.
        recorder = new Recorder();
        stitcher.setEventHandler(recorder);
        stitcher.stitch(manualComposition(red, green));
        // Inside the outline the red photo is kept whole, so the pixel is pure red and red is the
        // contributor.
        assertColor(RED, recorder.bitmap.getPixel(200, 100));
        assertEquals(new PartId(red, 1), recorder.output.getPartAtPoint(new PointF(200, 100)));
        // y 20 is above the outline's top at 50, so that part of the overlap is still blended.
        int stillMixed = recorder.bitmap.getPixel(200, 20);
        assertTrue(Color.red(stillMixed) > 60 && Color.green(stillMixed) > 60);
    }

    @Test
    public void missingPhotoFailsTheStitch() throws Exception {
        StitchCompositionF c = new StitchCompositionF();
        c.setCollageFrame(new RectF(0, 0, 300, 200));
        c.addInput(new PartId(photo("present", 100, 100, RED), 1));
        // This file is never written.
        c.addInput(new PartId(new File(dir, "missing.png").getAbsolutePath(), 2));
        stitcher.stitch(c);
        assertNotNull(recorder.failure);
        // The failure message names an exception, and no bitmap is delivered.
        assertTrue(recorder.failure, recorder.failure.contains("Exception"));
        assertNull(recorder.bitmap);
    }

    @Test
    public void cancelStopsTheStitchAndTheNextOneStartsFresh() throws Exception {
        StitchCompositionF c = autoComposition();
        // Cancelling from inside tilesArranged leaves the arrangement reported, but neither
        // completion nor failure follows.
        recorder.onArranged = () -> stitcher.cancelOperation(false);
        stitcher.stitch(c);
        assertNotNull(recorder.arranged);
        assertNull(recorder.bitmap);
        assertNull(recorder.failure);

        recorder.onArranged = null;
        // The same composition stitches to completion afterwards, so the cancel does not carry
        // over to the next stitch.
        stitcher.stitch(c);
        assertNotNull(recorder.bitmap);
    }

    @Test
    public void zoomScalesEachPartAboutItsCentre() throws Exception {
        stitcher.stitch(autoComposition());
        StitchCompositionF arranged = recorder.arranged;
        // 0.6 is half of 1.2, so each size halves about an unchanged centre.
        StitchCompositionF zoomed = arranged.newWithZoomLevel(0.6f);
        assertEquals(0.6f, zoomed.getZoomLevel(), 1e-6);
        assertEquals(arranged.getPartIds(), zoomed.getPartIds());
        for (PartId id : arranged.getPartIds()) {
            RotatedRectF before = arranged.getFrameForPart(id), after = zoomed.getFrameForPart(id);
            assertEquals(before.getCenterX(), after.getCenterX(), 0.01);
            assertEquals(before.getCenterY(), after.getCenterY(), 0.01);
            assertEquals(before.getSize().getWidth() / 2, after.getSize().getWidth(), 0.01);
            assertEquals(before.getSize().getHeight() / 2, after.getSize().getHeight(), 0.01);
        }
        // A zoom of zero comes back as 0.05.
        assertEquals(0.05f, arranged.newWithZoomLevel(0f).getZoomLevel(), 1e-6);

        StitchCompositionF manual = manualComposition(photo("a", 10, 10, RED), photo("b", 10, 10, GREEN));
        // Manual compositions have a NaN zoom, and newWithZoomLevel returns them unchanged.
        assertTrue(Float.isNaN(manual.getZoomLevel()));
        assertEquals(manual, manual.newWithZoomLevel(2f));
    }

    @Test
    public void cloneIsEqualAndIndependent() throws Exception {
        StitchCompositionF original = manualComposition(photo("a", 10, 10, RED), photo("b", 10, 10, GREEN));
        StitchCompositionF copy = (StitchCompositionF) original.clone();
        assertEquals(original, copy);
        assertEquals(original.getPartIds(), copy.getPartIds());
        // The clone gets its own collection of part ids instead of sharing the original's.
        assertNotSame(original.getPartIds(), copy.getPartIds());
        // toString lists each part as its uniqueId and file name, for example "1:a.png".
        assertTrue(copy.toString().contains("1:a.png"));

        copy.setCollageFrame(new RectF(0, 0, 500, 300));
        assertNotEquals(original, copy);
        assertEquals(new RectF(0, 0, 400, 300), original.getCollageFrame());
        // addInput returns false for a part that is already in the composition.
        assertFalse(copy.addInput(copy.getPartIds().iterator().next()));
    }
}
