package collection;

import java.util.HashMap;

/**
 * A map from a key to its list of values.
 */
public final class MapOfLists<K, V> extends HashMap<K, V> {
}
