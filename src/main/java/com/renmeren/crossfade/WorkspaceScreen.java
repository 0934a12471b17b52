/*
 * Tool screen for the collage workspace. It inflates the workspace layout, wires the undo, redo
 * and share buttons, swaps the tool panel for each mode, and sends menu commands either to the
 * workspace view or into a mode switch. Stitching runs on a single-thread executor: startStitch
 * stamps each composition with a rising id from operationCounter, and the worker stitches it only
 * while that id is still the newest, so a burst of edits collapses to the latest one. Stitcher
 * callbacks are forwarded to the UI thread through runOnUiThread. A periodic onTick shows at most
 * one usage hint per call, based on what the user has not done yet.
 */
package com.renmeren.crossfade;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renmeren.crossfade.basic.R;
import com.renmeren.stitch.Log;
import com.renmeren.stitch.PartId;
import com.renmeren.stitch.RotatedRectF;
import com.renmeren.stitch.Size;
import com.renmeren.stitch.StitchCompositionF;
import com.renmeren.stitch.StitchProgressHandler;
import com.renmeren.stitch.Stitcher;
import com.renmeren.stitch.StitcherOutput;
import com.renmeren.stitch.StitcherUtil;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class WorkspaceScreen extends ToolScreen {

    private Stitcher stitcher;
    /**
     * Time of the latest startStitch call; nothing in this class reads it back.
     */
    long startTimeMillis;

    private ImageButton undoButton;
    private ImageButton redoButton;
    private ImageButton shareButton;

    /**
     * A single worker thread means stitch tasks run one after another, in the order they were
     * submitted.
     */
    private ExecutorService executor =
            Executors.newFixedThreadPool(1);

    /**
     * Id of the newest requested stitch. It is incremented on the UI thread and compared on the
     * worker thread, which is why it is atomic.
     */
    AtomicLong operationCounter = new AtomicLong(0);

    CrossfadeWorkspaceView workspaceView;
    ProgressBar progressBar;

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBarListener(this);

    public WorkspaceScreen(Context context) {
        this(context, null);
    }

    public WorkspaceScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WorkspaceScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflate first, because every findViewById below looks up a child of this layout.
        inflate(context, R.layout.workspace_screen, this);
        initToolView();
        workspaceView = findViewById(R.id.workspaceView);
        workspaceView.setWorkspaceScreen(this);
        // The layout preview never creates the Stitcher, so stitcher stays null there.
        if (!isInEditMode()) {
            stitcher = new Stitcher();
            // The longest output edge is the larger of 80% of the screen height and the full
            // screen width. For example, 1920 high by 1080 wide gives max(1536, 1080) = 1536.
            stitcher.setCollageMaxEdge(Math.max((int) (0.8f * LayoutUtil.screenHeight), LayoutUtil.screenWidth));
            stitcher.setShouldGenerateContributorMap(true);
        }

        progressBar = findViewById(R.id.indeterminateBar);
        progressBar.setVisibility(INVISIBLE);

        undoButton = findViewById(R.id.undoButton);
        undoButton.setOnClickListener(new UndoClickListener(this));

        redoButton = findViewById(R.id.redoButton);
        redoButton.setOnClickListener(new RedoClickListener(this));

        shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new ShareClickListener(this));

        TextView debugTextLabel = findViewById(R.id.debugTextLabel);

        debugTextLabel.setVisibility(View.INVISIBLE);
        int c = getResources().getColor(R.color.colorPrimary);
        View appTopBar = findViewById(R.id.appTopBar);
        appTopBar.setBackgroundColor(c);
    }

    /**
     * Mode changes go through the hosting activity, and the cast fails if the context is not a
     * MainActivity.
     */
    final void switchMode(WorkspaceMode mode) {
        ((MainActivity) getContext()).setState(mode);
    }

    /**
     * Picks the part whose outer rectangle has its centre nearest the collage centre. It then
     * widens that rectangle to at least a third of the collage width and a fifth of its height
     * around the same centre, and clips it to the collage area. Callers in onTick use it only when
     * more than two parts are in the workspace.
     */
    private RectF getBestRectToShowWorkspaceHint() {
        Map<PartId, CollagePartView> parts = workspaceView.getCollagePartMap();

        Rect collageRect = workspaceView.getCollageAreaRect();

        PointF collageCenter =
                new PointF(collageRect.centerX(), collageRect.centerY());
        PointF c = new PointF();
        RectF r = null;
        float bestD = Float.MAX_VALUE;
        for (CollagePartView pv : parts.values()) {

            RotatedRectF part = pv.getRotatedRect();

            RectF outerRect = part.getOuterRect();

            c.x = outerRect.centerX();
            c.y = outerRect.centerY();

            // A squared distance orders the candidates the same way as the true distance, without
            // needing a square root.
            float d = StitcherUtil.distanceSquare(c, collageCenter);

            if (d < bestD) {
                bestD = d;
                r = outerRect;
            }
        }

        // Both divisions are integer divisions. A 1000 px wide collage gives a minWidth of 333 and
        // a half of 166, so the widened rectangle is 332 wide.
        int minWidth = (collageRect.width() / 3);
        if (r.width() < minWidth) {
            float cx = r.centerX();
            float left = cx - minWidth / 2;
            float right = cx + minWidth / 2;
            r.left = left;
            r.right = right;
        }
        int minHeight = (collageRect.height() / 5);
        if (r.height() < minHeight) {
            float cy = r.centerY();
            float top = cy - minHeight / 2;
            float bottom = cy + minHeight / 2;
            r.top = top;
            r.bottom = bottom;
        }

        // Clamping happens after widening, so near an edge the result can end up smaller than the
        // minimum.
        if (r.left < collageRect.left) r.left = collageRect.left;

        if (r.right > collageRect.right) r.right = collageRect.right;

        if (r.top < collageRect.top)
            r.top = collageRect.top;

        if (r.bottom > collageRect.bottom)
            r.bottom = collageRect.bottom;

        return r;
    }

    @Override
    void setState(WorkspaceMode state) {
        super.setState(state);

        workspaceView.setFrameEditing(state == WorkspaceMode.FrameEditor);
        View p = null;
        if (state == WorkspaceMode.FrameEditor) {
            FrameSizeSelector frameSizeSelector = new FrameSizeSelector(getContext());
            p = frameSizeSelector;
            frameSizeSelector.setItemClickListener(this);
        } else if (state == WorkspaceMode.OverlapTool) {
            LabeledSeekBar seekBar = new LabeledSeekBar(getContext());
            p = seekBar;
            // The overlap panel is installed early because its seek bar is found through panel
            // just below. The early return skips the shared setPanel call at the end.
            setPanel(p);
            SeekBar sb = panel.findViewById(R.id.seekBar);
            sb.setOnSeekBarChangeListener(seekBarListener);
            workspaceView.updateZoomSeekBar(seekBar);

            return;
        } else if (state == WorkspaceMode.PartSelected) {
            RotateWheelView rotateWheelView = new RotateWheelView(getContext());
            p = rotateWheelView;
        }
        setPanel(p);
    }

    @Override
    protected void onCommand(MenuAction command) {

        // RemoveAll and AutoLayout act on the workspace without changing mode. Every other handled
        // command ends with switchMode when nextState is set.
        if (command == MenuAction.RemoveAll) {

            workspaceView.clearComposition();

        } else {
            WorkspaceMode nextState = null;
            if (command == MenuAction.RemoveSelected) {

                workspaceView.finishPartEdit();
                nextState = WorkspaceMode.WorkspaceDefault;
            } else if (command == MenuAction.LaunchOutliner) {
                nextState = WorkspaceMode.OutlineEditorView;
            } else if (command == MenuAction.AutoLayout) {

                workspaceView.commitWorkspaceState();
            } else if (command == MenuAction.AddRemoveWithBrowser) {
                nextState = WorkspaceMode.BrowserView;

            } else if (command == MenuAction.StartOverlapTool) {
                nextState = WorkspaceMode.OverlapTool;
            } else if (command == MenuAction.StartFrameEditor) {

                // The current frame is saved before the frame editor opens.
                workspaceView.saveFrame();

                nextState = WorkspaceMode.FrameEditor;

            } else if (command == MenuAction.AcceptFrameChange) {

                workspaceView.finishEditing();
                nextState = WorkspaceMode.WorkspaceDefault;

            }

            if (nextState != null)
                switchMode(nextState);
        }
    }

    /**
     * One stitch request sent to the executor. The task also serves as the stitcher's progress
     * handler, and each callback re-posts its work to the UI thread as a separate runnable.
     */
    public class StitchTask implements Runnable, StitchProgressHandler {

        protected final StitchCompositionF composition;
        protected final CompositionKind label;

        StitchTask(StitchCompositionF composition, CompositionKind label) {
            this.composition = composition;
            this.label = label;
        }

        WorkspaceScreen getScreen() {
            return WorkspaceScreen.this;
        }

        /**
         * Runs on the executor thread. A plain-colour background supplies the fill for pixels the
         * stitch leaves missing. The method cancels whatever the stitcher is running, then
         * stitches only if this id still equals operationCounter. For example, if ids 5, 6 and 7
         * are queued quickly, tasks 5 and 6 see 7 and skip, and only 7 stitches.
         */
        void stitchIfCurrent() {
            Activity activity = (MainActivity) getContext();

            // The handler is set for each task so that the stitcher's callbacks reach this
            // request.
            stitcher.setEventHandler(StitchTask.this);

            Drawable b = workspaceView.getBackground();
            if (b instanceof ColorDrawable) {
                ColorDrawable backgroundColorDrawable = (ColorDrawable) b;
                int c = backgroundColorDrawable.getColor();

                stitcher.setColorForMissingPixels(Color.red(c), Color.green(c), Color.blue(c));
            }
            StitcherUtil.timerCheckPoint("New operation " + composition.getOperationId() + " cancelling operation from ThreadPool");
            stitcher.cancelOperation(true);
            long currentOperation = operationCounter.get();
            if (composition.getOperationId() == currentOperation) {
                // The UI update is posted before the stitch begins.
                activity.runOnUiThread(new UiUpdateRunnable(StitchTask.this));

                stitcher.stitch(composition);
            }
            else {
                StitcherUtil.timerCheckPoint("New operation " + composition.getOperationId() +
                " is ignored because there is a newer one in the queue");
            }
        }

        @Override
        public void run() {
            Log.d("ANDROID_STITCH", "ExecutorService started running: " + label);
            MainActivity a = (MainActivity) getContext();


            // An empty composition never reaches the stitcher; the empty-result runnable is posted
            // instead.
            if (composition.getPartCount() == 0) {
                a.runOnUiThread(new EmptyStitchRunnable(StitchTask.this));
            } else {
                stitchIfCurrent();
            }
            Log.d("ANDROID_STITCH", "ExecutorService finished running: " + label);
        }

        @Override
        public void stitchCompleted(final Bitmap result, final StitcherOutput stitcherOutput) {
            Log.d("ANDROID_STITCH", "stitchCompleted for " + label);

            MainActivity a = (MainActivity) getContext();

            a.runOnUiThread(new StitchCompletedRunnable(StitchTask.this, stitcherOutput, result));
        }

        @Override
        public void stitchFailed(String message) {
            MainActivity a = (MainActivity) getContext();
            a.runOnUiThread(new StitchFailedRunnable(StitchTask.this, a, message));
        }

        /**
         * The parameter shadows the task's composition field; it is the stitcher's arranged
         * composition that gets posted.
         */
        @Override
        public void tilesArranged(StitchCompositionF composition) {
            Activity a = (MainActivity) getContext();
            Log.d("ANDROID_STITCH", "tilesArranged for " + this.label + ", composition=" + composition.toString());
            a.runOnUiThread(new TilesArrangedRunnable(StitchTask.this, composition));
        }
    }

    /**
     * UI-thread entry point. The next id is stamped before queueing, so any task already waiting
     * with a lower id will skip itself. The running stitch is cancelled here with false, while the
     * worker cancels with true.
     */
    public void startStitch(StitchCompositionF composition, CompositionKind label, boolean discretePartCountChanged) {

        StitcherUtil.timerCheckPoint("Start startStitch");


        startTimeMillis = System.currentTimeMillis();

        long lastId = operationCounter.incrementAndGet();
        composition.setOperationId(lastId);

        StitchTask stitchTask = new StitchTask(composition, label);

        workspaceView.enableMoveAnimation(false);

        // The part highlight is cleared only when the number of parts changed.
        if (discretePartCountChanged)
            workspaceView.highlightPart(null, true);

        // Shown when a stitch is requested; cancelStitch hides it again.
        progressBar.setVisibility(VISIBLE);

        StitcherUtil.timerCheckPoint("New operation " + lastId +" cancelling operation from UI Thread: " + label);
        stitcher.cancelOperation(false);

        executor.execute(stitchTask);
    }

    void setDebugText(String str) {
        TextView debugTextLabel = findViewById(R.id.debugTextLabel);

        // The null check covers layouts where the debug label is absent.
        if (debugTextLabel != null)
            debugTextLabel.setText(str);
    }

    @Override
    void setToolStates(Map<MenuAction, ButtonWithText> menuMap) {

        // Sharing needs the default mode and at least two images in the composition.
        boolean enableShare = state == WorkspaceMode.WorkspaceDefault
                && workspaceView.getCompositionImageCount() >= 2;
        LayoutUtil.setEnabledState(shareButton, enableShare);

        ButtonWithText bt = menuMap.get(MenuAction.RemoveAll);

        if (bt != null) {
            int partCount = workspaceView.getCompositionImageCount();
            bt.setEnabled(partCount > 0);
        }

        boolean enableUndo = state == WorkspaceMode.WorkspaceDefault && workspaceView.canUndo();

        LayoutUtil.setEnabledState(undoButton, enableUndo);

        boolean enableRedo = state == WorkspaceMode.WorkspaceDefault && workspaceView.canRedo();

        LayoutUtil.setEnabledState(redoButton, enableRedo);

        // The workspace view sets the state of the remaining menu entries for this mode.
        workspaceView.updateMenuState(state, menuMap);
    }

    @Override
    protected void onOtherEvent(View sender, Object arg) {

        // A chosen frame size is applied, editing is finished, and the screen returns to the
        // default mode, the same end state as AcceptFrameChange.
        if (sender instanceof FrameSizeSelector) {
            workspaceView.setCollageNormSize((Size) arg);
            workspaceView.finishEditing();
            switchMode(WorkspaceMode.WorkspaceDefault);
        }
    }

    @Override
    public synchronized void onTick() {
        MainActivity a = (MainActivity) getContext();

        ActionTracker.instance.trackTimeInMode(state);

        // Copied into a float rectangle because showHighlight takes a RectF.
        RectF pendingRect = new RectF(workspaceView.getPendingAreaRect());

        if (pendingRect.bottom < pendingRect.top)
            return;

        if (!ActionTracker.instance.hasDone(ActionTracker.UserAction.DraggedFromPendingArea)
                && a.getState() == WorkspaceMode.WorkspaceDefault
                && workspaceView.getPendingAreaPartCount() > 0) {

            String message = getResources().getString(R.string.hint_dragFromPendingArea);
            if (showHighlight(workspaceView,
                    pendingRect, message))
                ActionTracker.instance.markDone(ActionTracker.UserAction.DraggedFromPendingArea);
            return;

        } else if (!ActionTracker.instance.hasDone(ActionTracker.UserAction.SelectedPart)
                && a.getState() == WorkspaceMode.WorkspaceDefault
                && ActionTracker.instance.trackTimeInMode(WorkspaceMode.WorkspaceDefault) > 60 * 1000
                && workspaceView.getCollagePartCountInWorkspace() > 2) {

            // WILL HIGHLIGHT SOME PART, SELECT ONE THAT'S CLOSER TO THE CENTER

            RectF r = getBestRectToShowWorkspaceHint();

            String message = getResources().getString(R.string.hint_selectIndividualPhoto);

            if (showHighlight(workspaceView, r, message))
                ActionTracker.instance.markDone(ActionTracker.UserAction.SelectedPart);
            return;
        } else if (!ActionTracker.instance.hasDone(ActionTracker.UserAction.DraggedInsideWorkspace)
                && a.getState() == WorkspaceMode.WorkspaceDefault
                && ActionTracker.instance.trackTimeInMode(WorkspaceMode.WorkspaceDefault) > 2 * 60 * 1000
                && workspaceView.getCollagePartCountInWorkspace() > 2) {

            // WILL HIGHLIGHT SOME PART, SELECT ONE THAT'S CLOSER TO THE CENTER

            RectF r = getBestRectToShowWorkspaceHint();

            String message = getResources().getString(R.string.hint_dragInsideCollage);

            if (showHighlight(workspaceView, r, message))
                ActionTracker.instance.markDone(ActionTracker.UserAction.DraggedInsideWorkspace);
            return;
        }
    }

    /**
     * Hides the progress bar and cancels with true, the same flag the worker passes.
     */
    public void cancelStitch() {

        progressBar.setVisibility(INVISIBLE);

        stitcher.cancelOperation(true);
    }

    /**
     * Does not stitch here; it pushes a copy of the current composition onto the workspace
     * history.
     */
    void restitch() {

        StitchCompositionF copy = workspaceView.copyComposition();

        workspaceView.pushHistory(copy);
    }

    /**
     * Returns null unless the current panel is the rotate wheel, that is, outside the PartSelected
     * mode.
     */
    RotateWheelView getRotateWheelTool() {
        if (panel instanceof RotateWheelView)
            return (RotateWheelView) panel;
        return null;
    }


}
