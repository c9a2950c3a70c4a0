package util;

/**
 * Joins a file name from a prefix builder and two parts.
 */
public final class StringUtils {

    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
