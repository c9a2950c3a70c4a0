package app.command;

import com.google.common.base.Strings;

import java.util.regex.Pattern;

/**
 * The outcome of a command: success, an exit or status code, and its output.
 */
public class CommandResult {
    public boolean success;
    public int code;

    public CommandResult() {
        this(false);
    }

    public CommandResult(boolean success) {
        this.success = success;
    }

    public String getOutput() {
        return "";
    }

    /**
     * Whether the output matches the regular expression, or contains the text when it is no
     * valid expression.
     */
    public boolean containsMatch(String match) {
        if (Strings.isNullOrEmpty(match)) return true;

        try {
            return Pattern.compile(match).matcher(getOutput()).find();
        } catch (final Exception e) {
            return getOutput().contains(match);
        }
    }
}
