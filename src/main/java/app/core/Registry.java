/*
 * A static shared instance maps string keys to entries, each holding one mutable string value.
 */
package app.core;

import java.util.HashMap;

public final class Registry {
    public static Registry instance;
    public final HashMap<String, RegistryEntry> entries = new HashMap<>();
    public static final class RegistryEntry {
        public String value;
    }
}
