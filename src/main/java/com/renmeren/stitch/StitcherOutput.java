/*
 * Holds a composition and a native pointer field. Finalization and mapping a point to a part are
 * done by native methods.
 */
package com.renmeren.stitch;

import android.graphics.PointF;
import android.support.annotation.Keep;

@Keep
public class StitcherOutput {
    private StitchComposition _composition;
    private long _nativeSharedPtr;

    @Override
    public native void finalize();

    public StitchComposition getComposition(){
        return _composition;
    }

    public native PartId getPartAtPoint(PointF pt);
}
