package com.renmeren.crossfade;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thumbnail adapter that groups images by bucket and shows
 * how many times each image is selected.
 */
public class PhotoSelectionAdapter extends ThumbnailAdapter {

  /**
   * Keyed by image path. A missing key means the image is not selected.
   */
  private Map<String, Integer> selectionCounts = new HashMap<String,Integer>();
  /**
   * Every list includes the all-images bucket under allBucketName.
   */
  private Map<String, List<String>> pathsByBucket = new HashMap<String,List<String>>();

  @Override
  protected View createCellView(ViewGroup cellGroup) {
    return new ThumbnailCell(context);
  }

  @Override
  public void bindCell(ViewHolder holder, String path) {
    // Sets the cell's badge to the number of times this path is selected.
    int numTimesSelected = getSelectionCount(path);
    ((ThumbnailCell)holder.cellView).setSelectionCount(numTimesSelected);
  }

  public PhotoSelectionAdapter(Context context) {
    super(context);
    // Keeps thumbnails at MINI_KIND, because createHolder switches to MICRO_KIND after a slow load
    // only when the cache is enabled.
    cacheEnabled = false;
    resetBuckets();
  }

  public int getSelectionCount(String path) {
    Integer value = selectionCounts.get(path);
    return (value == null) ? 0 : value.intValue();
  }

  /**
   * Adjusts the number of times the given image is listed as selected in the UI.
   *
   * @param path An absolute filename identifying an image.
   * @param delta Change in the selection count.
   */
  public void addSelection(String path, int delta) {
    Integer current = selectionCounts.get(path);
    if (current == null) {
      current = 0;
    }
    // For example, a count of 1 with delta -2 throws, and the stored count is left unchanged.
    Integer updated = current + delta;
    if (updated < 0) {
      throw new IllegalArgumentException("Count becomes negative after adding " + delta);
    }
    selectionCounts.put(path, updated);
  }

  /**
   * Adds the image to its bucket and to the bucket of all images.
   */
  void addImage(String bucketName, String absolutePathOfImage, long imageId) {
    // Each image is listed twice: under its own bucket and under the all-images bucket.
    addToBucket(bucketName, absolutePathOfImage, imageId);
    addToBucket(allBucketName, absolutePathOfImage, imageId);
  }

  /**
   * Records the fact that the given image is part of the given bucketName,
   * and stores it in the pathsByBucket, so a specific bucket can be shown later.
   *
   * @param bucketName Title of bucket to display, or 'allBucketName'
   * @param absolutePathOfImage path to image file
   * @param imageId Store image id in imageIds field
   */
  private void addToBucket(String bucketName, String absolutePathOfImage, long imageId) {
    List<String> bucketList = pathsByBucket.get(bucketName);
    if (bucketList == null) {
      bucketList = new ArrayList<String>();
      pathsByBucket.put(bucketName, bucketList);
    }
    bucketList.add(absolutePathOfImage);
    recordImageId(absolutePathOfImage, imageId);
  }

  public void resetBuckets() {
    pathsByBucket.clear();
    ArrayList<String> allImages = new ArrayList<String>();
    // The same list object becomes the displayed list, so images added later show up without
    // calling setImagePaths again.
    pathsByBucket.put(allBucketName, allImages);
    super.setImagePaths(allImages);
  }

  /**
   * Replaces the selection counts of all images.
   *
   * @param selectionCounts path -> times selected
   */
  public void setSelectionCounts(Map<String, Integer> selectionCounts) {
    this.selectionCounts.clear();
    // Entries are copied, so later changes to the caller's map are not seen here.
    this.selectionCounts.putAll(selectionCounts);
  }

  void showBucket(String text) {
    List<String> pathsToShow = pathsByBucket.get(text);
    super.setImagePaths(pathsToShow);
  }
}
