package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * FTP data channel: in passive mode a connection to the server's port, in active mode one the
 * server makes to ours. It is opened after the command that uses it.
 */
public final class DataConnection
{
	// passive mode: the server's data port
	public InetSocketAddress address;

	// active mode: where the server connects
	public ServerSocket listener;

	public Socket socket;

	private Socket connect() throws IOException
	{
		if (socket == null)
		{
			if (listener != null)
			{
				socket = listener.accept();
				listener.close();
			}
			else
				socket = new Socket(address.getAddress(), address.getPort());
		}
		return socket;
	}

	public OutputStream getOutputStream() throws IOException
	{ return connect().getOutputStream(); }

	public InputStream getInputStream() throws IOException
	{ return connect().getInputStream(); }
}
