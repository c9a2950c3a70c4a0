package buffer;

/**
 * A pool holding at most the given number of items.
 */
public final class BoundedBuffer {
    public final Object[] items;

    public BoundedBuffer(int capacity) {
        this.items = new Object[capacity];
    }
}
