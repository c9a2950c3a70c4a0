package adspace;

import java.util.List;

import app.reflect.TypeToken2;

public final class StringListType extends TypeToken2<List<String>> {
}
