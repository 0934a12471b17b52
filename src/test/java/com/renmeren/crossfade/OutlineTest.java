/*
 * Robolectric tests of the outline editor opened on one part of a two-photo collage (a red 400x300
 * and a blue 300x400 JPEG). Tests feed touches into the OutlineView with trace or AppDriver.drag.
 * They read the enabled state of Accept, Clear, Undo and Redo through tools(). One test steps
 * through the outline history. Another accepts an outline and checks the outline stored by
 * CouchbaseResourceLoader and the restitched collage. A third leaves with back and expects the
 * previous collage and no stored outline.
 */
package com.renmeren.crossfade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.renmeren.crossfade.basic.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

/** The outline editor's job, driven through MainActivity from a selected part of the collage. */
@RunWith(RobolectricTestRunner.class)
public class OutlineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver app;
    private CrossfadeWorkspaceView workspace;
    private File red;
    private OutlineEditorScreen editor;
    private OutlineView outlineView;

    /** Lays out a red 4:3 and a blue 3:4 photo, selects the red one and opens the outliner on it. */
    @Before
    public void openEditor() throws Exception {
        red = AppDriver.writePhoto(folder.getRoot(), "red.jpg", 0xFFFF0000, 400, 300, 1000000);
        AppDriver.writePhoto(folder.getRoot(), "blue.jpg", 0xFF0000FF, 300, 400, 2000000);
        app = AppDriver.start(folder.getRoot());
        app.openWorkspace(2);
        workspace = app.autoLayout();
        // The red part is found by comparing its image id with the file path, then tapped at the
        // centre of its rotated rectangle, which lies inside the part at any rotation.
        for (CollagePartView part : workspace.getCollagePartMap().values()) {
            if (part.getPartId().imageId().equals(red.getPath())) {
                PointF centre = part.getRotatedRect().getCenter();
                app.tap(workspace, centre.x, centre.y);
            }
        }
        // Confirms the tap really selected a part; the outliner is launched from that selection.
        assertEquals(WorkspaceMode.PartSelected, app.activity.getState());
        app.menu(MenuAction.LaunchOutliner);
        assertEquals(WorkspaceMode.OutlineEditorView, app.activity.getState());
        editor = (OutlineEditorScreen) app.activity.currentView;
        // All outline touches in these tests go to this view.
        outlineView = editor.getCollagePartView().getOutlineView();
    }

    /** Traces one outline through the points (fractions of the outline view's width and height). */
    private void trace(float... xy) {
        // The loop runs one step past the last pair, so each call sends DOWN, one MOVE per further
        // point, then UP. Four points (8 values) give i = 0, 2, 4, 6, 8: DOWN, MOVE, MOVE, MOVE,
        // UP. At least one point is needed.
        for (int i = 0; i <= xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Clamping to the last pair makes the UP land on the final point instead of reading
            // past the array.
            int k = Math.min(i, xy.length - 2);
            long now = SystemClock.uptimeMillis();
            // Fractions are scaled by the view's current size, so trace(0, 0, 1, 0, ...) follows
            // the view's edges whatever its pixel size.
            MotionEvent event = MotionEvent.obtain(now, now, action, xy[k] * outlineView.getWidth(), xy[k + 1] * outlineView.getHeight(), 0);
            outlineView.dispatchTouchEvent(event);
            // The obtained event goes back to the pool once dispatched.
            event.recycle();
        }
        app.settle();
    }

    /** Enabled states of Accept, Clear, Undo and Redo. */
    private List<Boolean> tools() {
        // Accept and Clear are tool buttons for the OutlineEditorView mode, while Undo and Redo
        // are looked up by id inside the editor.
        Map<MenuAction, ButtonWithText> menu = editor.toolView.getToolButtons(WorkspaceMode.OutlineEditorView);
        return List.of(menu.get(MenuAction.AcceptOutline).getIconButton().isEnabled(), menu.get(MenuAction.ClearOutline)
                .getIconButton().isEnabled(), editor.findViewById(R.id.undoButton).isEnabled(), editor.findViewById(R.id.redoButton).isEnabled());
    }

    @Test
    public void showsThePhotoAndStepsThroughTheOutlineHistory() {
        View part = editor.getCollagePartView();
        // The part view keeps the red photo's 4:3 shape within 0.02.
        assertEquals(400f / 300, (float) part.getWidth() / part.getHeight(), 0.02f);
        int[] at = new int[2];
        part.getLocationInWindow(at);
        // Polls until the screenshot shows the expected red a fifth of the way into the part, so
        // the photo has loaded before tools are checked.
        app.await(() -> app.screenshot().getPixel(at[0] + part.getWidth() / 5, at[1] + part.getHeight() / 5) == 0xFFFE0000);
        assertEquals(List.of(false, false, false, false), tools());
        View undo = editor.findViewById(R.id.undoButton), redo = editor.findViewById(R.id.redoButton);

        // Each drag adds one outline; with two outlines, Accept, Clear and Undo are on and Redo is
        // off.
        app.drag(outlineView, 10, 10, 100, 80);
        app.drag(outlineView, 120, 20, 200, 150);
        assertEquals(2, outlineView.getNormalizedOutlines().size());
        assertEquals(List.of(true, true, true, false), tools());
        // Two undos empty the outlines: only Redo stays enabled.
        undo.performClick();
        undo.performClick();
        assertEquals(0, outlineView.getNormalizedOutlines().size());
        assertEquals(List.of(false, false, false, true), tools());
        // After one redo both history directions are open, so all four are enabled.
        redo.performClick();
        assertEquals(1, outlineView.getNormalizedOutlines().size());
        assertEquals(List.of(true, true, true, true), tools());

        // Clear empties the outlines but is itself an undoable step: Accept and Undo stay on,
        // Clear and Redo go off, and one undo brings the outline back.
        app.menu(MenuAction.ClearOutline);
        assertEquals(0, outlineView.getNormalizedOutlines().size());
        assertEquals(List.of(true, false, true, false), tools());
        undo.performClick();
        assertEquals(1, outlineView.getNormalizedOutlines().size());
    }

    @Test
    public void acceptStoresTheOutlineAndKeepsItWholeInTheCollage() {
        Bitmap old = workspace.getFinalBitmap();
        Bitmap before = old.copy(Bitmap.Config.ARGB_8888, false); // the old one is recycled
        // Traces the top half of the view: (0,0), (1,0), (1,0.5), (0,0.5). In the 400x300 photo's
        // pixels, 1 and 0.5 become 400 and 150.
        trace(0, 0, 1, 0, 1, 0.5f, 0, 0.5f);
        // Accepting returns to the same workspace view in default mode; awaitStitch waits until a
        // new collage replaces the old bitmap.
        app.menu(MenuAction.AcceptOutline);
        assertEquals(WorkspaceMode.WorkspaceDefault, app.activity.getState());
        assertSame(workspace, app.find(R.id.workspaceView));
        app.awaitStitch(workspace, old);

        // in the photo's pixels (400 x 300), closed on the first point, as a restarted app reads it
        assertEquals(List.of(List.of(new Point(0, 0), new Point(400, 0), new Point(400, 150), new Point(0, 150), new Point(0, 0))),
                new CouchbaseResourceLoader(app.activity).loadImageFeatures(red.getPath(), false).getOutlines());

        Bitmap after = workspace.getFinalBitmap();
        // Counts pixels where the old collage mixed red and blue, and how many of them lost their
        // blue after the outline was accepted.
        int crossfaded = 0, nowRed = 0;
        for (int y = 0; y < before.getHeight(); y++) {
            for (int x = 0; x < before.getWidth(); x++) {
                int pixel = before.getPixel(x, y);
                if (Color.red(pixel) > 40 && Color.blue(pixel) > 40 && Color.green(pixel) < 40) { // red and blue blended
                    crossfaded++;
                    // A blue channel below 40 in the new collage counts the pixel as red only.
                    nowRed += Color.blue(after.getPixel(x, y)) < 40 ? 1 : 0;
                }
            }
        }
        // Over 100 blended pixels makes sure the cross-fade area was large enough for the
        // comparison to mean something.
        assertTrue(crossfaded > 100);
        assertEquals(crossfaded, nowRed); // where the photos cross-faded, the outlined top of the red one is kept whole
    }

    @Test
    public void backWithoutAcceptShowsThePreviousCollage() {
        Bitmap collage = workspace.getFinalBitmap();
        // The same top-half outline is drawn but never accepted.
        trace(0, 0, 1, 0, 1, 0.5f, 0, 0.5f);
        app.activity.onBackPressed();
        app.settle();
        assertEquals(WorkspaceMode.WorkspaceDefault, app.activity.getState());
        assertSame(workspace, app.find(R.id.workspaceView));
        // Leaving with back must keep the very same collage bitmap, not recycled.
        assertSame(collage, workspace.getFinalBitmap());
        assertFalse(collage.isRecycled());
        View shown = null;
        // Searches the workspace's children for the ImageView that displays this collage bitmap;
        // the last match wins.
        for (int i = 0; i < workspace.getChildCount(); i++) {
            View child = workspace.getChildAt(i);
            if (child instanceof ImageView && ((ImageView) child).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap() == collage) shown = child;
        }
        assertEquals(View.VISIBLE, shown.getVisibility());
        // Without Accept, nothing is stored for the red photo.
        assertTrue(new CouchbaseResourceLoader(app.activity).loadImageFeatures(red.getPath(), false).getOutlines().isEmpty());
    }
}
