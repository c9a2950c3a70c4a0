package app.cache;

/**
 * Two keys match only when key is the same instance and the holders are equal; a null key makes
 * hashCode throw.
 */
public final class CacheKey {
    public final Object key;
    public final CacheHolder holder;
    public final int version;
    public volatile boolean valid;

    public CacheKey(Object key, CacheHolder holder) {
        this.key = key;
        this.holder = holder;
        this.version = 0;
        this.valid = true;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof CacheKey)) return false;
        CacheKey other2 = (CacheKey) other;
        return (key == other2.key && holder.equals(other2.holder));
    }

    @Override
    public final int hashCode() {
        return (key.hashCode() + holder.descriptor.hashCode());
    }
}
