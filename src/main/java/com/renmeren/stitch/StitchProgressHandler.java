/*
 * Callbacks for a stitch run: a result bitmap with its output, a failure message, or a newly
 * arranged composition.
 */
package com.renmeren.stitch;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

@Keep
public interface StitchProgressHandler {
    void stitchCompleted(Bitmap bitmap, StitcherOutput output);

    void stitchFailed(String errorMessage);

    void tilesArranged(StitchCompositionF newComposition);

}
