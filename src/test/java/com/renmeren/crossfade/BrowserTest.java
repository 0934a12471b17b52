/*
 * Drives the photo browser through MainActivity with AppDriver, over three photos written to a
 * temporary folder: two in a Beach bucket and one in a Family bucket, each with its own taken
 * time. Each test starts a fresh app in start, then taps grid items, the bucket label, the remove
 * button, start over and done, and checks the grid items, selection counts, pending parts and the
 * screen and mode that follow. Two tests check the bundled template files and their copies in the
 * documents folder.
 */
package com.renmeren.crossfade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmeren.crossfade.basic.R;
import com.renmeren.stitch.PartId;
import com.renmeren.stitch.StitcherUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The photo browser's jobs, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver app;
    private File red;
    private File green;
    private File blue;

    @Before
    public void start() throws Exception {
        // Taken times 1000000, 3000000 and 2000000 make the newest-first order green, blue, red.
        red = AppDriver.writePhoto(new File(folder.getRoot(), "Beach"), "red.jpg", 0xFFFF0000, 64, 48, 1000000);
        green = AppDriver.writePhoto(new File(folder.getRoot(), "Beach"), "green.jpg", 0xFF00FF00, 64, 48, 3000000);
        blue = AppDriver.writePhoto(new File(folder.getRoot(), "Family"), "blue.jpg", 0xFF0000FF, 48, 64, 2000000);
        app = AppDriver.start(folder.getRoot());
    }

    /**
     * Item text is the photo path, as the grid's items are compared with File paths.
     */
    private static List<String> items(GridView grid) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            items.add(grid.getItemAtPosition(i).toString());
        }
        return items;
    }

    private PhotoBrowserScreen browser() {
        return (PhotoBrowserScreen) app.activity.currentView;
    }

    private ThumbnailCell tapThumbnail(int position) {
        GridView grid = app.find(R.id.thumbnailGrid);
        // The cell is taken before the click and returned to check its count label afterwards.
        View cell = grid.getChildAt(position);
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
        app.settle();
        return (ThumbnailCell) cell;
    }

    @Test
    public void aMissingTemplateIsCopiedAgainOnTheNextStart() {
        File template = StitcherUtil.getDocumentFile("templates_9.bin", false);
        assertTrue(template.delete());
        // Only create runs on the new activity; creation alone must bring the deleted template
        // back.
        org.robolectric.Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(template.exists());
    }

    @Test
    public void listsAllPhotosNewestFirstWithThumbnails() {
        GridView grid = app.find(R.id.thumbnailGrid);
        assertEquals(List.of(green.getPath(), blue.getPath(), red.getPath()), items(grid));
        // Thumbnails load in the background, so the test waits for the cells and each cell's
        // bitmap.
        app.await(() -> grid.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            ImageView image = grid.getChildAt(i).findViewById(R.id.imageView);
            app.await(() -> image.getDrawable() instanceof BitmapDrawable);
        }
        assertEquals("Select up to 9 photos", ((TextView) app.find(R.id.pending_parts_hint_label)).getText());
    }

    @Test
    public void bucketChoiceShowsOnlyItsPhotosAndNamesIt() {
        app.tap(app.find(R.id.bucketNameTextView), 5, 5);
        GridView buckets = app.find(R.id.bucketGrid);
        assertEquals(View.VISIBLE, buckets.getVisibility());
        // The all-photos bucket and Beach both show green, their newest photo, and Family shows
        // blue, so position 2 is Family.
        assertEquals(List.of(green.getPath(), green.getPath(), blue.getPath()), items(buckets));
        buckets.performItemClick(null, 2, 0);
        app.settle();
        GridView grid = app.find(R.id.thumbnailGrid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(List.of(blue.getPath()), items(grid));
        assertEquals("Family", ((TextView) app.find(R.id.bucketNameTextView)).getText().toString());
    }

    @Test
    public void selectingAddsPartsUpToNineAndCountsThem() {
        View done = app.find(R.id.doneSelectingButton);
        assertEquals(View.INVISIBLE, done.getVisibility());
        // Tapping the same photo twice adds it twice, and its cell counts 2.
        ThumbnailCell cell = tapThumbnail(0);
        tapThumbnail(0);
        assertEquals("2", cell.selectionCountLabel.getText().toString());
        assertEquals(View.VISIBLE, cell.selectionCountLabel.getVisibility());
        assertEquals(View.GONE, app.find(R.id.pending_parts_hint_label).getVisibility());
        assertEquals(View.VISIBLE, done.getVisibility());
        for (int i = 0; i < 9; i++) {
            // After the two picks only seven of the nine taps can add a part, as the limit is
            // nine.
            tapThumbnail(1);
        }
        assertEquals(9, browser().pendingParts.getPartCount());
        assertEquals(green.getPath(), browser().pendingParts.getAllPartIds().get(0).imageId());
    }

    @Test
    public void removeButtonTakesThePartOut() {
        ThumbnailCell cell = tapThumbnail(0);
        tapThumbnail(0);
        CollagePartView part = browser().pendingParts.getAllPartViews().get(0);
        app.tap(part.getTouchView(), 1, 1);
        assertEquals(1, browser().pendingParts.getPartCount());
        assertEquals(1, browser().photoAdapter.getSelectionCount(green.getPath()));
        // The count label may update after settle, hence the wait.
        app.await(() -> "1".equals(cell.selectionCountLabel.getText().toString()));
    }

    @Test
    public void doneOpensTheWorkspaceWithThePartsAndStartOverClears() {
        tapThumbnail(0);
        tapThumbnail(2);
        app.tap(app.find(R.id.startOverLabel), 1, 1);
        assertEquals(0, browser().pendingParts.getPartCount());
        assertEquals(0, browser().photoAdapter.getSelectionCount(green.getPath()));
        tapThumbnail(0);
        tapThumbnail(2);
        List<PartId> chosen = browser().pendingParts.getAllPartIds();
        app.find(R.id.doneSelectingButton).performClick();
        app.settle();
        assertTrue(app.activity.currentView instanceof WorkspaceScreen);
        assertEquals(WorkspaceMode.WorkspaceDefault, app.activity.getState());
        PendingPartsView pending = app.find(R.id.pending_parts_view);
        // The workspace's pending strip must hold the same part ids in the same order as chosen.
        assertEquals(chosen, pending.getAllPartIds());
    }

    @Test
    public void templatesKeepTheirIdsAndAreCopiedToTheProfile() throws Exception {
        for (Field field : TemplateIds.class.getFields()) {
            // The message is the field name; each TemplateIds constant must equal the R.raw id of
            // the same name.
            assertEquals(field.getName(), R.raw.class.getField(field.getName()).getInt(null), field.getInt(null));
            File copy = StitcherUtil.getDocumentFile(field.getName() + ".bin", true);
            try (InputStream raw = app.activity.getResources().openRawResource(field.getInt(null))) {
                // The profile copy must match the raw resource byte for byte.
                assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
        }
    }
}
