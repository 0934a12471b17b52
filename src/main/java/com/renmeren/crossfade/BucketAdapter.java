package com.renmeren.crossfade;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one cell per bucket (photo folder): the bucket's first photo with the bucket's name.
 */
public class BucketAdapter extends ThumbnailAdapter {
  private List<String> bucketNames = new ArrayList<String>();
  private List<String> firstPaths = new ArrayList<String>();

  public BucketAdapter(Context context) {
    super(context);
    resetBuckets();
  }

  void resetBuckets() {
    bucketNames = new ArrayList<String>();
    firstPaths = new ArrayList<String>();
    setImagePaths(firstPaths);
  }

  /**
   * Adds the image to the bucket of all images and to its own bucket; a bucket shows its first image.
   */
  void addImage(String bucketName, String absolutePathOfImage, long imageId) {
    for (String name : new String[]{allBucketName, bucketName}) {
      if (!bucketNames.contains(name)) {
        bucketNames.add(name);
        firstPaths.add(absolutePathOfImage);
      }
    }
    recordImageId(absolutePathOfImage, imageId);
  }

  String getBucketName(int position) {
    return bucketNames.get(position);
  }

  @Override
  protected View createCellView(ViewGroup cellGroup) {
    return new ThumbnailCell(context);
  }

  @Override
  public void bindCell(ViewHolder holder, String path) {
    ThumbnailCell cell = (ThumbnailCell) holder.cellView;
    cell.selectionCountLabel.setText(bucketNames.get(holder.position));
    cell.selectionCountLabel.setVisibility(View.VISIBLE);
  }
}
