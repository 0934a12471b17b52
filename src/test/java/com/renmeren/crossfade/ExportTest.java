/*
 * Robolectric tests of exporting and sharing the collage. Before each test, two solid-colour 64x48
 * JPEGs (red and blue) are written to a temporary folder, and the app is started through
 * AppDriver. A two-photo workspace is opened and auto-laid out, and the share button is pressed to
 * reach the export screen. One test checks the size choices and the preview, exports the small
 * size, and decodes the shared JPEG through the content resolver to compare sampled colours with
 * the workspace collage. The other deletes the red photo before exporting. Both then press back
 * and expect the workspace untouched.
 */
package com.renmeren.crossfade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.renmeren.crossfade.basic.R;
import com.renmeren.stitch.PartId;
import com.renmeren.stitch.RotatedRectF;
import com.renmeren.stitch.StitchCompositionF;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

/** Export and share, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Used both to inspect activities the app starts, through its Robolectric shadow, and to open
     * the exported content URI.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private AppDriver app;
    /**
     * Kept so the failure test can delete this photo from disk after layout.
     */
    private File red;
    private WorkspaceScreen workspaceScreen;
    private CrossfadeWorkspaceView workspace;

    @Before
    public void openExportScreen() throws Exception {
        red = AppDriver.writePhoto(folder.getRoot(), "red.jpg", 0xFFFF0000, 64, 48, 2000000);
        AppDriver.writePhoto(folder.getRoot(), "blue.jpg", 0xFF0000FF, 64, 48, 1000000);
        app = AppDriver.start(folder.getRoot());
        workspaceScreen = app.openWorkspace(2);
        workspace = app.autoLayout();
        // Share switches the activity to the export screen; settle lets posted work run before any
        // test reads currentView.
        app.find(R.id.shareButton).performClick();
        app.settle();
    }

    /**
     * JPEG compression shifts colours a little, so each RGB channel may differ by up to 39 and
     * alpha is ignored: 0xFFFF0000 against 0xFFFE0203 passes, against 0xFF800000 fails.
     */
    private static void assertColor(int expected, int actual) {
        String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    /**
     * Back from export must return to the very same WorkspaceScreen instance in default mode, with
     * the same collage bitmap object neither replaced nor recycled, both images still laid out and
     * share still usable.
     */
    private void assertBackInWorkspace(Bitmap collage) {
        app.activity.onBackPressed();
        app.settle();
        assertSame(workspaceScreen, app.activity.currentView);
        assertEquals(WorkspaceMode.WorkspaceDefault, app.activity.getState());
        assertSame(collage, workspace.getFinalBitmap());
        assertFalse(collage.isRecycled());
        assertEquals(2, workspace.getCompositionImageCount());
        assertTrue(app.find(R.id.shareButton).isEnabled());
    }

    @Test
    public void exportsTheChosenSizeAsASharedJpegOfTheCollage() throws Exception {
        assertTrue(app.activity.currentView instanceof ExportCollageScreen);
        // a tall frame: two landscape photos stacked, 282x376 in the workspace
        String[] labels = {"Small\n600x800", "Medium\n1800x2400", "Large\n3600x4800"};
        // Only Medium starts checked; every size is 3:4, the same proportion as a 282x376 frame
        // (282 / 376 = 0.75).
        int[] ids = {R.id.radioSmall, R.id.radioMedium, R.id.radioLarge};
        for (int i = 0; i < 3; i++) {
            RadioButton button = app.find(ids[i]);
            assertEquals(labels[i], button.getText().toString());
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(ids[i] == R.id.radioMedium, button.isChecked());
        }
        Bitmap collage = workspace.getFinalBitmap();
        ImageView image = app.find(R.id.exportedImage);
        assertSame(collage, ((BitmapDrawable) image.getDrawable()).getBitmap());
        // The preview shows the collage bitmap itself, sized to keep its width-to-height ratio
        // within 0.01.
        assertEquals((float) collage.getWidth() / collage.getHeight(), (float) image.getWidth() / image.getHeight(), 0.01f);

        ((RadioButton) app.find(R.id.radioSmall)).performClick();
        // Small was chosen just before, so the JPEG must come out 600x800.
        app.menu(MenuAction.StartExport);
        // Export finishes asynchronously, so this polls until the app has started an activity.
        app.await(() -> shadowOf(application).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT; the image travels as a
        // content URI from the app's provider.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.renmeren.crossfade.basic.provider", uri.getAuthority());
        // Once the chooser is started, the progress bar must already be hidden again.
        assertEquals(View.INVISIBLE, app.find(R.id.indeterminateBar).getVisibility());

        // Passing options lets the decoder report outMimeType, confirming the stream really is a
        // JPEG.
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap exported;
        try (InputStream in = application.getContentResolver().openInputStream(uri)) {
            exported = BitmapFactory.decodeStream(in, null, options);
        }
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(600, exported.getWidth());
        assertEquals(800, exported.getHeight());
        // left of each part's white square: the red and the blue photo, as in the workspace
        StitchCompositionF composition = workspace.copyComposition();
        RectF frame = composition.getCollageFrame();
        int[] photoColors = {0xFFFF0000, 0xFF0000FF};
        for (PartId id : composition.getPartIds()) {
            RotatedRectF part = composition.getFrameForPart(id);
            PointF center = part.getCenter();
            // The sample point is a quarter of the part's width left of its centre, expressed as a
            // fraction of the frame so it maps onto bitmaps of any resolution. For a part centred
            // at x=141, width 200, in a frame with left 0 and width 282, fx = (141 - 50) / 282 ≈
            // 0.32.
            float fx = (center.x - part.getSize().getWidth() / 4 - frame.left) / frame.width();
            float fy = (center.y - frame.top) / frame.height();
            int expected = collage.getPixel((int) (fx * collage.getWidth()), (int) (fy * collage.getHeight()));
            // A part whose image id ends in red.jpg must show red; any other part must show blue.
            assertColor(photoColors[id.imageId().endsWith("red.jpg") ? 0 : 1], expected);
            // The same fractions scaled to 600x800 must give a colour close to the collage's own
            // pixel.
            assertColor(expected, exported.getPixel((int) (fx * 600), (int) (fy * 800)));
        }

        assertBackInWorkspace(collage);
    }

    @Test
    public void aFailedExportShowsItsMessageAndHidesTheProgressBar() {
        Bitmap collage = workspace.getFinalBitmap();
        // With the red photo gone from disk, starting the export is expected to end in a toast
        // rather than a chooser.
        assertTrue(red.delete());
        app.menu(MenuAction.StartExport);
        // Waiting for the toast marks the end of the failed export; after it, the bar must be
        // hidden and no activity started.
        app.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.INVISIBLE, app.find(R.id.indeterminateBar).getVisibility());
        assertNull(shadowOf(application).peekNextStartedActivity());

        assertBackInWorkspace(collage);
    }
}
