package com.renmeren.stitch;

import android.support.annotation.Keep;

@Keep
public class PartId
{
    // Unique ID of the part within the tree
    private int _uniqueId;

    // The image ID of the original bitmap corresponding to the part
    private String _imageId;

    public PartId(String imageId, int uniqueId)
    {
        this._imageId = imageId;
        this._uniqueId = uniqueId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof PartId)) return false;

        PartId other = (PartId) o;

        // Two parts are equal only if both the image ID and the unique ID match. _imageId must not
        // be null.
        if (!_imageId.equals(other._imageId)) return false;

        if (_uniqueId != other._uniqueId) return false;

        return true;
    }

    /**
     * Uses the same two fields as equals, as the hashCode contract requires.
     */
    @Override
    public int hashCode() { return _imageId.hashCode() ^ _uniqueId; }

    public String imageId() { return _imageId; }

    /**
     * Prints as "uniqueId:shortImageId".
     */
    @Override
    public String toString() { return _uniqueId + ":" + StitcherUtil.shortString(_imageId); }

    public int uniqueId() { return _uniqueId; }
}
