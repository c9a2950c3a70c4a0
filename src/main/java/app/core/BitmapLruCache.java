package app.core;

import android.util.LruCache;

import app.web.RecyclingBitmapDrawable;

/**
 * {@link LruCache} subclass for in-memory bitmaps
 */
public final class BitmapLruCache extends LruCache<String, RecyclingBitmapDrawable> {
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    /**
     * LruCache calls this on eviction, removal and replacement, so the ref taken in ImageCache.put
     * is released here.
     */
    @Override
    public final void entryRemoved(boolean evicted, String key, RecyclingBitmapDrawable oldValue, RecyclingBitmapDrawable newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);

        // a key/drawable pair has been deleted from the cache
        // note: Called after the LRU internal lock is released.

        // synchronize on the drawable while changing its ref count
        synchronized (oldValue) {
            oldValue.cacheRefs -= 1;
        }

        // maybe clean up bitmap
        oldValue.recycleIfUnused();
    }

    @Override
    public final int sizeOf(String key, RecyclingBitmapDrawable value) {
        // Integer division means a bitmap under 1024 bytes counts as 0 KB. A 1920x1080 ARGB_8888
        // bitmap is 8294400 bytes, which is 8100 KB.
        final int kilobyte = 1024;
        return value.getBitmap().getByteCount() / kilobyte; // bitmap size in KB
    }
}
