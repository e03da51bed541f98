package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Properties;

/**
 * Protocol handler: logs in to the url's FTP server and hands the files to uploadFiles.
 */
public abstract class FtpSessionBase extends UploadEngine
{
	public FtpSession session;

	// resume files that are partly on the server
	public boolean appendMode = false;

	public abstract void uploadFiles(Object[] files, OutputStream sock);

	public void configure(Properties props)
	{
		super.configure(props);

		String resumable = props.getProperty("resumable");
		appendMode = resumable != null && (resumable.equals("yes") || resumable.equals("1"));
	}

	/**
	 * After APPE the remote bytes are counted as sent: only the bytes the server lacks follow.
	 */
	public void sendFile(File f, OutputStream sock) 
		throws IOException
	{
		long remote = appendMode ? session.lastSize : 0;
		super.sendFile(f, sock, remote < f.length() ? remote : 0);
	}

	// Sends the command, failing the upload with the reply unless it has the code.
	private void require(String line, String code) throws IOException
	{
		if (!session.succeeds(line, code))
			throw new IOException(session.lastError);
	}

	public void upload(List list)
	{
		UploadEvent event = new UploadEvent(this);

		monitor.setShowing(true);

		try
		{
			URL u = new URL(url);
			String user = "anonymous";
			String password = "anonymous@";
			if (u.getUserInfo() != null)
			{
				String[] info = URLDecoder.decode(u.getUserInfo(), "UTF-8").split(":", 2);
				user = info[0];
				password = info.length > 1 ? info[1] : "";
			}

			session = new FtpSession(u.getHost(), u.getPort() < 0 ? 21 : u.getPort(), ftpMode == 1);
			if (!session.expectReply("220"))
				throw new IOException(session.lastError);

			// 230 at once when no password is asked
			if (session.command("USER " + user).startsWith("331"))
				require("PASS " + password, "230");
			else if (!session.reply.startsWith("230"))
				throw new IOException(session.reply);

			DirectoryEntry.detectWindowsListing(session.command("SYST"));
			require("TYPE I", "200");
			if (u.getPath().length() > 1)
				require("CWD " + u.getPath().substring(1), "250");

			timer.start();
			uploadFiles(list.toArray(), session.out);
			session.command("QUIT");
			session.socket.close();

			StringBuffer page = new StringBuffer("<html><body>");
			page.append(Messages.getMessage("ftp.sent")).append(" ").append(u.getHost()).append("<ul>");
			for (int i = 0; i < list.size(); i++)
				page.append("<li>").append(((File)list.get(i)).getName()).append("</li>");
			page.append("</ul></body></html>");

			if (monitor.running)
				event.message = page.toString();
		}
		catch (IOException e)
		{ reportError(e); }

		notifyFinish(event);
	}
}
