package app.core;

import app.web.RecyclingBitmapDrawable;

/**
 * LRU image cache for in-memory bitmaps.
 */
public final class ImageCache {

    public static final ImageCache instance = new ImageCache();

    public final BitmapLruCache cache;

    public ImageCache() {
        // Get max available VM memory, exceeding this amount will throw an OutOfMemory
        // exception. Stored in kilobytes as LruCache takes an int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Example: a 256 MB heap gives 262144 KB and a 32768 KB cache. BitmapLruCache.sizeOf must
        // return kilobytes to match this unit.
        this.cache = new BitmapLruCache(cacheSize);
    }

    /**
     * This get also counts toward the hits and misses that hitRate reports.
     */
    public static void put(String key, RecyclingBitmapDrawable value) {
        // do not overwrite an existing entry
        if (instance.cache.get(key) == null) {

            // increase the ref count before caching,
            // synchronized on the drawable to guard the count.
            synchronized (value) {
                // Each cache entry holds one ref; BitmapLruCache.entryRemoved gives it back when
                // the entry leaves.
                value.cacheRefs += 1;
            }

            // re-evaluate the drawable's state after the ref count change
            value.recycleIfUnused();

            instance.cache.put(key, value);
        }
    }

    public static double hitRate() {
        // Before any lookup both counts are 0, and the double division gives NaN rather than an
        // exception.
        return (instance.cache.hitCount() * 1.0) / (instance.cache.hitCount() + instance.cache.missCount());
    }
}
