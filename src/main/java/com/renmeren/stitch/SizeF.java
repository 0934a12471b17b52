/*
 * Immutable float width and height; each scaling call returns a new instance and leaves the
 * receiver unchanged.
 */
package com.renmeren.stitch;

import android.support.annotation.Keep;

@Keep
public class SizeF {
    private float _w;
    private float _h;

    public SizeF(float width, float height) {
        _w = width;
        _h = height;
    }

    public float getArea() {
        return _w * _h;
    }

    public float getWidth() {
        return _w;
    }

    public float getHeight() {
        return _h;
    }

    /**
     * Uniform scaling, e.g. 20x10 by 1.5 gives 30x15; the two-argument form scales each axis on
     * its own.
     */
    public SizeF scaleBy(float scale) {
        return new SizeF(_w * scale, _h * scale);
    }

    public SizeF scaleBy(float xScale, float yScale) {
        return new SizeF(_w * xScale, _h * yScale);
    }

    @Override
    public String toString() {
        return String.format("%fx%f", _w, _h);
    }
}
