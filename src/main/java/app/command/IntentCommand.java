package app.command;

import android.content.Intent;

import uk.org.galrivio.command.Command;

/**
 * {@code intent|<activity|service|broadcast>|<action>[|name=value...]}: sends the intent, with the
 * pairs as string extras.
 */
public final class IntentCommand extends CommandHandler {

    @Override
    public CommandResult execute(Command command) throws Exception {
        String[] parts = command.commandString.split("\\|");
        if (parts.length < 3) {
            throw new Exception("Intent command needs a type and an action");
        }

        Intent intent = new Intent(parts[2]);
        for (int i = 3; i < parts.length; i++) {
            int equals = parts[i].indexOf('=');
            if (equals > 0) {
                intent.putExtra(parts[i].substring(0, equals), parts[i].substring(equals + 1));
            }
        }

        switch (parts[1].toLowerCase()) {
            case "activity":
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            case "service":
                if (context.startService(intent) == null) {
                    throw new Exception("No service for " + parts[2]);
                }
                break;
            case "broadcast":
                context.sendBroadcast(intent);
                break;
            default:
                throw new Exception("Unknown intent type " + parts[1]);
        }

        return new CommandResult(true);
    }
}
