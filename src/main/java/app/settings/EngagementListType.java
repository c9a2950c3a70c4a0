/*
 * Gson type token for ArrayList<Engagement>, keeping the element type for deserialization.
 */
package app.settings;

import java.util.ArrayList;

import app.data.Engagement;
import com.google.gson.reflect.TypeToken;

public final class EngagementListType extends TypeToken<ArrayList<Engagement>> {
}
