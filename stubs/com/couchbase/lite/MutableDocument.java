// Stand-in for Couchbase Lite (not served by Maven Central): the members Crossfade calls.
package com.couchbase.lite;

import java.util.HashMap;

public class MutableDocument extends Document {
    public MutableDocument(String id) {
        super(id, new HashMap<>());
    }

    public MutableDocument setString(String key, String value) {
        values.put(key, value);
        return this;
    }

    public MutableDocument setInt(String key, int value) {
        values.put(key, value);
        return this;
    }
}
