/*
 * Gson type token for a JSON list of objects, used by batchPrefetch.
 */
package adspace;

import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

public final class PrefetchListType extends TypeToken<List<JsonObject>> {
}
