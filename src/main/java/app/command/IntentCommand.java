/*
 * Sends an action-only Intent named in the command string, either starting an activity or sending
 * a broadcast.
 */
package app.command;

import android.content.Intent;

import uk.org.galrivio.command.Command;

/**
 * {@code intent|<activity|broadcast>|<action>}: starts the activity for the action, or sends it as
 * a broadcast.
 */
public final class IntentCommand extends CommandHandler {

    @Override
    public CommandResult execute(Command command) throws Exception {
        // For example, intent|broadcast|ACTION_X splits into three parts. Fewer than three parts
        // throws ArrayIndexOutOfBoundsException before anything is sent.
        String[] parts = command.commandString.split("\\|");
        Intent intent = new Intent(parts[2]);

        // The type is compared case-insensitively, so Activity works like activity.
        switch (parts[1].toLowerCase()) {
            case "activity":
                // Starting an activity from a context outside an activity needs the new-task flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            case "broadcast":
                context.sendBroadcast(intent);
                break;
            default:
                throw new Exception("Unknown intent type " + parts[1]);
        }

        // Success is returned once the intent is handed off, and failures are thrown instead.
        return new CommandResult(true);
    }
}
