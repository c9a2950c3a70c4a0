/*
 * Stores command output as text lines and checks whether any line matches a given pattern, as a
 * regular expression or, failing that, as plain text.
 */
package app.command;

import com.google.common.base.Strings;

import java.util.regex.Pattern;

/**
 * For commands which have a list as their output
 */
public final class ListCommandResult extends CommandResult {
    /**
     * Lines
     */
    public final java.util.ArrayList<java.lang.String> lines = new java.util.ArrayList<>();

    @Override
    public String getOutput() {
        return lines.toString();
    }

    @Override
    public boolean containsMatch(String match) {
        // A null or empty pattern is always a match, even when there are no lines.
        if (Strings.isNullOrEmpty(match)) return true;

        try {
            // try regular expression match
            final Pattern p = Pattern.compile(match);

            for (String l : lines) {
                if (p.matcher(l).find()) return true;
            }
        } catch (final Exception e) {
            // regular text match
            for (String l : lines) {
                // Reached when the pattern does not compile, e.g. "a(b", so each line is searched
                // for it literally.
                if (l.contains(match)) return true;
            }
        }

        return false;
    }
}
