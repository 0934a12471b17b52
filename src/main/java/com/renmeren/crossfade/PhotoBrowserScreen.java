/*
 * A photo picker screen that, once storage permission is held, reads every image from the
 * MediaStore into a thumbnail adapter and a bucket adapter. The user switches between the bucket
 * grid and the thumbnail grid, and picked photos collect in a pending-parts view. Listeners
 * created in the constructor receive this screen and call back into its package methods. Whenever
 * the pending parts change, updateHint, updateDoneButton and a thumbnail refresh keep the hint,
 * the done button and the per-image counts in step with those parts.
 */
package com.renmeren.crossfade;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmeren.crossfade.basic.R;
import com.renmeren.stitch.PartId;

import java.util.Map;

public class PhotoBrowserScreen extends PercentageLayout {

    PendingPartsView pendingParts;
    private TextView pendingPartsHint;
    TextView bucketNameView;
    GridView thumbnailGrid;
    private GridView bucketGrid;
    PhotoSelectionAdapter photoAdapter;
    BucketAdapter bucketAdapter;
    private ImageView doneButton;
    /**
     * Starts at the layout's maximum part count and changes only through setMaxItemsSelectable.
     */
    private int maxItems = LayoutUtil.maxPartCount;

    /**
     * Sent along with the permission request so that its result can be told apart from other
     * requests.
     */
    public final int requestCode = 138;
    public final String[] storagePermissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public PhotoBrowserScreen(Context context) {
        this(context, null);
    }

    public PhotoBrowserScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoBrowserScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflation has to come before the findViewById lookups below, which search the inflated
        // children.
        View.inflate(context, R.layout.photo_browser_screen, this);
        setId(R.id.photoBrowser);
        pendingParts = findViewById(R.id.pending_parts_view);
        pendingPartsHint = findViewById(R.id.pending_parts_hint_label);
        thumbnailGrid = findViewById(R.id.thumbnailGrid);

        photoAdapter = new PhotoSelectionAdapter(context);
        photoAdapter.positionOffset = LayoutUtil.gridWidth / 4;
        thumbnailGrid.setAdapter(photoAdapter);
        thumbnailGrid.setOnItemClickListener(new ThumbnailClickListener(this));

        bucketNameView = findViewById(R.id.bucketNameTextView);
        bucketNameView.setOnTouchListener(new BucketNameTouchListener(this));

        bucketGrid = findViewById(R.id.bucketGrid);
        bucketAdapter = new BucketAdapter(context);
        bucketGrid.setAdapter(bucketAdapter);
        bucketGrid.setOnItemClickListener(new BucketClickListener(this));

        doneButton = findViewById(R.id.doneSelectingButton);
        doneButton.setOnClickListener(new DoneClickListener(this));

        findViewById(R.id.startOverLabel).setOnTouchListener(new StartOverTouchListener(this));
    }

    public void updateHint() {
        // With no pending parts the hint appears, and maxItems fills the placeholder in the format
        // string; for example, 4 produces a prompt for four photos.
        if (pendingParts.getPartCount() == 0) {
            pendingPartsHint.setVisibility(VISIBLE);
            String selectMsg = getResources().getString(R.string.select_n_photos);
            pendingPartsHint.setText(String.format(selectMsg, maxItems));
        } else {
            pendingPartsHint.setVisibility(GONE);
        }
    }

    void clearParts() {
        // The hint is refreshed after clearing, so it reappears once the pending view is empty.
        pendingParts.clearParts();
        updateHint();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean ensurePermission() {
        // Prior to Android 6.0, permissions are granted on install.
        // We only check at runtime if we're running Android 6+
        boolean permissionDetermined = true;
        // On devices older than 6.0 the result is true. On newer ones, if permission is missing,
        // the method starts an asynchronous request and returns false, so callers such as
        // loadImages skip their work for now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasWriteStoragePermission()) {
                permissionDetermined = false;
                // The cast requires that this screen's context be MainActivity itself; any other
                // context throws ClassCastException.
                MainActivity activity = (MainActivity) getContext();
                activity.requestPermissions(storagePermissions, requestCode);
            }
        }
        return permissionDetermined;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasWriteStoragePermission() {
        // Only the write permission is checked, although both storage permissions are requested.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        return hasPermission(permission);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    void updateDoneButton() {
        boolean enableDoneButton = canAddPart();
        // INVISIBLE keeps the button's space in the layout, and the label always copies the
        // button's visibility.
        doneButton.setVisibility(enableDoneButton ? VISIBLE : INVISIBLE);
        findViewById(R.id.doneSelectingLabel).setVisibility(doneButton.getVisibility());
    }

    void bindPartTouch(final CollagePartView part) {
        // Each call attaches a new listener tied to this screen, replacing any earlier touch
        // listener on that view.
        part.getTouchView().setOnTouchListener(new PartTouchUpListener(this));
    }

    void attachTouchListeners() {
        // Rebinds every pending part view, for example after those views have been created again.
        Iterable<CollagePartView> allPartViews = pendingParts.getAllPartViews();
        for (CollagePartView part: allPartViews) {
            bindPartTouch(part);
        }
    }

    final boolean canAddPart() {
        // The result is true when parts are pending. With none pending, it is true only when
        // maxItems is below LayoutUtil.maxPartCount; at the default maxItems with nothing picked,
        // the done button stays hidden.
        return getMaxAdditionalPartCount() < LayoutUtil.maxPartCount || pendingParts.getPartCount() > 0;
    }

    int getMaxAdditionalPartCount() {
        return maxItems - pendingParts.getPartCount();
    }

    void refreshSelectionCounts() {
        Map<String, Integer> imageIdCount = pendingParts.getImageIdCount();
        // The adapter's counts are replaced as a whole, and invalidateViews rebinds the visible
        // cells so that their count labels update.
        photoAdapter.setSelectionCounts(imageIdCount);
        thumbnailGrid.invalidateViews();
    }

    /**
     * Queries the MediaStore for all images and fills both adapters.
     */
    void loadImages() {
        // Without permission nothing is loaded, but the done button is still updated; loading
        // again after the grant is left to the caller.
        if (ensurePermission()) {
            // Both adapters are emptied first, so a second load does not list images twice.
            photoAdapter.resetBuckets();
            bucketAdapter.resetBuckets();

            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
            // Rows come newest first by date taken, and images are appended in cursor order, so
            // every bucket keeps that order.
            Cursor cursor = getContext().getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            int dataColumn  = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int bucketColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(idColumn);
                String absolutePathOfImage = cursor.getString(dataColumn);
                String bucketName = cursor.getString(bucketColumn);
                // Each row goes to both adapters; the photo adapter also adds it to its all-images
                // bucket.
                photoAdapter.addImage(bucketName, absolutePathOfImage, id);
                bucketAdapter.addImage(bucketName, absolutePathOfImage, id);
            }
            cursor.close();

            thumbnailGrid.invalidateViews();
            bucketGrid.invalidateViews();
        }
        updateDoneButton();
    }

    final void showBucketGrid() {
        // The hidden grid is made INVISIBLE rather than GONE, so both grids keep their layout
        // space.
        thumbnailGrid.setVisibility(INVISIBLE);
        bucketGrid.setVisibility(VISIBLE);
        bucketGrid.invalidateViews();
    }

    final void showThumbnailGrid() {
        thumbnailGrid.setVisibility(VISIBLE);
        bucketGrid.setVisibility(INVISIBLE);
        thumbnailGrid.invalidateViews();
    }

    void removePart(PartId partId) {
        // The count is decremented before the part is removed; addSelection throws
        // IllegalArgumentException if the count would drop below zero.
        photoAdapter.addSelection(partId.imageId(), -1);
        pendingParts.removePart(partId);
        updateHint();
        thumbnailGrid.invalidateViews();
        updateDoneButton();
    }

    void setMaxItemsSelectable(int itemCount) {
        // Only the hint is refreshed here; the done button keeps its state until updateDoneButton
        // runs.
        maxItems = itemCount;
        updateHint();
    }
}
