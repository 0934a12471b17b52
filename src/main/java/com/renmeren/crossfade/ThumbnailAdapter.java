package com.renmeren.crossfade;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.provider.MediaStore.Images.Thumbnails;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renmeren.crossfade.basic.R;
import com.renmeren.stitch.Log;
import com.renmeren.stitch.Size;
import com.renmeren.stitch.StitcherUtil;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images for display in a thumbnail GridView.
 *
 * Holds the thumbnails in a soft cache, so we don't need to continually
 * reload bitmaps as the user scrolls.
 */
public class ThumbnailAdapter extends BaseAdapter {

  /** An empty matrix instance (identity matrix). */
  static Matrix sharedMatrix = new Matrix();

  /**
   * Container class for holding a reference to the loaded
   * bitmap, and its orientation.
   */
  static class ThumbnailHolder {
    int orientation;
    Bitmap bitmap = null;
  }

  /**
   * View holder for one grid cell.
   */
  static class ViewHolder {
    ImageView imageView;
    View cellView;
    int position;
    String boundPath;
  }

  // List of paths to thumbnails we will load
  private volatile List<String> imagePaths;    // Volatile, because the background thread iterates it

  /** Maps path to image id */
  protected Map<String, Long> imageIds = new HashMap<String, Long>();
  /**
   * Last non-zero cell size seen. It is used while a cell has not been measured yet.
   */
  private Size lastSize;

  protected Context context;
  /**
   * Starts at MINI_KIND. Once switched to MICRO_KIND after a slow load, nothing in this class
   * switches it back.
   */
  int thumbnailKind = Thumbnails.MINI_KIND;
  protected boolean cacheEnabled = true;
  /**
   * Runs prefetching off the UI thread, at most 4 loads at a time.
   */
  ExecutorService executor = Executors.newFixedThreadPool(4);
  protected String allBucketName;
  int positionOffset = 0;
  /**
   * One entry per path, shared by every thread. Entries stay, but their bitmaps are held softly
   * and can be reclaimed.
   */
  ConcurrentMap<String, CachedThumbnail> thumbnailCache = new ConcurrentHashMap<String, CachedThumbnail>();

  public ThumbnailAdapter(Context context) {
    this.context = context;
    allBucketName = context.getResources().getString(R.string.bucketName_all);
  }

  /**
   * Records the image id for the given path.
   */
  protected void recordImageId(String absolutePath, long imageId) {
    imageIds.put(absolutePath, imageId);
    StitcherUtil.shortenString(absolutePath, "img" + imageId);
    Log.d("ANDROID_XX", absolutePath + " -> img" + imageId);
  }

  /**
   * Holds the thumbnail for one path in a SoftReference,
   * so it may be cleared at any time and recreated when needed.
   */
  class CachedThumbnail {

    /** Soft reference to the holder. May be garbage collected as needed. */
    private SoftReference<ThumbnailHolder> softHolder;

    private Bitmap loadBitmap(String path) {
      // The path must have been recorded through recordImageId. Unboxing a missing id throws
      // NullPointerException.
      long id = imageIds.get(path);
      ContentResolver cr = ThumbnailAdapter.this.context.getContentResolver();
      return Thumbnails.getThumbnail(cr, id, thumbnailKind, null);
    }

    /**
     * Gets the holder from the soft cache. This may return null
     * if it has been garbage collected, and not yet recreated.
     */
    ThumbnailHolder getHolder() {
      return (softHolder == null) ? null : softHolder.get();
    }

    /**
     * Loads a holder containing the thumbnail with a soft cache reference,
     * and the orientation of the base photo.
     */
    ThumbnailHolder createHolder(String path) {
      long t0 = System.currentTimeMillis();
      Bitmap bitmap = loadBitmap(path);
      long t1 = System.currentTimeMillis();
      long millis = t1 - t0;
      // A failed load is not stored, so the next request for this path tries again.
      if (bitmap == null) {
        return null;
      } else if (millis > 30) {
        // Slow loads switch to micro thumbnails.
        if (cacheEnabled) {
          thumbnailKind = Thumbnails.MICRO_KIND;
        }
      }
      ThumbnailHolder holder = new ThumbnailHolder();
      int orientation = StitcherUtil.getBitmapOrientation(path);
      Log.i("ANDROID_THUMBNAIL", "Created thumbnail for " + StitcherUtil.shortString(path) +
          " in " + millis + " millis. orientation:" + orientation);
      holder.orientation = orientation;
      holder.bitmap = bitmap;
      // Only a successful load replaces the soft reference.
      this.softHolder = new SoftReference<ThumbnailHolder>(holder);
      return holder;
    }
  }

  /**
   * Sets paths to the images we should load when rendering the grid.
   *
   * @param paths Absolute paths to any image files we wish to display.
   */
  void setImagePaths(List<String> paths) {
    this.imagePaths = paths;
  }

  @Override
  public int getCount() {
    int size = imagePaths.size();
    Log.d("ANDROID_BROWSER", "Browser has " + size + " items");
    return size;
  }

  @Override
  public Object getItem(int position) {
    return imagePaths.get(position);
  }

  @Override
  public long getItemId(int position) {
    return imagePaths.get(position).hashCode();
  }

  /**
   * Returns the cell for the given position, recycling cell views.
   * Cached thumbnails are shown at once; others are loaded in the background.
   * Thumbnails around the position are prefetched.
   */
  @Override
  public View getView(int position, View cellView, ViewGroup cellGroup) {

    ViewHolder holder;
    if (cellView == null) {
      cellView = createCellView(cellGroup);
      holder = new ViewHolder();
      cellView.setTag(holder);
      holder.imageView = cellView.findViewById(R.id.imageView);
      holder.cellView = cellView;
    } else {
      // Recycled cell: cancel the pending request for its previous image
      holder = (ViewHolder)cellView.getTag();
      // A recycled cell cancels the thumbnail request for its previous image, so scrolled-away
      // images stop loading.
      if (holder.boundPath != null) {
        Log.d("ANDROID_THUMBNAIL", "Reusing cell for " + StitcherUtil.shortString(holder.boundPath));
        long imgId = imageIds.get(holder.boundPath);
        ContentResolver cr = context.getContentResolver();
        Thumbnails.cancelThumbnailRequest(cr, imgId);
      }
    }
    String path = imagePaths.get(position);
    // Set before the task starts. The task compares it on completion so a recycled cell never
    // shows a stale image.
    holder.boundPath = path;
    holder.position = position;

    // Cache lookup only. Nothing is loaded on the UI thread.
    ThumbnailHolder thumbnail = getThumbnailHolder(path, false);

    // A cached thumbnail that can't be shown yet (cell size unknown) is shown by the task after layout
    if (thumbnail != null && showThumbnail(holder, thumbnail, path)) {
      Log.d("ANDROID_THUMBNAIL", "Thumbnail already cached for " + StitcherUtil.shortString(path));
    } else {
      Log.d("ANDROID_THUMBNAIL", "Thumbnail not found for " + StitcherUtil.shortString(path));
      Drawable d = holder.imageView.getContext().getResources().getDrawable(R.drawable.ic_ok);
      holder.imageView.setImageDrawable(d);

      holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      ThumbnailTask task = new ThumbnailTask(holder, path);
      task.execute(new String[] { path });
    }

    // Prefetches 10 positions either way. For example, position 3 loads indices 0 to 12, since the
    // runnable clamps the range to the list.
    executor.execute(new PrefetchRunnable(position - 10, position + 10));

    return cellView;
  }

  protected View createCellView(ViewGroup cellGroup) {
    // Subclasses must override this to supply the cell view.
    throw new NullPointerException();
  }

  public void bindCell(ViewHolder holder, String path) {
    // Subclasses must override this to decorate a cell once its thumbnail is shown.
    throw new NullPointerException();
  }

  private boolean showThumbnail(ViewHolder holder, ThumbnailHolder thumbnail, String path) {
    // Scale the oriented bitmap to fill the cell, falling back to the last known cell size.
    int width = holder.imageView.getMeasuredWidth();
    int height = holder.imageView.getMeasuredHeight();
    // Measured size is 0 until the cell's first layout. Falling back to the last known size
    // assumes all cells are the same size.
    if (width != 0 && height != 0) {
      lastSize = new Size(width, height);
    }
    Log.i("ANDROID_THUMBNAIL", "showThumbnail " + StitcherUtil.shortString(path) + ", orientation=" + thumbnail.orientation + ", holder=" + width + "x" + height
        + ", thumnail=" + thumbnail.bitmap.getWidth() + "x" + thumbnail.bitmap.getHeight());
    if (width == 0 || height == 0) {
      if (lastSize != null) {
        width = lastSize.getWidth();
        height = lastSize.getHeight();
      }
    }
    if (width != 0 && height != 0) {
      holder.imageView.setImageBitmap(thumbnail.bitmap);
      // Handle orientation
      if (thumbnail.orientation != ExifInterface.ORIENTATION_NORMAL) {
        Log.i("ANDROID_THUMBNAIL", "Fixing orientation for " + StitcherUtil.shortString(path));
      }
      int bitmapHalfWidth = thumbnail.bitmap.getWidth() / 2;
      int bitmapHalfHeight = thumbnail.bitmap.getHeight() / 2;
      int holderHalfWidth = width / 2;
      int holderHalfHeight = height / 2;
      // Taking the larger ratio fills the cell and crops the overflow. For example, a 512x384
      // bitmap in a 200x200 cell scales by 100/192 ≈ 0.52, so its 512 width becomes about 267 and
      // is cropped.
      float scale = Math.max(holderHalfWidth / (float)bitmapHalfWidth,
          holderHalfHeight / (float)bitmapHalfHeight);
      Matrix m = StitcherUtil.matrixFromOrientation(thumbnail.orientation);
      Matrix transform = new Matrix();
      // Order matters. The bitmap centre moves to the origin, orientation is applied about it, the
      // result is scaled, and it is moved to the cell centre.
      transform.setTranslate(-bitmapHalfWidth, -bitmapHalfHeight);
      transform.postConcat(m);
      transform.postScale(scale, scale);
      transform.postTranslate(holderHalfWidth, holderHalfHeight);
      holder.imageView.setScaleType(ImageView.ScaleType.MATRIX);
      holder.imageView.setImageMatrix(transform);

      bindCell(holder, path);
      return true;
    }
    // Returning false means nothing was shown, so the caller falls back to the placeholder and a
    // background load.
    return false;
  }

  public ThumbnailHolder getThumbnailHolder(String path, boolean create) {
    CachedThumbnail ct = thumbnailCache.get(path);
    // With create false, this only reads the cache and never loads.
    if (!create) {
      return ct != null ? ct.getHolder() : null;
    }
    if (ct == null) {
      ct = new CachedThumbnail();
      // putIfAbsent keeps a single entry per path when threads race. The loser uses the winner's
      // entry.
      CachedThumbnail old = thumbnailCache.putIfAbsent(path, ct);
      if (old != null) {
        ct = old;
      }
    }
    ThumbnailHolder thumbnail = ct.getHolder();
    if (thumbnail == null) {
      // Rechecked under the entry's lock, so only one thread loads a given path. Others wait and
      // reuse its result. The result can still be null if loading failed.
      synchronized (ct) {
        thumbnail = ct.getHolder();
        if (thumbnail == null) {
          Log.d("ANDROID_THUMBNAIL", "Creating CachedThumbnailHolder because CachedThumbnail is null for: " + StitcherUtil.shortString(path));
          thumbnail = ct.createHolder(path);
        }
      }
    }
    return thumbnail;
  }

  /**
   * Loads a thumbnail in a background thread.
   * The view holder is held weakly, to avoid memory leaks.
   */
  class ThumbnailTask extends AsyncTask<String, Void, ThumbnailHolder> {

    private final WeakReference<ViewHolder> holderRef;
    private final String path;

    public ThumbnailTask(ViewHolder holder, String path) {
      this.path = path;
      this.holderRef = new WeakReference<ViewHolder>(holder);
    }

    @Override
    protected ThumbnailHolder doInBackground(String... path) {
      String p = path[0];
      return getThumbnailHolder(p, true);
    }

    /*
     * Once image is loaded, this displays it on the UI thread,
     * if the cell still shows the same path.
     */
    @Override
    protected void onPostExecute(ThumbnailHolder thumbnail) {
      // A cancelled task is treated like a failed load and shows the placeholder.
      if (isCancelled()) {
        thumbnail = null;
      }
      if (holderRef != null) {
        ViewHolder holder = holderRef.get();
        if (holder != null) {
          // The cell may have been recycled for another path while loading. In that case the
          // result is dropped.
          if (holder.boundPath.equals(path)) {
            if (thumbnail != null) {
              showThumbnail(holder, thumbnail, path);
            } else {
              Drawable d = holder.imageView.getContext().getResources().getDrawable(R.drawable.ic_ok);
              holder.imageView.setImageDrawable(d);
            }
          }
        }

      } else {
        Log.i("ANDROID_BROWSER", "Not showing anything");
      }
    }
  }

  class PrefetchRunnable implements Runnable {
    private final int start;
    private final int end;
    PrefetchRunnable(int start, int end) {
      this.start = start;
      this.end = end;
    }
    @Override
    public void run() {
      // Read once so a concurrent setImagePaths cannot change the list during the loop.
      List<String> pathsToLoad = imagePaths;
      // Bounds are clamped, so callers may pass ranges that run past either end.
      int start = Math.max(this.start, 0);
      int end = Math.min(pathsToLoad.size(), this.end);
      for (int i = start; i < end; i++) {
        final String path = pathsToLoad.get(i);
        getThumbnailHolder(path, true);
      }
    }
  }
}
