/*
 * Runs the app's screens as a state machine over WorkspaceMode. setState records the mode with
 * ActionTracker, and when needed applyState builds or reuses a screen and shows it through
 * showView, which keeps currentView matched to the content view. Collage parts travel between
 * screens by moving part views from one pending-parts strip into the next. A single
 * WorkspaceScreen is created lazily and kept until resetSelectionView drops it. Back presses step
 * the mode back toward the browser.
 */
package com.renmeren.crossfade;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renmeren.crossfade.basic.R;
import com.renmeren.stitch.FileResourceLoader;
import com.renmeren.stitch.Global;
import com.renmeren.stitch.IResourceLoader;
import com.renmeren.stitch.Log;
import com.renmeren.stitch.MemoryCacheResourceLoader;
import com.renmeren.stitch.MultiLevelResourceLoader;
import com.renmeren.stitch.PartId;
import com.renmeren.stitch.Size;
import com.renmeren.stitch.StitcherUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class MainActivity extends Activity {
    private WorkspaceMode state = WorkspaceMode.Unknown;
    private WorkspaceScreen workspace;
    /**
     * Screen last passed to showView; the transition methods find their child views inside it or
     * cast it to the screen type of the current mode.
     */
    View currentView;

    private void setupResourceLoaders(Context context) {
        // Loaders go to MultiLevelResourceLoader in this order: memory cache,
        // CouchbaseResourceLoader, then FileResourceLoader; the result becomes the global loader
        // that showPartEditor later reads through Global.
        ArrayList<IResourceLoader> loaders = new ArrayList<>();
        loaders.add(new MemoryCacheResourceLoader());
        loaders.add(new CouchbaseResourceLoader(context));
        loaders.add(new FileResourceLoader());
        Global.setResourceLoader(new MultiLevelResourceLoader(loaders));
    }

    static {
        // Runs once when the class loads, before any instance exists, so the native library is
        // loaded before StitcherUtil's platform setup and before onCreate.
        System.loadLibrary("native-lib");
        StitcherUtil.initPlatform();
    }

    private void showView(View view) {
        setContentView(view);
        currentView = view;
    }

    private void transferParts(View oldView, View newView,
                               boolean editableAfterTransfer) {
        PendingPartsView oldPendingPartsView = oldView.findViewById(R.id.pending_parts_view);
        PendingPartsView newPendingPartsView = newView.findViewById(R.id.pending_parts_view);
        LinearLayout oldPartsContainer = oldPendingPartsView
                .getPartsContainer();
        LinearLayout newPartsContainer = newPendingPartsView
                .getPartsContainer();
        // Always takes child 0 until the old strip is empty, which keeps the parts in order; each
        // view is removed first because an Android view can have only one parent.
        while (oldPartsContainer.getChildCount() > 0) {
            CollagePartView partView = (CollagePartView) oldPartsContainer
                    .getChildAt(0);
            oldPartsContainer.removeView(partView);
            newPartsContainer.addView(partView);
            partView.setEditable(editableAfterTransfer);
        }
    }

    private void copyRawResources() {
        // Each public field of TemplateIds names a raw resource: its name plus .bin is the target
        // file, and its static int value is the resource id.
        Field[] fields = TemplateIds.class.getFields();
        byte[] buffer = new byte[1024];
        for (Field field : fields) {
            String filename = field.getName() + ".bin";
            try {
                if (StitcherUtil.documentFileExists(filename)) {
                    continue;
                }
                int id = field.getInt(null);
                InputStream in = getResources().openRawResource(id);
                File file = StitcherUtil.getDocumentFile(filename, false);
                FileOutputStream out = new FileOutputStream(file);
                // Copies in 1 KB chunks until read returns -1 at end of stream, writing only the
                // numRead bytes of each chunk.
                while (true) {
                    int numRead = in.read(buffer);
                    if (numRead == -1) {
                        break;
                    }
                    out.write(buffer, 0, numRead);
                }
                out.close();
                in.close();
            } catch (IOException e) {
                Log.e("ANDROID_TEMPLATES", "Copying " + filename + " failed: " + e);
            } catch (IllegalAccessException e) {
            }
        }
    }

    private void initProfileDirectory() {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File dir = cw.getDir("profile", Context.MODE_PRIVATE);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The directory is registered before copyRawResources, which checks for and writes its
        // files through StitcherUtil's document-file calls.
        StitcherUtil.setAppDocsDirectory(dir);
        copyRawResources();
    }

    final void startUiTimer() {
        UiCountdownTimer timer =
                new UiCountdownTimer(this, 60000L, 5000L);
        timer.start();
    }

    private void showPartEditor() {
        WorkspaceLayout workspace = currentView.findViewById(R.id.workspaceView);
        EditState viewState = workspace.getSelectedView();

        // Editing needs a selected collage part; any other selection, or none, is rejected with
        // IllegalArgumentException.
        if (!(viewState instanceof CollagePartView)) {
            throw new IllegalArgumentException();
        }
        CollagePartView partView = (CollagePartView) viewState;
        workspace.clearSelection(false);
        OutlineEditorScreen outlineEditorScreen = new OutlineEditorScreen(this);
        outlineEditorScreen.setCollagePartView(partView);
        outlineEditorScreen.applyFeatures(Global.getResourceLoader()
                .loadImageFeatures(partView.getPartId().imageId(), true), true);
        showView(outlineEditorScreen);
    }

    private void showExportedImage() {
        CrossfadeWorkspaceView workspaceView = currentView.findViewById(R.id.workspaceView);
        ExportCollageScreen collageScreen = new ExportCollageScreen(this);
        ImageView view = collageScreen.findViewById(R.id.exportedImage);
        Bitmap bitmap = workspaceView.getFinalBitmap();
        view.setImageBitmap(bitmap);
        PercentageLayout.PercentageLayoutParams params = (PercentageLayout.PercentageLayoutParams) view
                .getLayoutParams();
        params.size = new Size(bitmap.getWidth(), bitmap.getHeight());
        view.setLayoutParams(params);
        collageScreen.setOriginalComposition(workspaceView.copyComposition());
        showView(collageScreen);
    }

    private void showWorkspaceDefault() {
        WorkspaceScreen workspaceScreen = getWorkspace();
        // Coming from the browser, the pending parts move back into the cached workspace as
        // read-only before it is shown and restitched.
        transferParts(currentView, workspaceScreen, false);
        showView(workspaceScreen);
        workspaceScreen.restitch();
    }

    private void closePartEditor() {
        // Must run while the outline editor is still currentView; the part id is read from it
        // before showView switches to the workspace.
        OutlineEditorScreen outlineEditorScreen =
                (OutlineEditorScreen) currentView;
        PartId partId = outlineEditorScreen.getCollagePartView().getPartId();
        WorkspaceScreen workspaceScreen = getWorkspace();
        showView(workspaceScreen);
        CrossfadeWorkspaceView workspaceView = workspaceScreen.findViewById(R.id.workspaceView);
        boolean accepted = outlineEditorScreen.isAccepted();
        // Accepting releases the part's image through CollagePartView.releaseImage and commits the
        // composition; cancelling only shows the final image.
        if (accepted) {
            CollagePartView.releaseImage(partId.imageId());
            workspaceView.commitComposition();
        } else {
            workspaceView.showFinalImage();
        }
    }

    WorkspaceScreen getWorkspace() {
        // Created on first use and reused afterwards, so the same WorkspaceScreen instance is
        // shown on each return until resetSelectionView clears this field.
        if (workspace == null) {
            workspace = new WorkspaceScreen(this);
        }
        return workspace;
    }

    void setState(WorkspaceMode newState) {
        // Setting the current mode again does nothing, not even a tracker update.
        if (state.equals(newState)) {
            return;
        }
        ActionTracker.instance.setState(newState);
        // applyState runs only when the old and new modes differ in changesScreen(), and before
        // state is assigned, because its branches read the old mode to pick the transition.
        if (state.changesScreen() != newState.changesScreen()) {
            applyState(newState);
        }
        this.state = newState;
        if (currentView instanceof ToolScreen) {
            ToolScreen toolScreen = (ToolScreen) currentView;
            toolScreen.setState(state);
            toolScreen.refreshTools();
        }
    }

    public WorkspaceMode getState() {
        return state;
    }

    void applyState(WorkspaceMode newState) {
        PercentageLayout layout;
        // Each branch either shows a screen itself and returns, or leaves layout for the showView
        // call at the end; modes matching no branch change nothing.
        if (newState.isBrowser()) {
            PhotoBrowserScreen browserScreen = new PhotoBrowserScreen(this);
            layout = browserScreen;
            if (state.isWorkspace()) {
                transferParts(currentView, browserScreen, true);
                browserScreen.attachTouchListeners();
                browserScreen.loadImages();
                browserScreen.refreshSelectionCounts();
                CrossfadeWorkspaceView workspaceView = currentView.findViewById(R.id.workspaceView);
                // The browser may select only as many images as the composition leaves room for:
                // with a maxPartCount of 8 and 3 images already composed, 5 more can be picked.
                int maxSelected =
                        LayoutUtil.maxPartCount
                                - workspaceView.getCompositionImageCount();
                browserScreen.setMaxItemsSelectable(maxSelected);
            } else {
                browserScreen.setMaxItemsSelectable(LayoutUtil.maxPartCount);
            }
            browserScreen.updateDoneButton();
        } else if (newState.isWorkspace()) {
            // Returning from the browser or the part editor has its own handling; any other origin
            // just shows the cached workspace.
            if (state.isBrowser()) {
                showWorkspaceDefault();
                return;
            } else if (state.isPartEditing()) {
                closePartEditor();
                return;
            }
            layout = getWorkspace();
        } else if (newState.isExporting()) {
            showExportedImage();
            return;
        } else if (newState.isPartEditing()) {
            showPartEditor();
            return;
        } else {
            return;
        }
        showView(layout);
    }

    void resetSelectionView() {
        if (!(currentView instanceof PhotoBrowserScreen)) {
            return;
        }
        PhotoBrowserScreen browserScreen =
                (PhotoBrowserScreen) currentView;
        browserScreen.clearParts();
        // Dropping the cached workspace makes the next getWorkspace call build a fresh one, while
        // the browser's parts are cleared and its limit reset to the full maxPartCount.
        this.workspace = null;
        browserScreen.loadImages();
        browserScreen.refreshSelectionCounts();
        browserScreen.setMaxItemsSelectable(LayoutUtil.maxPartCount);
    }

    @Override
    public void onBackPressed() {
        // Editor and export return to the workspace, the workspace returns to the browser, the
        // frame editor first reverts its frame, and tool modes fall back to the default workspace;
        // any other mode uses the default back behaviour.
        if (state.isPartEditing() || state.isExporting()) {
            setState(WorkspaceMode.WorkspaceDefault);
        } else if (state == WorkspaceMode.WorkspaceDefault) {
            setState(WorkspaceMode.BrowserView);
        } else if (state == WorkspaceMode.FrameEditor) {
            CrossfadeWorkspaceView workspaceView = currentView.findViewById(R.id.workspaceView);
            workspaceView.revertFrame();
            setState(WorkspaceMode.WorkspaceDefault);
        } else if (state == WorkspaceMode.OverlapTool ||
                state == WorkspaceMode.PartSelected) {
            setState(WorkspaceMode.WorkspaceDefault);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionTracker.init(this);
        initProfileDirectory();
        setupResourceLoaders(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        LayoutUtil.setScreenSize(metrics.widthPixels, metrics.heightPixels);
        ActivityManager activityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo =
                new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        LayoutUtil.availableMemory = memoryInfo.availMem;
        Log.d("ANDROID_STITCH", "availableMemory=" + memoryInfo.threshold);
        setState(WorkspaceMode.BrowserView);
        startUiTimer();
    }

    @Override
    public void onLowMemory() {
        Log.d("ANDROID_MEMORY", "onLowMemory");
        CollagePartView.trimMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActionTracker.instance.pause();
        ActionTracker.instance.save();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On resume the current mode is reported to the tracker again, and the browser reloads its
        // images.
        ActionTracker.instance.setState(state);
        if (state.isBrowser()) {
            ((PhotoBrowserScreen) currentView).loadImages();
        }
    }
}
