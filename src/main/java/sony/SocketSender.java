/*
 * Opens a TCP connection to port 20060 with a one-second connect timeout and writes and flushes a
 * byte payload. It then starts a named background thread running DelayedRunnable with this sender;
 * callers read success and message afterwards.
 */
package sony;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.tasks.DelayedRunnable;

public final class SocketSender
{
	public Socket socket;
	public Thread thread;

	public boolean success = false;

	public String message = "";

	public final void send(byte[] message) throws IOException
	{
		socket = new Socket();
		InetSocketAddress socketAddress = new InetSocketAddress("", 20060);
		socket.connect(socketAddress, 1000);

		socket.getOutputStream().write(message);
		socket.getOutputStream().flush();

		thread = new Thread(new DelayedRunnable(this, 9), "SonySocketResponse");
		thread.start();
	}
}
