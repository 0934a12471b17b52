/*
 * Handles a tap on a bucket cell by showing that bucket's photos in the photo grid and its name in
 * the title.
 */
package com.renmeren.crossfade;

import android.view.View;
import android.widget.AdapterView;

/** Shows the photos of the tapped bucket and names it. */
class BucketClickListener implements AdapterView.OnItemClickListener {
    final PhotoBrowserScreen owner;

    BucketClickListener(PhotoBrowserScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes the bucket adapter's name list, which is in the same order
        // as the grid's cells.
        String bucketName = owner.bucketAdapter.getBucketName(position);
        owner.photoAdapter.showBucket(bucketName);
        owner.bucketNameView.setText(bucketName);
        owner.showThumbnailGrid();
    }
}
