/*
 * Exports a collage as a JPEG and opens the system share chooser. setOriginalComposition keeps a
 * clone of the composition and labels each size radio button with the pixel size that max edge
 * would give. The StartExport command builds a Stitcher capped at the chosen max edge and runs an
 * ExportTask on a single background thread. The task is the stitcher's progress handler. It writes
 * the result to a temp file in the external cache, turns that file into a shareable URI, and hides
 * the progress bar with runOnUiThread. Failures show a toast.
 */
package com.renmeren.crossfade;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.renmeren.crossfade.basic.R;
import com.renmeren.stitch.Log;
import com.renmeren.stitch.Quality;
import com.renmeren.stitch.Size;
import com.renmeren.stitch.StitchCompositionF;
import com.renmeren.stitch.StitchProgressHandler;
import com.renmeren.stitch.Stitcher;
import com.renmeren.stitch.StitcherOutput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExportCollageScreen extends ToolScreen {
    StitchCompositionF composition;
    Stitcher stitcher;
    ProgressBar progressBar;
    LinearLayout sizeSelector;
    /**
     * One worker thread, so exports run one at a time in the order they are queued. It is shut
     * down when the view is detached, and after that execute rejects new tasks.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Linked maps keep the order small, medium, large. setOriginalComposition relies on that order
     * when it hides duplicate sizes.
     */
    private Map<Integer, Integer> maxEdgeByRadioId = new LinkedHashMap<Integer, Integer>();
    private Map<Integer, String> labelByRadioId = new LinkedHashMap<Integer, String>();

    public ExportCollageScreen(Context context) {
        this(context, null);
    }

    public ExportCollageScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExportCollageScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout must be inflated before initToolView and the findViewById calls, because they
        // look up its children.
        inflate(context, R.layout.export_collage_screen, this);
        initToolView();
        initSizeOptions();
        progressBar = findViewById(R.id.indeterminateBar);
        progressBar.setVisibility(View.INVISIBLE);
        sizeSelector = findViewById(R.id.exportSizeSelector);
    }

    private void shareImage(Uri imageUri) {
        Intent shareIt = new Intent(Intent.ACTION_SEND);
        shareIt.setType("image/jpeg");
        shareIt.putExtra(Intent.EXTRA_STREAM, imageUri);
        getContext().startActivity(Intent.createChooser(shareIt, "Share Image"));
    }

    private void initSizeOptions() {
        maxEdgeByRadioId.put(R.id.radioSmall, 800);
        maxEdgeByRadioId.put(R.id.radioMedium, 2400);
        maxEdgeByRadioId.put(R.id.radioLarge, 4800);
        Resources r = getResources();
        labelByRadioId.put(R.id.radioSmall, r.getString(R.string.size_small));
        labelByRadioId.put(R.id.radioMedium, r.getString(R.string.size_medium));
        labelByRadioId.put(R.id.radioLarge, r.getString(R.string.size_large));
    }

    private void startExport() {
        RadioGroup rg = findViewById(R.id.radioExportSize);
        // The checked button's id selects the max edge from maxEdgeByRadioId; for example,
        // radioMedium gives a 2400-pixel cap.
        Integer rbId = rg.getCheckedRadioButtonId();

        this.stitcher = new Stitcher();
        stitcher.setCollageMaxEdge(maxEdgeByRadioId.get(rbId));
        stitcher.setQuality(Quality.High);
        stitcher.setShouldGenerateContributorMap(false);
        // The stitcher field is set before the task is queued, and the task reads that field when
        // it runs on the worker thread.
        Runnable stitchTask = new ExportTask(this.composition, "startExportingCollage");
        progressBar.setVisibility(View.VISIBLE);
        executor.execute(stitchTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops new exports from being accepted; an export that is already running may still
        // finish.
        executor.shutdown();
    }

    @Override
    protected void onCommand(MenuAction command) {
        if (command == MenuAction.StartExport) {
            startExport();
        }
    }

    /**
     * Refreshes button enable/disable states.
     */
    @Override
    void setToolStates(Map<MenuAction, ButtonWithText> toolStates) {
    }

    public void setOriginalComposition(StitchCompositionF originalCollage) {
        // The clone, not the argument, is what startExport hands to the ExportTask.
        this.composition = (StitchCompositionF) originalCollage.clone();
        // lastWidth starts at 0, so the first option is shown unless its width is 0. A later
        // option is hidden when its expected width equals the last shown width. For example, if a
        // small collage gives the same width for 2400 and 4800, the Large button is hidden.
        int lastWidth = 0;
        for (Map.Entry<Integer, Integer> entry : maxEdgeByRadioId.entrySet()) {
            Integer id = entry.getKey();
            Integer maxEdge = entry.getValue();
            Size size = originalCollage.getExpectedSizeForMaxEdge(maxEdge);
            RadioButton rb = sizeSelector.findViewById(id);
            if (size.getWidth() == lastWidth) {
                rb.setVisibility(View.GONE);
            } else {
                // Shows the size label with the expected pixel size on a second line.
                rb.setText(labelByRadioId.get(id) + "\n" + size.toString());
                rb.setVisibility(View.VISIBLE);
                lastWidth = size.getWidth();
            }
        }
    }

    /**
     * Runs one stitch on the worker thread and receives that stitch's callbacks; taskName appears
     * only in the failure log.
     */
    public class ExportTask implements Runnable, StitchProgressHandler {
        protected final StitchCompositionF composition;
        protected final String taskName;

        ExportTask(StitchCompositionF composition, String taskName) {
            this.composition = composition;
            this.taskName = taskName;
        }

        @Override
        public void run() {
            // Registers this task so the stitcher's failure and completion callbacks come back to
            // it.
            stitcher.setEventHandler(this);
            final int backgroundColor = Color.WHITE;
            // Split into channels because setColorForMissingPixels takes separate components;
            // white gives 255, 255, 255.
            int red = Color.red(backgroundColor);
            int green = Color.green(backgroundColor);
            int blue = Color.blue(backgroundColor);
            stitcher.setColorForMissingPixels(red, green, blue);
            stitcher.stitch(composition);
        }

        @Override
        public void stitchFailed(final String message) {
            // The cast requires this view's context to be the MainActivity, whose runOnUiThread
            // posts the toast and progress-bar change.
            final MainActivity activity = (MainActivity) getContext();
            // Hide progress bar and show Toast
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast toast = Toast.makeText(activity.getApplicationContext(),
                            message, Toast.LENGTH_LONG);
                    toast.show();
                    Log.e("ANDROID_STITCH", "stitchFailed for " + taskName
                            + ", exception=" + message);
                }
            });
        }

        @Override
        public void stitchCompleted(final Bitmap bitmap, final StitcherOutput output) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // JPEG at quality 90, which matches the image/jpeg type that shareImage declares.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            final MainActivity activity = (MainActivity) getContext();
            // Write bitmap to a temp file and get a URI for sharing it
            Uri outputUri = null;
            try {
                // createTempFile creates a uniquely named empty file, prefixed crossfade_export,
                // in the app's external cache directory.
                File outFile = File.createTempFile(
                        "crossfade_export", ".jpg", getContext().getApplicationContext().getExternalCacheDir());
                outFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(outFile);
                // Closing in finally releases the stream even if the write throws; the IOException
                // then reaches the catch below.
                try {
                    fos.write(bos.toByteArray());
                } finally {
                    fos.close();
                }
                // FileProvider generates content:// URIs on API level 24 or higher;
                // lower API levels use a file:// URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The authority string must match a FileProvider registered for the app, or
                    // getUriForFile throws.
                    outputUri = FileProvider.getUriForFile(
                            activity, "com.renmeren.crossfade.basic.provider", outFile);
                } else {
                    outputUri = Uri.parse("file://" + outFile.getCanonicalPath());
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On an I/O error, the failure path shows a toast and hides the bar, and outputUri
                // stays null, so nothing is shared.
                stitchFailed(e.toString());
            }
            final Uri uri = outputUri;
            // Dismiss indeterminateBar and get sharing
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
            // Sharing happens only when a URI was produced, and shareImage is called directly from
            // this callback.
            if (uri != null) {
                shareImage(uri);
            }
        }

        @Override
        public void tilesArranged(StitchCompositionF compositionResult) {
            // do nothing
        }

    }
}
