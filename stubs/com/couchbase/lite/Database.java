// Stand-in for Couchbase Lite (not served by Maven Central): the members Crossfade calls.
// Each document is a JSON file in <files dir>/<name>.cblite2/, so it is there after a restart.
package com.couchbase.lite;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class Database {
    private final File directory;

    public Database(String name, DatabaseConfiguration config) throws CouchbaseLiteException {
        directory = new File(config.directory, name + ".cblite2");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new CouchbaseLiteException("Cannot create " + directory, null);
        }
    }

    private File fileOf(String id) {
        return new File(directory, URLEncoder.encode(id, StandardCharsets.UTF_8) + ".json");
    }

    public synchronized void save(MutableDocument document) throws CouchbaseLiteException {
        try {
            Files.write(fileOf(document.getId()).toPath(),
                    new Gson().toJson(document.values).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new CouchbaseLiteException("Cannot save " + document.getId(), e);
        }
    }

    /** Returns the saved document, or null if there is none with the id. */
    public synchronized Document getDocument(String id) {
        File file = fileOf(id);
        if (!file.exists()) {
            return null;
        }
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Map<String, Object> values = new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
            return new Document(id, values);
        } catch (IOException e) {
            return null;
        }
    }
}
