/*
 * Immutable integer width and height with value equality, printed like 640x480, with ZERO as a
 * shared 0x0 instance.
 */
package com.renmeren.stitch;

import android.support.annotation.Keep;

// same as SizeF but holds integers
@Keep
public class Size {
    private int _w;
    private int _h;
    public static final Size ZERO = new Size(0, 0);


    public Size(int w, int h) {
        _w = w;
        _h = h;
    }

    public int getWidth() {
        return _w;
    }

    public int getHeight() {
        return _h;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Size)) return false;
        Size that = (Size)o;
        return this._w == that._w && this._h == that._h;
    }

    @Override
    public int hashCode() {
        // Mixes both dimensions, e.g. 3x4 gives 3*53+4 = 163, and equal sizes always hash alike.
        return _w*53 + _h;
    }

    @Override
    public String toString() {
        return String.format("%dx%d", _w, _h);
    }
}
