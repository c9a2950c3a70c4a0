/*
 * Runs a Sony command by sending a socket payload, then pauses two seconds, closes the socket,
 * stops the response thread, and returns the success flag left on the sender.
 */
package sony;

import android.os.Build;

import app.command.CommandResult;
import app.command.CommandHandler;

import java.io.IOException;

import timber.log.Timber;

import uk.org.galrivio.command.Command;

public final class SonyCommandHandler extends CommandHandler {

	public SonyCommandHandler() {
		super();
	}

	@Override
	public CommandResult execute(Command cmd) throws Exception {
		// Non-Sony devices are rejected here, before any socket is opened.
		if (!Build.MANUFACTURER.equalsIgnoreCase("Sony"))
			throw new Exception("Not a Sony model");

		SocketSender socketSender = new SocketSender();
		switch (cmd.commandString) {
			case "sony|screenon":
				socketSender.send(new byte[] {});
				break;
			case "sony|screenoff":
				socketSender.send(new byte[] {});
				break;
			// Unknown commands throw before the pause, so only the two known commands wait the
			// full two seconds.
			default:
				throw new Exception("Unknown Command " + cmd);

		}
		// success and message are read only after this fixed 2000 ms pause.
		Thread.sleep(2000L);
		if (socketSender.socket != null && !socketSender.socket.isClosed())
		{
			try { socketSender.socket.close(); } catch (IOException ignored) { }
			socketSender.socket = null;
		}

		if (socketSender.thread != null && socketSender.thread.isAlive())
		{
			// interrupt and then join blocks until the thread has ended; an interruption of this
			// wait is ignored.
			try { socketSender.thread.interrupt(); socketSender.thread.join(); } catch (InterruptedException ignored) { }
		}

		// message is logged only on failure.
		if (!socketSender.success)
		{
			Timber.tag("SonyCommand").i("execute: %s", socketSender.message);
		}

		return new CommandResult(socketSender.success);
	}
}
