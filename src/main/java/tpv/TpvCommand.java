package tpv;

import app.command.CommandHandler;
import app.command.CommandResult;
import app.command.IntentCommand;
import app.device.PlatformFactory;
import uk.org.galrivio.command.Command;

/**
 * {@code tpv|<action>[|name=value...]} and {@code tpv_led|...}: a broadcast to the TPV display's
 * system; an action without a dot is taken as {@code php.intent.action.<ACTION>}.
 */
public final class TpvCommand extends CommandHandler {

    @Override
    public CommandResult execute(Command command) throws Exception {
        if (!PlatformFactory.isTpvDevice())
            throw new Exception("Not a TPV model");

        String[] parts = command.commandString.split("\\|", 3);
        if (parts.length < 2) {
            throw new Exception("TPV command needs an action");
        }
        String action = parts[1].contains(".") ? parts[1] : "php.intent.action." + parts[1].toUpperCase();

        Command broadcast = new Command();
        broadcast.commandString = "intent|broadcast|" + action + (parts.length > 2 ? "|" + parts[2] : "");
        IntentCommand intent = new IntentCommand();
        intent.context = PlatformFactory.instance.context;
        return intent.execute(broadcast);
    }
}
