// Stand-in for the phone's media provider (MediaStore): lists the image files below a folder, as the phone
// lists the user's photos (columns _id, _data, bucket_display_name = the file's folder, datetaken = its
// modification time), and opens them for thumbnails. The start and the tests register it with Robolectric.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MediaProviderStandIn extends ContentProvider {
    public File root;

    private void collect(File folder, List<File> images) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                collect(file, images);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                images.add(file);
            }
        }
    }

    /** The images, ordered by path; an image's _id is its position + 1. */
    private List<File> images() {
        List<File> images = new ArrayList<>();
        collect(root, images);
        images.sort(Comparator.comparing(File::getPath));
        return images;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<File> images = images();
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < images.size(); i++) {
            File file = images.get(i);
            rows.add(new Object[]{i + 1, file.getAbsolutePath(), file.getParentFile().getName(), file.lastModified()});
        }
        rows.sort(Comparator.comparing(row -> (Long) row[3]));
        // Of the sort order, only a trailing DESC is honoured, and the rows are always sorted by
        // date taken.
        if (sortOrder != null && sortOrder.endsWith("DESC")) {
            java.util.Collections.reverse(rows);
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN});
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    private File getFile(Uri uri) throws FileNotFoundException {
        List<File> images = images();
        // An id is the image's position in the path-sorted list, which is rebuilt on every call.
        // Adding or removing a file can therefore renumber the other images.
        int index = (int) ContentUris.parseId(uri) - 1;
        if (index < 0 || index >= images.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return images.get(index);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored; files are always opened read-only.
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return uri.getLastPathSegment().equals("media") ? "vnd.android.cursor.dir/image" : "image/*";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
