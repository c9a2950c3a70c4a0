package app.storage;

/**
 * A storage location offered in the settings: the label shown and the path stored.
 */
public final class StorageOption {
    public String label;
    public String path;
}
