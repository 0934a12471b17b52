/*
 * Enumerates resize handles, each with a code whose low two bits give an index and whose higher
 * bits mark corner scaling (8 to 11) or edge moves (12 to 15).
 */
package com.renmeren.stitch;

public enum ResizeHandle {
    None(0),
    ScaleUpperLeft(8),
    ScaleUpperRight(9),
    ScaleLowerRight(10),
    ScaleLowerLeft(11),
    MoveEdgeLeft(12),
    MoveEdgeTop(13),
    MoveEdgeRight(14),
    MoveEdgeBottom(15);

    private int code;

    ResizeHandle(int code) {
        this.code = code;
    }

    public int getIndex() { return code & 0x3; }
    public boolean isEdgeMove() { return (code & 0xfc) == 0x0c; }
    public boolean isCornerScale() { return (code & 0xfc) == 0x08; }
}
