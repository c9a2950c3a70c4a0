package adspace;

import java.util.List;

import json.JsonRecord;
import app.reflect.TypeToken2;

public final class PrefetchListType extends TypeToken2<List<JsonRecord>> {
}
