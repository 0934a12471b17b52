// Stand-in for the support library's FileProvider (not served by Maven Central): the members Crossfade calls.
// It shares files of the app's external cache directory as content://<authority>/external_cache/<name>.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

public class FileProvider extends ContentProvider {
    private static final String ROOT = "external_cache";

    public static Uri getUriForFile(Context context, String authority, File file) {
        File root = context.getExternalCacheDir();
        // This stub only resolves files placed directly in the external cache directory. The
        // library's FileProvider accepts any file under the roots configured in its XML paths
        // resource.
        if (!root.equals(file.getParentFile())) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + file);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .appendPath(ROOT).appendPath(file.getName()).build();
    }

    private File getFile(Uri uri) throws FileNotFoundException {
        if (uri.getPathSegments().size() != 2 || !ROOT.equals(uri.getPathSegments().get(0))) {
            throw new FileNotFoundException(uri.toString());
        }
        return new File(getContext().getExternalCacheDir(), uri.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored, and the file is always opened read-only.
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This stub returns null, while the library's FileProvider returns a cursor with the
        // file's display name and size.
        return null;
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
