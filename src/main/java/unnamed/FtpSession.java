package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * FTP control connection.
 */
public final class FtpSession
{
	public Socket socket;
	public BufferedReader reader;
	public OutputStream out;

	public boolean activeMode;

	// the last reply read, and the last one that failed
	public String reply;
	public String lastError;

	// the channel opened for the next transfer
	public DataConnection pending;

	// what remoteSize found last
	public long lastSize = 0;

	public FtpSession(String host, int port, boolean activeMode) throws IOException
	{
		this.activeMode = activeMode;

		socket = new Socket(host, port);
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		out = socket.getOutputStream();
	}

	/**
	 * Reads a reply whole: "123-" opens one of several lines, "123 " ends it.
	 */
	public String readReply() throws IOException
	{
		String line = reader.readLine();
		if (line == null)
			throw new IOException("Connection closed by the FTP server");

		StringBuffer text = new StringBuffer(line);
		if (line.length() > 3 && line.charAt(3) == '-')
		{
			String end = line.substring(0, 3) + " ";
			while (!line.startsWith(end))
			{
				if ((line = reader.readLine()) == null)
					break;
				text.append("\n").append(line);
			}
		}

		return reply = text.toString();
	}

	private void send(String line) throws IOException
	{
		out.write((line + "\r\n").getBytes("UTF-8"));
		out.flush();
	}

	public String command(String line) throws IOException
	{
		send(line);
		return readReply();
	}

	/**
	 * @return false, keeping the reply in lastError, unless the reply has the code.
	 */
	public boolean expectReply(String code) throws IOException
	{
		if (readReply().startsWith(code))
			return true;

		lastError = reply;
		return false;
	}

	public boolean succeeds(String line, String code) throws IOException
	{
		send(line);
		return expectReply(code);
	}

	public void makeDirectory(String name) throws IOException
	{ succeeds("MKD " + name, "257"); }

	public boolean changeDirectory(String name) throws IOException
	{ return succeeds("CWD " + name, "250"); }

	/**
	 * After STOR or APPE: true when the server takes the data.
	 */
	public boolean dataAllowed() throws IOException
	{
		String code = readReply();
		if (code.startsWith("125") || code.startsWith("150"))
			return true;

		lastError = reply;
		return false;
	}

	/**
	 * Sends PASV, or PORT in active mode, for the next transfer.
	 *
	 * @return null when the server refuses.
	 */
	public DataConnection openDataChannel() throws IOException
	{
		pending = new DataConnection();
		return negotiate(pending) ? pending : null;
	}

	private boolean negotiate(DataConnection data) throws IOException
	{
		if (activeMode)
		{
			// a new port each time: a server may connect on PORT, and drop that connection on the next
			if (data.listener != null)
				data.listener.close();
			data.listener = new ServerSocket(0, 1, socket.getLocalAddress());

			int port = data.listener.getLocalPort();
			return succeeds("PORT " + socket.getLocalAddress().getHostAddress().replace('.', ',') +
				"," + (port / 256) + "," + (port % 256), "200");
		}

		if (!succeeds("PASV", "227"))
			return false;

		// 227 Entering Passive Mode (h1,h2,h3,h4,p1,p2): the port is taken, the host is ours
		String[] numbers = reply.substring(reply.indexOf('(') + 1, reply.indexOf(')')).split(",");
		data.address = new InetSocketAddress(socket.getInetAddress(),
			Integer.parseInt(numbers[4].trim()) * 256 + Integer.parseInt(numbers[5].trim()));
		return true;
	}

	/**
	 * The size of the named file in the current directory, 0 when there is none.
	 */
	public long remoteSize(String name) throws IOException
	{
		DataConnection next = pending;
		DataConnection list = openDataChannel();
		long size = 0;

		if (list != null)
		{
			send("LIST");

			if (dataAllowed())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(list.getInputStream(), "UTF-8"));
				String line;
				while ((line = in.readLine()) != null)
				{
					DirectoryEntry entry = DirectoryEntry.parse(line);
					if (entry != null && entry.getName().equals(name))
						size = entry.size.value;
				}
				list.socket.close();
				expectReply("226");
			}
		}

		// the channel opened before the listing is opened again for the transfer
		if (next != null && negotiate(next))
			pending = next;

		return lastSize = size;
	}
}
