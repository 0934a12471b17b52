/*
 * Native methods supply the collage and part frames as integer Rects, the operation id and
 * finalization, while the part count is the size of the Java-side set from getPartIds.
 */
package com.renmeren.stitch;

import android.graphics.Rect;
import android.support.annotation.Keep;

import java.util.HashSet;
import java.util.Set;

@Keep
public class StitchComposition {

    public native long getOperationId();

    @Override
    public native void finalize();

    public native Rect getCollageFrame();

    public native Rect getFrameForPart(PartId partId);

    public int getPartCount() {
        return getPartIds().size();
    }

    public Set<PartId> getPartIds() {
        return _partIds;
    }

    // --- fields --- //
    private long _nativeSharedPtr;
    private HashSet<PartId> _partIds;
}
