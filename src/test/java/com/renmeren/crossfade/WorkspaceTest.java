/*
 * Robolectric tests of the collage workspace. Before each test, three 80x60 solid photos (red,
 * green, blue) are written to a temporary folder, a three-photo workspace is opened and auto-laid
 * out. Tests drive taps, drags, raw touch events, pinches, menu actions and the main looper's
 * clock through AppDriver and Robolectric shadows. They check the activity's mode, part counts in
 * the composition and the pending strip, part geometry and the restitched collage. Most actions
 * that change the collage go through restitchAfter, which remembers the current bitmap, runs the
 * action and waits for awaitStitch to see it replaced.
 */
package com.renmeren.crossfade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.renmeren.crossfade.basic.R;
import com.renmeren.stitch.PartId;
import com.renmeren.stitch.RotatedRectF;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The workspace's jobs, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver app;
    private WorkspaceScreen screen;
    private CrossfadeWorkspaceView workspace;

    @Before
    public void start() throws Exception {
        int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
        for (int i = 0; i < colors.length; i++) {
            AppDriver.writePhoto(folder.getRoot(), "photo" + i + ".jpg", colors[i], 80, 60, 1000000 + i * 1000);
        }
        app = AppDriver.start(folder.getRoot());
        screen = app.openWorkspace(3);
        workspace = app.autoLayout();
    }

    /**
     * Indexes the part map's values in their iteration order; a test uses the index only to pick
     * one part and keeps the returned view.
     */
    private CollagePartView part(int index) {
        return workspace.getCollagePartMap().values().toArray(new CollagePartView[0])[index];
    }

    private PointF center(CollagePartView part) {
        return part.getRotatedRect().getCenter();
    }

    /**
     * The old bitmap must be read before the action runs, or awaitStitch would have nothing to
     * compare against.
     */
    private Bitmap restitchAfter(Runnable action) {
        Bitmap old = workspace.getFinalBitmap();
        action.run();
        app.awaitStitch(workspace, old);
        return workspace.getFinalBitmap();
    }

    private void select(CollagePartView part) {
        // The centre of the rotated rectangle lies inside the part at any rotation, so the tap
        // hits this part.
        app.tap(workspace, center(part).x, center(part).y);
    }

    @Test
    public void autoLayoutStitchesAllParts() {
        // After auto-layout all three photos are in the composition and none wait in the strip.
        // The stitched collage has the frame's width-to-height ratio, the progress bar is hidden,
        // and share and undo are available.
        assertEquals(3, workspace.getCompositionImageCount());
        assertEquals(0, workspace.getPendingAreaPartCount());
        assertEquals(View.INVISIBLE, part(0).getVisibility());
        RectF frame = workspace.copyComposition().getCollageFrame();
        Bitmap collage = workspace.getFinalBitmap();
        assertEquals(frame.width() / frame.height(), collage.getWidth() / (float) collage.getHeight(), 0.01f);
        assertEquals(View.INVISIBLE, screen.progressBar.getVisibility());
        assertTrue(app.find(R.id.shareButton).isEnabled());
        assertTrue(app.find(R.id.undoButton).isEnabled());
    }

    @Test
    public void dragOutOfTheFrameAndBackIn() {
        CollagePartView part = part(0);
        PartId partId = part.getPartId();
        // Dropping a part on the vertical centre of the pending area takes it out of the
        // composition.
        float stripY = workspace.getPendingAreaRect().centerY();
        restitchAfter(() -> app.drag(workspace, center(part).x, center(part).y, center(part).x, stripY));
        assertEquals(2, workspace.getCompositionImageCount());
        assertEquals(1, workspace.getPendingAreaPartCount());
        // Dragging from near the strip's left end back into the frame restores the same part id,
        // not just any part.
        restitchAfter(() -> app.drag(workspace, 30, stripY, 100, 150));
        assertEquals(3, workspace.getCompositionImageCount());
        assertTrue(workspace.copyComposition().getPartIds().contains(partId));
        assertEquals(0, workspace.getPendingAreaPartCount());
    }

    @Test
    public void aDragEndsWhenItReturnsToItsStartOrIsCancelled() {
        PointF c = center(part(0));
        Bitmap old = workspace.getFinalBitmap();
        // A drag that moves 30 to the right and returns to its start ends in default mode and is
        // still followed by a restitch.
        AppDriver.send(workspace, android.view.MotionEvent.ACTION_DOWN, c.x, c.y);
        AppDriver.send(workspace, android.view.MotionEvent.ACTION_MOVE, c.x + 30, c.y);
        AppDriver.send(workspace, android.view.MotionEvent.ACTION_MOVE, c.x, c.y);
        AppDriver.send(workspace, android.view.MotionEvent.ACTION_UP, c.x, c.y);
        app.settle();
        assertEquals(WorkspaceMode.WorkspaceDefault, app.activity.getState());
        app.awaitStitch(workspace, old);
        restitchAfter(() -> {
            // A cancelled drag keeps the 30-pixel move it made before the cancel; the check allows
            // an error of 1.
            AppDriver.send(workspace, android.view.MotionEvent.ACTION_DOWN, c.x, c.y);
            AppDriver.send(workspace, android.view.MotionEvent.ACTION_MOVE, c.x + 30, c.y);
            AppDriver.send(workspace, android.view.MotionEvent.ACTION_CANCEL, c.x + 30, c.y);
        });
        assertEquals(c.x + 30, center(part(0)).x, 1);
    }

    @Test
    public void selectMoveAndRemoveAPart() {
        CollagePartView part = part(1);
        select(part);
        assertEquals(WorkspaceMode.PartSelected, app.activity.getState());
        // ActionTracker records the selection, and the rotate wheel exists while a part is
        // selected.
        assertTrue(ActionTracker.instance.hasDone(ActionTracker.UserAction.SelectedPart));
        assertNotNull(screen.getRotateWheelTool());
        // Waits until the part's first child shows a bitmap, so the photo has loaded before the
        // drag.
        app.await(() -> ((ImageView) part.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        RotatedRectF before = new RotatedRectF();
        before.initWithRotatedRect(part.getRotatedRect());
        // Dragging a selected part moves it by the finger's offset and ends the selection, back to
        // default mode.
        restitchAfter(() -> app.drag(workspace, center(part).x, center(part).y, center(part).x + 20, center(part).y + 10));
        assertEquals(before.getCenterX() + 20, part.getRotatedRect().getCenterX(), 1);
        assertEquals(WorkspaceMode.WorkspaceDefault, app.activity.getState());
        select(part);
        // Removing the selected part sends it to the pending strip.
        restitchAfter(() -> app.menu(MenuAction.RemoveSelected));
        assertEquals(2, workspace.getCompositionImageCount());
        assertEquals(1, workspace.getPendingAreaPartCount());
    }

    @Test
    public void scaleAndRotateASelectedPartThenDeselect() {
        CollagePartView part = part(2);
        select(part);
        float width = part.getRotatedRect().getSize().getWidth();
        PointF corner = part.getRotatedRect().lowerRight;
        // Dragging the lower-right corner 12 by 9 outward must grow the width by more than 5.
        app.drag(workspace, corner.x, corner.y, corner.x + 12, corner.y + 9);
        assertTrue(part.getRotatedRect().getSize().getWidth() > width + 5);
        width = part.getRotatedRect().getSize().getWidth();
        View wheel = screen.getRotateWheelTool();
        // Dragging the wheel from its right side down towards its lower edge turns the part away
        // from zero degrees.
        app.drag(wheel, wheel.getWidth() * 0.9f, wheel.getHeight() / 2f, wheel.getWidth() * 0.9f, wheel.getHeight() * 0.9f);
        assertNotEquals(0, part.getRotatedRect().getAngleInDegrees(), 1);
        // a rotated corner handle takes a touch near its own corner
        View handle = null;
        // The last visible ImageView child of the workspace is taken as the corner handle.
        for (int i = 0; i < workspace.getChildCount(); i++) {
            if (workspace.getChildAt(i) instanceof ImageView && workspace.getChildAt(i).getVisibility() == View.VISIBLE) {
                handle = workspace.getChildAt(i);
            }
        }
        float[] touch = {handle.getWidth() * 0.95f, handle.getHeight() * 0.95f};
        // The handle's matrix carries its rotation, so a point 95% across its unrotated box is
        // mapped to where it is drawn. Adding the handle's left and top gives workspace
        // coordinates.
        handle.getMatrix().mapPoints(touch);
        float x = handle.getLeft() + touch[0], y = handle.getTop() + touch[1];
        // The drag pushes outward along the line from the part's centre through the handle, by 30%
        // of that distance, which must enlarge the part again.
        app.drag(workspace, x, y, x + (x - center(part).x) * 0.3f, y + (y - center(part).y) * 0.3f);
        assertTrue(part.getRotatedRect().getSize().getWidth() > width + 5);
        width = part.getRotatedRect().getSize().getWidth();
        // A tap at (2,2), in the workspace's corner, deselects. The composition then holds exactly
        // the part's new rectangle.
        restitchAfter(() -> app.tap(workspace, 2, 2));
        assertEquals(WorkspaceMode.WorkspaceDefault, app.activity.getState());
        assertEquals(part.getRotatedRect(), workspace.copyComposition().getFrameForPart(part.getPartId()));
        select(part);
        PointF c = center(part);
        // Pinching finger spacing from 20 to 40 doubles the part's width. The part stays selected
        // until the next deselecting tap.
        pinch(c, 10, 20);
        assertEquals(WorkspaceMode.PartSelected, app.activity.getState());
        restitchAfter(() -> app.tap(workspace, 2, 2));
        assertEquals(width * 2, part.getRotatedRect().getSize().getWidth(), 2);
    }

    /**
     * Sends a two-finger pinch about center as raw events: one finger down, the second down, two
     * moves, the second finger up, a one-finger move and the last up. Each finger sits d away on
     * either side horizontally, so the spacing is 2d.
     */
    private void pinch(PointF center, float fromDistance, float toDistance) {
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent.PointerProperties[] properties = new android.view.MotionEvent.PointerProperties[2];
        android.view.MotionEvent.PointerCoords[] coords = new android.view.MotionEvent.PointerCoords[2];
        // The pointer index sits above bit 8 of the action, so 1 << 8 marks the second pointer
        // going down or up.
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << 8),
                android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE,
                android.view.MotionEvent.ACTION_POINTER_UP | (1 << 8), android.view.MotionEvent.ACTION_MOVE,
                android.view.MotionEvent.ACTION_UP};
        for (int step = 0; step < actions.length; step++) {
            // For fromDistance 10 and toDistance 20, d runs 10, 10, 15, 20, 20, 30, 20. The 30
            // comes after the second finger lifts, and the final width check expects that
            // lone-finger move to leave the doubled size unchanged.
            float d = step < 2 ? fromDistance : step == 2 ? (fromDistance + toDistance) / 2 : step == 5 ? toDistance + 10 : toDistance;
            for (int i = 0; i < 2; i++) {
                properties[i] = new android.view.MotionEvent.PointerProperties();
                properties[i].id = i;
                coords[i] = new android.view.MotionEvent.PointerCoords();
                coords[i].x = center.x + (i == 0 ? -d : d);
                coords[i].y = center.y;
            }
            // Only the first count entries of the arrays are sent, so the first event and the last
            // two carry pointer 0 alone.
            int count = step == 0 || step >= 5 ? 1 : 2;
            // Arguments after the coordinates are meta state, button state, x and y precision,
            // device id, edge flags, source and flags.
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, actions[step], count,
                    properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            workspace.dispatchTouchEvent(event);
            event.recycle();
        }
        app.settle();
    }

    private HighlightOverlayView hintAfter(int seconds) {
        // Advancing the main looper's clock runs any delayed posts due within that time. The first
        // HighlightOverlayView child of the screen is then returned, or null if there is none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof HighlightOverlayView) {
                return (HighlightOverlayView) screen.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void hintsAreShownOnceAndRemembered() {
        // With every part removed, a hint appears after 5 seconds, and DraggedFromPendingArea is
        // then counted as done.
        app.menu(MenuAction.RemoveAll);
        HighlightOverlayView hint = hintAfter(5);
        assertTrue(ActionTracker.instance.hasDone(ActionTracker.UserAction.DraggedFromPendingArea));
        // Tapping the hint takes it out of the view tree.
        app.tap(hint, 1, 1);
        assertNull(hint.getParent());
        // After a new layout no hint shows within 5 seconds, but one shows within the next 60,
        // after which SelectedPart counts as done.
        app.autoLayout();
        assertNull(hintAfter(5));
        assertNotNull(hintAfter(60));
        assertTrue(ActionTracker.instance.hasDone(ActionTracker.UserAction.SelectedPart));
        // Pausing and re-initialising ActionTracker must read back what was recorded. The looper
        // clock has moved 70 seconds in all, so time in default mode exceeds 60000 ms.
        app.controller.pause();
        ActionTracker.init(app.activity);
        assertTrue(ActionTracker.instance.hasDone(ActionTracker.UserAction.SelectedPart));
        assertFalse(ActionTracker.instance.hasDone(ActionTracker.UserAction.DraggedInsideWorkspace));
        assertTrue(ActionTracker.instance.trackTimeInMode(WorkspaceMode.WorkspaceDefault) > 60000);
    }

    @Test
    public void frameEditorEdgesBackAcceptAndAspect() {
        RectF frame = workspace.copyComposition().getCollageFrame();
        app.menu(MenuAction.StartFrameEditor);
        assertEquals(WorkspaceMode.FrameEditor, app.activity.getState());
        // Dragging the frame's right edge 40 left resizes the frame's own movable view, which is
        // keyed by PartId("", -1).
        app.drag(workspace, frame.right, frame.centerY(), frame.right - 40, frame.centerY());
        RotatedRectF frameView = workspace.getMovableView(new PartId("", -1)).getRotatedRect();
        assertEquals(frame.width() - 40, frameView.getSize().getWidth(), 1);
        // Back leaves the frame editor and restores the frame's original outer rectangle.
        app.activity.onBackPressed();
        app.settle();
        assertEquals(frame, frameView.getOuterRect());
        app.menu(MenuAction.StartFrameEditor);
        // Accept applies the same edge drag to the composition.
        restitchAfter(() -> {
            app.drag(workspace, frame.right, frame.centerY(), frame.right - 40, frame.centerY());
            app.menu(MenuAction.AcceptFrameChange);
        });
        assertEquals(frame.width() - 40, workspace.copyComposition().getCollageFrame().width(), 1);
        app.menu(MenuAction.StartFrameEditor);
        FrameSizeSelector selector = (FrameSizeSelector) screen.panel;
        // Picking the 1:1 item in the frame size panel makes the frame square, restitches and
        // returns to default mode.
        restitchAfter(() -> selector.itemViews.get(new com.renmeren.stitch.Size(1, 1)).getIconButton().performClick());
        RectF square = workspace.copyComposition().getCollageFrame();
        assertEquals(square.width(), square.height(), 1);
        assertEquals(WorkspaceMode.WorkspaceDefault, app.activity.getState());
    }

    @Test
    public void overlapToolRestitchesAtTheZoomLevel() {
        app.menu(MenuAction.StartOverlapTool);
        SeekBar seekBar = screen.panel.findViewById(R.id.seekBar);
        // The overlap bar starts at 120, and the composition's zoom level follows progress / 100.
        assertEquals(120, seekBar.getProgress());
        float width = part(0).getRotatedRect().getSize().getWidth();
        int left = seekBar.getPaddingLeft();
        // The tap lands three quarters of the way along the track between its paddings, which the
        // test expects to set 150.
        float x = left + (seekBar.getWidth() - left - seekBar.getPaddingRight()) * 0.75f;
        restitchAfter(() -> app.tap(seekBar, x, seekBar.getHeight() / 2f));
        assertEquals(150, seekBar.getProgress());
        assertEquals(1.5f, workspace.copyComposition().getZoomLevel(), 0.01f);
        // Part sizes scale with the zoom: going from 1.2 to 1.5 multiplies a width by 1.25, so 100
        // becomes 125.
        assertEquals(width * 1.5f / 1.2f, part(0).getRotatedRect().getSize().getWidth(), 1);
    }

    @Test
    public void undoRedoAndRemoveAll() {
        // Undo right after auto-layout returns all three photos to the pending strip and makes
        // redo available.
        app.find(R.id.undoButton).performClick();
        app.settle();
        assertEquals(0, workspace.getCompositionImageCount());
        assertEquals(3, workspace.getPendingAreaPartCount());
        assertTrue(app.find(R.id.redoButton).isEnabled());
        // Redo restitches all three parts, after which nothing is left to redo.
        restitchAfter(() -> app.find(R.id.redoButton).performClick());
        assertEquals(3, workspace.getCompositionImageCount());
        assertFalse(app.find(R.id.redoButton).isEnabled());
        // Removing all parts leaves no final bitmap.
        app.menu(MenuAction.RemoveAll);
        assertEquals(0, workspace.getCompositionImageCount());
        assertEquals(3, workspace.getPendingAreaPartCount());
        assertNull(workspace.getFinalBitmap());
    }

    @Test
    public void backGoesToTheBrowserWithTheParts() {
        select(part(0));
        // With a part selected, the first back only deselects; the second leaves for the photo
        // browser.
        app.activity.onBackPressed();
        app.settle();
        assertEquals(WorkspaceMode.WorkspaceDefault, app.activity.getState());
        app.activity.onBackPressed();
        app.settle();
        assertTrue(app.activity.currentView instanceof PhotoBrowserScreen);
        assertEquals(6, ((PhotoBrowserScreen) app.activity.currentView).getMaxAdditionalPartCount());
    }
}
