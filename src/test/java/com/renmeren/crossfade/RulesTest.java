/*
 * Unit-level checks that start no activity: RotatedRectF edge and corner moves against bounds, its
 * rotation and hit test, UndoHistory's push, undo and redo with duplicates, and which
 * WorkspaceMode values change the screen or count as workspace modes.
 */
package com.renmeren.crossfade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;

import com.renmeren.stitch.ResizeHandle;
import com.renmeren.stitch.RotatedRectF;
import com.renmeren.stitch.SizeF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the workspace jobs rest on: geometry, undo history and the modes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void edgeMovesStayInBoundsAndKeepASizeWhileCornersScale() {
        RotatedRectF rect = new RotatedRectF();
        // Starts as a 40x30 rectangle centred at (30,25).
        rect.initWithRectangle(new RectF(10, 10, 50, 40));
        RectF bounds = new RectF(0, 0, 60, 60);
        // Moving the right edge 5 keeps it at 55, inside the 60-wide bounds.
        rect.moveEdgeOrCornerBy(ResizeHandle.MoveEdgeRight, 5, 0, bounds);
        assertEquals(new RectF(10, 10, 55, 40), rect.getOuterRect());
        // Moving right 10 more would reach 65, past the bounds. Moving the top down 30 would meet
        // the bottom at 40 and leave no height. Both moves are refused and the rectangle is
        // unchanged.
        rect.moveEdgeOrCornerBy(ResizeHandle.MoveEdgeRight, 10, 0, bounds);
        rect.moveEdgeOrCornerBy(ResizeHandle.MoveEdgeTop, 0, 30, bounds);
        assertEquals(new RectF(10, 10, 55, 40), rect.getOuterRect());
        // Moving the top down 20 leaves a height of 10, so it is accepted.
        rect.moveEdgeOrCornerBy(ResizeHandle.MoveEdgeTop, 0, 20, bounds);
        assertEquals(new RectF(10, 30, 55, 40), rect.getOuterRect());
        rect.initWithRectangle(new RectF(10, 10, 50, 40));
        // Scaling from the lower-right corner mirrors the move around the centre, which would
        // spread past the 0..60 bounds, so it is refused.
        rect.moveEdgeOrCornerBy(ResizeHandle.ScaleLowerRight, 20, 15, bounds);
        assertEquals(new RectF(10, 10, 50, 40), rect.getOuterRect());
        // With null bounds the same move is applied: the centre stays at (30,25), width 40 + 2 *
        // 20 = 80 and height 30 + 2 * 15 = 60.
        rect.moveEdgeOrCornerBy(ResizeHandle.ScaleLowerRight, 20, 15, null);
        assertEquals(new PointF(30, 25), rect.getCenter());
        assertEquals(80, rect.getSize().getWidth(), 0.01f);
        assertEquals(60, rect.getSize().getHeight(), 0.01f);
    }

    @Test
    public void rotationIsAboutTheCenterAndContainsPointFollowsIt() {
        // A 40x20 rectangle turned 90 degrees about (50,50) spans x 40..60 and y 30..70. Its size
        // still reports the unrotated width of 40, (50,65) falls inside and (65,50) outside.
        RotatedRectF rect = RotatedRectF.rectWithCenter(new PointF(50, 50), new SizeF(40, 20), 0, 90);
        assertEquals(90, rect.getAngleInDegrees(), 0.01f);
        assertEquals(50, rect.getCenterX(), 0.01f);
        assertEquals(40, rect.getSize().getWidth(), 0.01f);
        assertTrue(rect.containsPoint(50, 65));
        assertFalse(rect.containsPoint(65, 50));
    }

    @Test
    public void undoHistoryStepsThroughDistinctStates() {
        UndoHistory<String> history = new UndoHistory<>();
        // Pushing an equal state twice adds no step, so there is nothing to undo.
        history.push("a");
        history.push("a");
        assertFalse(history.canUndo());
        history.push("b");
        history.push("c");
        // With states a, b, c, undo walks back to b and then a.
        assertEquals("b", history.undo());
        assertEquals("a", history.undo());
        assertFalse(history.canUndo());
        assertEquals("b", history.redo());
        // Pushing d after a redo drops the redo branch (c), and undo from d returns b.
        history.push("d");
        assertFalse(history.canRedo());
        assertEquals("b", history.undo());
    }

    @Test
    public void onlyTheBrowserOutlineEditorAndExportSwapTheScreen() {
        for (WorkspaceMode mode : WorkspaceMode.values()) {
            // Only these three modes have their own screen; every other mode except Unknown is a
            // workspace mode. The mode's name labels a failing assertion.
            boolean ownScreen = mode == WorkspaceMode.BrowserView || mode == WorkspaceMode.OutlineEditorView
                    || mode == WorkspaceMode.ExportView;
            assertEquals(mode.name(), ownScreen, mode.changesScreen());
            assertEquals(mode.name(), !ownScreen && mode != WorkspaceMode.Unknown, mode.isWorkspace());
        }
    }
}
