// Stand-in for Couchbase Lite (not served by Maven Central): the members Crossfade calls.
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    public CouchbaseLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
