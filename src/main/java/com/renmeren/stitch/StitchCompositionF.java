/*
 * Wraps a native composition that places image parts inside a collage frame as rotated rects, and
 * mirrors the added part ids in a Java HashSet. Parts go in through addInput, which calls a native
 * add and records the id only on success, and removeAllParts clears both sides. Queries, cloning,
 * zoom and equality go to native methods. EMPTY is a subclass built without native initialization
 * that answers frame queries itself.
 */
package com.renmeren.stitch;

import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Keep;

import java.util.HashSet;
import java.util.Set;

@Keep
public class StitchCompositionF implements Cloneable {
    public static final StitchCompositionF EMPTY = new EmptyStitchComposition();

	/**
	 * nativeInit runs only when asked, so EMPTY can exist without native state; the part set is
	 * created in both cases.
	 */
	private StitchCompositionF(boolean initNativeSharedPtr) {
        if (initNativeSharedPtr) {
            this.nativeInit();
        }
        _partIds = new HashSet<>();
    }
    public StitchCompositionF() {
        // note: the this(xx) must be on the first line
		this(true);
	}


    /**
     * The set holds only ids the native side accepted, and a repeated id leaves the HashSet
     * unchanged.
     */
    public boolean addInput(PartId partId) {
        boolean added = addInputNoTarget(partId);
        if (added) {
            _partIds.add(partId);
        }
        return added;
    }

    /**
     * Looks up the image's original pixel size through Global's resource loader and passes it with
     * the target frame to the native add.
     */
    public boolean addInput(PartId partId, RotatedRectF targetFrameAsPercentages) {
        Size pixelSize = Global.getResourceLoader().getOriginalSize(partId.imageId());
        boolean added = addInputAtTarget(partId, pixelSize, targetFrameAsPercentages);
        if (added) {
            _partIds.add(partId);
        }
        return added;
    }

    @Override
    public native Object clone();

    public native PointF getNormalizedCentroid(PartId partId);

	/**
	 * Returns this instead of a clone when every edge of the current frame is within 0.001 of the
	 * target; current (0,0,1,1) and target (0,0,1,1.0005) reuse this, so callers may receive the
	 * same instance.
	 */
	public StitchCompositionF cloneForTargetCollageFrame(RectF targetBoundsInPercentage) {
        StitchCompositionF newComposition;
        RectF collageFrame = getCollageFrame();
        if (Math.abs(collageFrame.left - targetBoundsInPercentage.left) < 0.001f &&
            Math.abs(collageFrame.top - targetBoundsInPercentage.top) < 0.001f &&
            Math.abs(collageFrame.right - targetBoundsInPercentage.right) < 0.001f &&
            Math.abs(collageFrame.bottom - targetBoundsInPercentage.bottom) < 0.001f) {
            newComposition = this;
        }
        else {
            newComposition = cloneForTargetCollageFrameHelper(targetBoundsInPercentage);
        }
        return newComposition;
    }

    public native StitchCompositionF newWithZoomLevel(float newScale);

    /**
     * Judged from the Java-side set alone, with no native call.
     */
    public boolean isEmpty() {
        return _partIds.size() == 0;
    }

    // Compares the native objects, with a tolerance relative to the collage frame width.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        StitchCompositionF that = (StitchCompositionF) o;
        // Tolerance scales with frame width: a width of 1 gives 0.0001 and a width of 1000 gives
        // 0.1.
        return this.isNativeObjectEqual(that, this.getCollageFrame().width() * 0.0001f);
    }

    @Override
    public native String toString();

    public native boolean removeInput(PartId partId);

    public native RotatedRectF getFrameForPart(PartId partId);

    /**
     * Clears the Java set, then the native parts, keeping both views in step.
     */
    public void removeAllParts() {
        _partIds.clear();
        removeAllNativeParts();
    }

    public int getPartCount() {
        return getPartIds().size();
    }

	public Set<PartId> getPartIds() {
        return _partIds;
    }

    /**
     * Builds a new set each call; ids that share a short string collapse into one entry.
     */
    public Set<String> getPartIdShortNames() {
        Set<String> partNames = new HashSet<>();
        for (PartId p : _partIds) {
            partNames.add(StitcherUtil.shortString(p.imageId()));
        }
        return partNames;
    }


    // --- native methods --- //
    public native void setCollageFrame(RectF newFrame);

    private native StitchCompositionF cloneForTargetCollageFrameHelper(RectF targetBoundsInPercentage);

    public native RectF getCollageFrame();

    public native void setOperationId(long operationId);

    public native long getOperationId();

    private native void nativeInit();

    private native boolean addInputAtTarget(PartId partId, Size originalSize, RotatedRectF targetFrameAsPercentages);

    private native boolean addInputNoTarget(PartId partId);

    public native void movePart(PartId partId, RotatedRectF rectAsFraction);

    private native void removeAllNativeParts();

    public native boolean isNativeObjectEqual(StitchCompositionF that, float tolerance);

    public native float getZoomLevel();

    @Override
    public native void finalize();

    public native Size getExpectedSizeForMaxEdge(int maxEdge);

    // --- fields --- //
    private long _nativeSharedPtr;
    private HashSet<PartId> _partIds;

    /**
     * Composition with no native state: its frame is an all-zero RectF and part frames are null,
     * so these queries do not reach native code.
     */
    private static class EmptyStitchComposition extends StitchCompositionF {
        EmptyStitchComposition() {
            super(false);
        }

        @Override
        public RectF getCollageFrame() {
            return new RectF();
        }

        @Override
        public RotatedRectF getFrameForPart(PartId partId) {
            return null;
        }

        @Override
        public String toString() {
            return "EMPTY";
        }

    }
}
