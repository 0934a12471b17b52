/*
 * Declares no members; @Keep stops code shrinking from removing or renaming it.
 */
package com.renmeren.stitch;

import android.support.annotation.Keep;

@Keep
public class StitchContributorMap {
}
