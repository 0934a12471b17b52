/*
 * Quality levels for image requests; the memory cache treats High as forbidding a resized
 * substitute.
 */
package com.renmeren.stitch;

import android.support.annotation.Keep;

@Keep
public enum Quality {

    Low, Medium, High;
}
