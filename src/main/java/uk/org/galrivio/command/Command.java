package uk.org.galrivio.command;

/**
 * A command the CMS defines: its code, the string to run, an optional validation string and
 * when to raise an alert ("success", "failure", "always" or "never").
 */
public final class Command {
    public String code;
    public String commandString;
    public String validationString;
    public String createAlertOn;

    public boolean shouldCreateAlertOnSuccess() {
        return "success".equals(createAlertOn) || "always".equals(createAlertOn);
    }

    public boolean shouldCreateAlertOnError() {
        return "failure".equals(createAlertOn) || "always".equals(createAlertOn);
    }
}
