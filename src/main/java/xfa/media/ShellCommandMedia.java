/*
 * Runs a configured command when the media starts and shows nothing on screen. markReady builds
 * the command either from a command code looked up in the configuration or from a URL-decoded
 * command line, and marks the media ready only if that succeeds. isSourceAvailable follows that
 * readiness, and start hands the command to ErrorReporter.submit before the base start.
 */
package xfa.media;

import android.view.View;

import com.google.common.base.Strings;
import com.primaria.player.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.NoSuchElementException;

import app.command.RunnableCommand;
import app.log.LogEntry;
import timber.log.Timber;
import app.settings.Configuration;
import app.root.RootAccess;
import app.settings.ErrorReporter;

public final class ShellCommandMedia extends MediaWidget
{
	public RunnableCommand shellCommand;
	
	@Override
	public final void start(final int offset)
	{
		executeCommand();
		super.start(0);
	}
	
	public final void executeCommand() {
		Timber.tag("XFA:ShellCommand").d("executeCommand: %s", this.describe());
		// shellCommand stays null only when markReady failed before building it; a failed root
		// check leaves it set.
		if (this.shellCommand != null) {
			ErrorReporter.submit(this.shellCommand);
		}
	}
	
	@Override
	public final boolean isSourceAvailable()
	{
		return this.isReady();
	}
	
	@Override
	public final View getView()
	{
		return null;
	}
	
	@Override
	public final boolean hasContent()
	{
		return false;
	}
	
	@Override
	public final void markReady()
	{
		this.ready = true;
		// Readiness is cleared first so that any exception below leaves the media not ready; only
		// the last step of the try sets it.
		this.setReady(false);
		try {
			String commandCode = this.params.getOption("commandCode");
			String androidCmdLine;
			String globalCmdLine;
			if (!Strings.isNullOrEmpty(commandCode))
			{
				this.shellCommand = new RunnableCommand(this.player.getApplicationContext(), Configuration.findCommand(commandCode));
			}
			else
			{
				// androidCommand falls back to linuxCommand, and globalCommand overrides both. For
				// example, if only linuxCommand is set to "ls%20-l", globalCmdLine is "ls%20-l",
				// which decodes to "ls -l".
				androidCmdLine = this.params.getOptionOrDefault("androidCommand", this.params.getOption("linuxCommand"));
				globalCmdLine = this.params.getOptionOrDefault("globalCommand", androidCmdLine);
				if (Strings.isNullOrEmpty(globalCmdLine))
				{
					throw new RuntimeException("Command string empty");
				}
				this.shellCommand = new RunnableCommand(this.player.getApplicationContext(), URLDecoder.decode(globalCmdLine, "UTF-8"));
				// Shell commands need a system uid and root access.
				if (this.shellCommand.isShellCommand() && (!this.player.getResources().getBoolean(R.bool.is_system_uid) || !RootAccess.isAvailable()))
				{
					throw new RuntimeException("Root is not available");
				}
			}
			this.setReady(true);
		}
		catch (UnsupportedEncodingException ex)
		{
			ErrorReporter.report(new LogEntry(this.player.getApplicationContext(), 2, "XFA:ShellCommand", "Unable to decode command"), true);
		}
		catch (NoSuchElementException ex2)
		{
			ErrorReporter.report(new LogEntry(this.player.getApplicationContext(), 2, "XFA:ShellCommand", "Command not found with code: " + ex2.getMessage()), true);
		}
		catch (RuntimeException re)
		{
			ErrorReporter.report(new LogEntry(this.player.getApplicationContext(), 2, "XFA:ShellCommand", "Root Access not available for Shell Command"), true);
		}
	}
}
