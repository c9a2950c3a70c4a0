package adspace;

import java.util.List;

import com.google.gson.JsonObject;
import app.reflect.TypeToken2;

public final class PrefetchListType extends TypeToken2<List<JsonObject>> {
}
