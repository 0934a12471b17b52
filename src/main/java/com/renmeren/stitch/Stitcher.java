/*
 * Drives native stitching of a composition: the constructor sets up native state, settings such as
 * quality, max edge and missing-pixel color are pushed to native code, and results arrive through
 * the registered StitchProgressHandler.
 */
package com.renmeren.stitch;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

import java.util.ArrayList;

@Keep
public class Stitcher {
    public Stitcher() {
        nativeInit();
    }

    public native void stitch(StitchCompositionF composition);

    public native void restitch(StitcherOutput oldOutput, ArrayList<PartId> selectedIds);

    public native void cancelOperation(boolean onError);

    public native void setShouldGenerateContributorMap(boolean flag);

    private native void setQualityHelper(int quality);

    /**
     * Sends the enum's ordinal, so reordering Quality constants changes the number native code
     * receives.
     */
    public void setQuality(Quality quality) { setQualityHelper(quality.ordinal());}

    @Override
    public String toString() {
        return "Stitcher{" +
                "_handler=" + _handler +
                ", native=" + _nativeSharedPtr +
                '}';
    }

    /**
     * Forwards to native code only when a different handler object is set, so registering the same
     * one again makes no native call; null is passed on like any other value.
     */
    public void setEventHandler(StitchProgressHandler handler) {
        if (_handler != handler) {
            _handler = handler;
            setNativeEventHandler(_handler);
        }
    }


    public native void setCollageMaxEdge(int maxEdge);

    public native void setColorForMissingPixels(int r, int g, int b);

    public native Bitmap createImageWithMask(PartId partId, int inflatePart);

    @Override
    public native void finalize();

    // --- fields --- //
    private StitchProgressHandler _handler;
    private long _nativeSharedPtr;

    private native void setNativeEventHandler(StitchProgressHandler handler);

    private native void nativeInit();
}
