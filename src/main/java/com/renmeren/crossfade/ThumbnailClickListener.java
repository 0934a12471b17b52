/*
 * Handles a tap on a photo thumbnail. If the browser can take more parts, the photo is marked as
 * selected and added as a pending collage part. The new part's touch handling is then bound, and
 * the hint, the cell and the done button are refreshed. Otherwise the tap is only logged and
 * timed.
 */
package com.renmeren.crossfade;

import android.view.View;
import android.widget.AdapterView;

import com.renmeren.stitch.Log;
import com.renmeren.stitch.StitcherUtil;

class ThumbnailClickListener implements AdapterView.OnItemClickListener {
    final PhotoBrowserScreen owner;

    ThumbnailClickListener(PhotoBrowserScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ThumbnailAdapter.ViewHolder vh = (ThumbnailAdapter.ViewHolder) view.getTag();
        String uri = parent.getItemAtPosition(position).toString();
        Log.d("ANDROID_COLLAGE_PART", "Thumbnail clicked " + StitcherUtil.shortString(uri));
        StitcherUtil.startTimer("Thumbnail clicked: " + StitcherUtil.shortString(uri));
        if (owner.getMaxAdditionalPartCount() > 0) {
            owner.photoAdapter.addSelection(uri, 1);
            CollagePartView partView = owner.pendingParts.addPart(uri);
            owner.updateHint();
            owner.bindPartTouch(partView);
            owner.photoAdapter.bindCell(vh, uri);
            owner.updateDoneButton();
        }
    }
}
