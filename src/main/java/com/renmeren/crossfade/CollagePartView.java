/*
 * Shows one photo of the collage as a view group of four children: the image, an outline overlay,
 * a white highlight border and a remove button in the top-right corner. onLayout sizes the
 * children and then calls updateBitmap, which either reuses a bitmap from a static cache keyed by
 * image id or starts a PartBitmapHandler on a shared two-thread pool. The handler caches the
 * loaded bitmap and posts a BitmapUpdateTask to the view. The loading flag stops a second request
 * while one is pending; setPartBitmap and setPartId clear it. getAspectRatio needs a part id set.
 */
package com.renmeren.crossfade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmeren.crossfade.basic.R;
import com.renmeren.stitch.Global;
import com.renmeren.stitch.PartId;
import com.renmeren.stitch.RotatedRectF;
import com.renmeren.stitch.Size;
import com.renmeren.stitch.StitcherUtil;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One photo of the collage: shown in the pending strip, or in the workspace at its rotated rect.
 * Its bitmap is loaded off the UI thread and cached per image.
 */
public class CollagePartView extends ViewGroup implements EditState {
    /**
     * Shared by every part view across the app, so the same photo shown twice is loaded once; a
     * concurrent map because loader threads write it while the UI thread reads it.
     */
    private static final Map<String, Bitmap> bitmapCache = new ConcurrentHashMap<>();
    /**
     * Two worker threads shared by all part views; requests beyond two wait in the pool's queue.
     */
    private static final ExecutorService loader = Executors.newFixedThreadPool(2);

    /**
     * Stays null until setPartId; updateBitmap does nothing while it is null.
     */
    private PartId partId;
    private final RotatedRectF rotatedRect = new RotatedRectF();
    private final ImageView imageView;
    private final TextView removeButton;
    private final OutlineView outlineView;
    private final BorderView highlightView;
    /**
     * True from queuing a load until setPartBitmap or setPartId, so relayouts during a load do not
     * queue duplicates.
     */
    private boolean loading;

    /**
     * Loads the part's bitmap in the background and hands it to the UI thread.
     */
    static class PartBitmapHandler implements Runnable {
        /**
         * Held weakly so that a queued load does not keep a removed view alive; a collected view
         * makes run return without loading.
         */
        final WeakReference<CollagePartView> viewRef;
        final Rect rect;
        final PartId partId;

        PartBitmapHandler(CollagePartView view, Rect rect) {
            this.viewRef = new WeakReference<>(view);
            this.rect = rect;
            // Copied now, so the bitmap is loaded and cached for the part the view had when the
            // load was queued, even if setPartId changes it meanwhile.
            this.partId = view.partId;
        }

        @Override
        public void run() {
            CollagePartView view = viewRef.get();
            if (view == null) {
                return;
            }
            String imageId = partId.imageId();
            // Runs on a loader thread; the rect is the view's size at layout time, e.g.
            // 0,0,400,300 for a 400x300 part.
            Bitmap bitmap = StitcherUtil.loadBitmapToFitRectangle(imageId, rect, true, false);
            bitmapCache.put(imageId, bitmap);
            // post hands the result to the UI thread, as loader threads must not touch the
            // ImageView.
            view.post(new BitmapUpdateTask(this, bitmap));
        }
    }

    /**
     * Shows the part as pressed while a finger is on it.
     */
    static class PartTouchHandler implements OnTouchListener {
        final WeakReference<CollagePartView> viewRef;

        PartTouchHandler(CollagePartView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            CollagePartView partView = viewRef.get();
            // Reacts only to the first finger going down; the listener returns false so the event
            // still reaches the view's other handling.
            if (partView != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                partView.setTouchActive(true);
                // Fades the image at once and posts a PartClearTask 300 ms later.
                partView.postDelayed(new PartClearTask(this), 300);
            }
            return false;
        }
    }

    public CollagePartView(Context context) {
        this(context, null);
    }

    public CollagePartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView);
        outlineView = new OutlineView(context);
        outlineView.setVisibility(GONE);
        addView(outlineView);
        highlightView = new BorderView(context, 4, Color.WHITE);
        highlightView.setVisibility(INVISIBLE);
        addView(highlightView);
        removeButton = new TextView(context);
        removeButton.setText(R.string.menu_removeSelected);
        removeButton.setTextColor(Color.WHITE);
        removeButton.setGravity(Gravity.CENTER);
        removeButton.setMaxLines(1);
        removeButton.setBackgroundResource(R.drawable.ic_remove);
        // Uniform auto-size text exists only from API 26; older devices keep the default text
        // size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            removeButton.setAutoSizeTextTypeUniformWithConfiguration(4, 17, 1, 1);
        removeButton.setVisibility(INVISIBLE);
        addView(removeButton);
        // Parts start pressable; setInteractive can later remove or replace this listener.
        setOnTouchListener(new PartTouchHandler(this));
    }

    void setPartBitmap(Bitmap bitmap) {
        loading = false;
        imageView.setImageBitmap(bitmap);
    }

    /** Drops the cached bitmap of the image, so that it is loaded again. */
    static void releaseImage(String imageId) {
        // Only the cache entry goes; views already showing the bitmap keep it, and the next
        // updateBitmap for that image loads it anew.
        bitmapCache.remove(imageId);
    }

    static void trimMemory() {
        bitmapCache.clear();
    }

    private void updateBitmap(int width, int height) {
        // Skips when there is no part, no size yet, or a load is still pending; zero sizes occur
        // before the first layout.
        if (partId == null || width <= 0 || height <= 0 || loading) {
            return;
        }
        Bitmap cached = bitmapCache.get(partId.imageId());
        // The cached bitmap is reused when either side reaches the requested size; for a 400x300
        // request a 400x200 bitmap counts, otherwise a new load at 400x300 is queued.
        if (cached != null && (cached.getWidth() >= width || cached.getHeight() >= height)) {
            setPartBitmap(cached);
        } else {
            loading = true;
            loader.execute(new PartBitmapHandler(this, new Rect(0, 0, width, height)));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Only an exact width is taken as given; otherwise width follows the photo, e.g. height
        // 300 and a 4000x3000 photo give width 400.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(widthMeasureSpec) : (int) (height * getAspectRatio());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // The remove button is a square of a third of the shorter side: 300x200 gives 66.
        int buttonSize = Math.min(width, height) / 3;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean isButton = child == removeButton;
            int w = isButton ? buttonSize : width;
            int h = isButton ? buttonSize : height;
            // Children are measured here rather than in onMeasure, each exactly: the button at its
            // square size, the others at the full size.
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            // Every child is anchored to the top-right corner; full-size children thus cover the
            // view, and the button sits at 234,0,300,66 for a 300x200 view.
            child.layout(width - w, 0, width, h);
        }
        // Loading follows layout so the bitmap matches the size the part now has.
        updateBitmap(width, height);
    }

    /** Width / height of the original photo. */
    float getAspectRatio() {
        // Uses the original photo's size, not the loaded bitmap's; throws if no part id is set.
        Size size = Global.getResourceLoader().getOriginalSize(partId.imageId());
        return (float) size.getWidth() / size.getHeight();
    }

    PartId getPartId() {
        return partId;
    }

    void setPartId(PartId partId) {
        this.partId = partId;
        loading = false;
        // Clears the old image and the pending flag, and the relayout triggers a load for the new
        // image.
        imageView.setImageBitmap(null);
        requestLayout();
    }

    View getTouchView() {
        return removeButton;
    }

    OutlineView getOutlineView() {
        return outlineView;
    }

    /** Shows the remove button, for parts that may be taken out of the selection. */
    void setEditable(boolean editable) {
        removeButton.setVisibility(editable ? VISIBLE : INVISIBLE);
    }

    /**
     * @param inWorkspace whether the part is placed in the collage
     * @param highlighted whether the part is shown highlighted
     */
    void setPartState(boolean inWorkspace, boolean highlighted) {
        highlightView.setVisibility(inWorkspace && highlighted ? VISIBLE : INVISIBLE);
    }

    /** Shows the part faded while it is dragged where dropping it would return it to the strip. */
    void setDragging(boolean dragging) {
        setAlpha(dragging ? 0.5f : 1.0f);
    }

    void setTouchActive(boolean active) {
        imageView.setAlpha(active ? 0.7f : 1.0f);
    }

    /** Shows the traced outlines over the photo, which fills the view (the outline editor). */
    void setScreenRectsOnly(boolean screenRectsOnly) {
        outlineView.setVisibility(screenRectsOnly ? VISIBLE : GONE);
    }

    void setInteractive(boolean editable, boolean pressable) {
        setEditable(editable);
        // A fresh handler is made each time; passing false removes touch feedback.
        setOnTouchListener(pressable ? new PartTouchHandler(this) : null);
    }

    @Override
    public boolean hasEdgeHandles() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean hasCornerHandles() {
        return true;
    }

    @Override
    public RotatedRectF getRotatedRect() {
        // Returns the live instance, so callers that change it change this part's rect.
        return rotatedRect;
    }

    @Override
    public boolean canScaleAndRotate() {
        return true;
    }

    @Override
    public RectF getMaxRect() {
        // Null: no bounding rect is given for moving this part.
        return null;
    }
}
