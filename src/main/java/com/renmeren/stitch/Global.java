/*
 * Holds one process-wide IResourceLoader in a static field; it is null until setResourceLoader is
 * called, and each call replaces it.
 */
package com.renmeren.stitch;

import android.support.annotation.Keep;

/**
 * Holds the global resource loader.
 */
@Keep
public final class Global {

    private static IResourceLoader _resourceLoader;

    public static IResourceLoader getResourceLoader() { return _resourceLoader; }

    public static void setResourceLoader(IResourceLoader loader) {
        _resourceLoader = loader;
    }
}
