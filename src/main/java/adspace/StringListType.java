/*
 * Gson type token for a JSON list of strings, used by batchPrefetch.
 */
package adspace;

import java.util.List;

import com.google.gson.reflect.TypeToken;

public final class StringListType extends TypeToken<List<String>> {
}
