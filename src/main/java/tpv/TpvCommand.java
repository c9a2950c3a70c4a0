/*
 * Turns a tpv command into an intent broadcast command and runs it through IntentCommand with the
 * platform's context. It throws at once on devices that are not TPV.
 */
package tpv;

import app.command.CommandHandler;
import app.command.CommandResult;
import app.command.IntentCommand;
import app.device.PlatformFactory;
import uk.org.galrivio.command.Command;

/**
 * {@code tpv|<action>} and {@code tpv_led|<action>}: the broadcast {@code php.intent.action.<action>}
 * to the TPV display's system.
 */
public final class TpvCommand extends CommandHandler {

    @Override
    public CommandResult execute(Command command) throws Exception {
        if (!PlatformFactory.isTpvDevice())
            throw new Exception("Not a TPV model");

        Command broadcast = new Command();
        // The action is the text after the first "|". For example, "tpv|X" becomes
        // "intent|broadcast|php.intent.action.X". A string with no "|" throws
        // ArrayIndexOutOfBoundsException here.
        broadcast.commandString = "intent|broadcast|php.intent.action." + command.commandString.split("\\|")[1];
        IntentCommand intentCommand = new IntentCommand();
        intentCommand.context = PlatformFactory.instance.context;
        return intentCommand.execute(broadcast);
    }
}
