/*
 * Base for command runners: a subclass turns a Command into a CommandResult, and context must be
 * set before execute.
 */
package app.command;

import android.content.Context;

import uk.org.galrivio.command.Command;

/**
 * Runs one family of commands.
 */
public abstract class CommandHandler {
    public Context context;

    public abstract CommandResult execute(Command command) throws Exception;
}
