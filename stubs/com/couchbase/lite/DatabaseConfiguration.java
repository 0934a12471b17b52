// Stand-in for Couchbase Lite (not served by Maven Central): the members Crossfade calls.
package com.couchbase.lite;

import android.content.Context;

import java.io.File;

public class DatabaseConfiguration {
    final File directory;

    public DatabaseConfiguration(Context context) {
        directory = context.getFilesDir();
    }
}
