/*
 * Starts Crossfade under Robolectric on a 400x720 dp screen, saves a screenshot of it and prints
 * the visible views as an indented tree. It uses the folder named by the photos system property;
 * without it, it first writes five sample photos into target/sample-photos. AppDriver starts the
 * app over that folder. The test then waits until the thumbnail grid has cells and every cell
 * shows a decoded bitmap. Only then does it take the screenshot and walk the view hierarchy from
 * the activity's current view.
 */
package com.renmeren.crossfade;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmeren.crossfade.basic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts Crossfade under Robolectric over a folder of photos
 * (-Dphotos=DIR, else a few sample photos in two folders), saves target/screen.png and prints what
 * the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        String folder = System.getProperty("photos");
        // The sample folder is filled only when no folder was given, so a user's own photo folder
        // is never written to.
        File photos = folder != null ? new File(folder) : new File("target/sample-photos");
        if (folder == null) {
            int[] colors = {0xFFE53935, 0xFF43A047, 0xFF1E88E5, 0xFFFDD835, 0xFF8E24AA};
            for (int i = 0; i < colors.length; i++) {
                // Photos 0 to 2 go into Beach and photos 3 and 4 into Family, so there are two
                // buckets. Widths alternate with i % 2, so photo 0 is 640 and photo 1 is 800. Each
                // photo's time is one minute after the previous one, so the photos have a fixed
                // order by time.
                AppDriver.writePhoto(new File(photos, i < 3 ? "Beach" : "Family"), "photo" + i + ".jpg",
                        colors[i], 640 + 160 * (i % 2), 480, 1700000000000L + i * 60000L);
            }
        }
        AppDriver app = AppDriver.start(photos);
        GridView grid = app.find(R.id.thumbnailGrid);
        // The count check is needed because allThumbnailsShown returns true for an empty grid, and
        // then the screenshot could be taken before any cell exists.
        app.await(() -> grid.getChildCount() > 0 && allThumbnailsShown(grid));
        Bitmap screen = app.screenshot();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen (" + screen.getWidth() + "x" + screen.getHeight() + ") saved to target/screen.png");
        // Printing starts from the activity's current view, so only the screen now on display is
        // described.
        describe(app.activity.currentView, "");
    }

    /**
     * True only when every child cell's image view holds a BitmapDrawable, which means a thumbnail
     * has been decoded and set. Cells that still show a placeholder or no drawable make it false.
     */
    private static boolean allThumbnailsShown(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView image = grid.getChildAt(i).findViewById(R.id.imageView);
            if (!(image.getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
        }
        return true;
    }

    private static void describe(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all of its children, so hidden
        // screens add no lines.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = view.getClass().getSimpleName();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof GridView) {
            // getCount is the number of adapter items, so it also counts photos whose cells are
            // scrolled out of view. A grid with seven items prints "GridView, 7 photos".
            line += ", " + ((GridView) view).getCount() + " photos";
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            line += " showing a " + bitmap.getWidth() + "x" + bitmap.getHeight() + " picture";
        }
        System.out.println(indent + line);
        if (view instanceof ViewGroup && !(view instanceof TextView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
