/*
 * Keeps downloaded image bytes keyed by URL in an LRU cache bounded by total byte count. Its
 * methods are synchronized because download tasks and row binding both use the one instance.
 */
package com.fendabex.adiscope.core.offerwall.adv.widget;

import android.util.LruCache;

public class ImageCache {
    private LruCache<String, byte[]> cache;

    public ImageCache() {
        // 6 × 1024 × 1024 = 6,291,456 bytes. Because sizeOf returns each array's length, least
        // recently used entries are evicted once the stored images exceed that.
        int cacheSize = 6 * 1024 * 1024;
        cache = new LruCache<String, byte[]>(cacheSize) {
            protected int entrySize(String key, byte[] value) {
                if (value == null) {
                    return 0;
                }
                return value.length;
            }

            @Override
            protected int sizeOf(String key, byte[] value) {
                return entrySize(key, value);
            }
        };
    }

    public synchronized void put(String key, byte[] value) {
        if (key != null && value != null) {
            cache.put(key, value);
        }
    }

    public synchronized byte[] get(String key) {
        return cache.get(key);
    }
}
