// Stand-in for Couchbase Lite (not served by Maven Central): the members Crossfade calls.
package com.couchbase.lite;

import java.util.Map;

/** A saved record: an id and its named values. */
public class Document {
    final String id;
    final Map<String, Object> values;

    Document(String id, Map<String, Object> values) {
        this.id = id;
        this.values = values;
    }

    public String getId() {
        return id;
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }
}
