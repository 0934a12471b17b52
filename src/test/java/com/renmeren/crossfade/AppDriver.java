package com.renmeren.crossfade;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.renmeren.crossfade.basic.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import standin.MediaProviderStandIn;

/**
 * Does the phone's part for the tests and the start command: the user's photos behind the media
 * provider stand-in, the storage permission granted, MainActivity driven through its lifecycle,
 * and touches on its views.
 */
class AppDriver {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Writes a photo of one colour with a white square in its middle. */
    static File writePhoto(File folder, String name, int color, int width, int height, long takenMillis) throws IOException {
        // The folder may already exist, so the result is ignored.
        folder.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // The white square spans the middle fifth: on 64x48 it covers x 25.6 to 38.4 and y 19.2 to
        // 28.8.
        new Canvas(bitmap).drawRect(width * 0.4f, height * 0.4f, width * 0.6f, height * 0.6f, paint);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The file time is the photo's taken time; the browser lists newest first by it.
        file.setLastModified(takenMillis);
        return file;
    }

    /** Starts the app over the photos below the folder, as the phone does. */
    static AppDriver start(File photos) {
        Application application = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY).root = photos;
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's native graphics can fail or deadlock when first used on several threads at once
        Bitmap photo = MediaStore.Images.Thumbnails.getThumbnail(application.getContentResolver(), 1,
                MediaStore.Images.Thumbnails.MINI_KIND, null);
        // Decoding, scaling and copying pixels of a 2x2 crop exercises the graphics once on this
        // thread before the app starts its loaders.
        Bitmap.createBitmap(photo, 0, 0, 2, 2, new Matrix(), true).copyPixelsToBuffer(ByteBuffer.allocateDirect(16));
        // Animations off, as in the phone's developer options: their frames would move the app's clock while tests wait
        ValueAnimator.setDurationScale(0);
        AppDriver driver = new AppDriver();
        // Runs the whole lifecycle up to visible, so the views get laid out and the grids fill.
        driver.controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        driver.activity = driver.controller.get();
        driver.settle();
        return driver;
    }

    /** Lets the UI thread and the background work run for a moment of real time; the app's clock stays. */
    void settle() {
        // Ten rounds of idling and 20 ms pauses give the loader threads about 200 ms of real time
        // to post their results.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(20_000_000);
        }
        // Runs what the loaders posted during the last pause.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread until the condition holds, waiting in real time; the app's clock stays. */
    void await(BooleanSupplier condition) {
        // Gives up after 30 s of real time rather than hanging the test run.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
        // Lets work started by the condition's change finish too.
        settle();
    }

    /** Picks the first photos of the grid and opens the workspace with them. */
    WorkspaceScreen openWorkspace(int photoCount) {
        GridView grid = find(R.id.thumbnailGrid);
        // The grid has item views only once its adapter is filled and it is laid out.
        await(() -> grid.getChildCount() >= photoCount);
        for (int i = 0; i < photoCount; i++) {
            grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
        }
        find(R.id.doneSelectingButton).performClick();
        settle();
        return (WorkspaceScreen) activity.currentView;
    }

    /** Clicks a command of the current screen's tool view. */
    void menu(MenuAction action) {
        ToolScreen screen = (ToolScreen) activity.currentView;
        screen.toolView.getToolButtons(activity.getState()).get(action).getIconButton().performClick();
        settle();
    }

    /** Clicks Auto layout and waits for the stitched collage. */
    CrossfadeWorkspaceView autoLayout() {
        CrossfadeWorkspaceView workspace = find(R.id.workspaceView);
        Bitmap old = workspace.getFinalBitmap();
        menu(MenuAction.AutoLayout);
        awaitStitch(workspace, old);
        return workspace;
    }

    /** Waits until the workspace shows a collage other than the given one. */
    void awaitStitch(CrossfadeWorkspaceView workspace, Bitmap old) {
        await(() -> workspace.getFinalBitmap() != null && workspace.getFinalBitmap() != old);
    }

    <T extends View> T find(int id) {
        return activity.currentView.findViewById(id);
    }

    static void send(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal; no meta keys are held.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Touches the view at (x, y) in its own coordinates and lifts the finger. */
    void tap(View view, float x, float y) {
        send(view, MotionEvent.ACTION_DOWN, x, y);
        send(view, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** Drags a finger over the view from one point to another, in steps. */
    void drag(View view, float x1, float y1, float x2, float y2) {
        send(view, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            // Ten moves, the last on the end point: from x 0 to 100 the moves go 10, 20, ... 100.
            send(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        send(view, MotionEvent.ACTION_UP, x2, y2);
        settle();
    }

    /** Draws the activity's window. */
    Bitmap screenshot() {
        View root = activity.getWindow().getDecorView();
        // The decor view must be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
