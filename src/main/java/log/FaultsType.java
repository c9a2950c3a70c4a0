package log;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import app.logging.ErrorEvent;

/**
 * Captures the generic type HashMap<String, ErrorEvent>, the type of FaultManager's map, for Gson.
 */
public final class FaultsType extends TypeToken<HashMap<String, ErrorEvent>> {
}
