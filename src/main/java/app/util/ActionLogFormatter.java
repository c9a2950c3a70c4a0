package app.util;

import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

/**
 * Small text helpers for log lines, and hiding a preference.
 */
public final class ActionLogFormatter {

    /**
     * The prefix followed by the exception's message.
     */
    public static String format(Throwable e, StringBuilder prefix) {
        return prefix.append(e.getMessage()).toString();
    }

    public static String appendIndexed(StringBuilder builder, int index, String suffix) {
        return builder.append(index).append(suffix).toString();
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static void hidePreference(PreferenceFragment fragment, String key, PreferenceCategory category) {
        category.removePreference(fragment.findPreference(key));
    }
}
