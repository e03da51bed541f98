/*
 * Streams local files to an output stream, counting bytes for a ProgressDialog, and reports the
 * outcome to DropUploader listeners. A one-second timer polls the monitor with bytesTransferred.
 * It stops once stopRequested is set or the monitor declines the update, and notifyFinish stops it
 * too and routes the event by the canceled flag. setMonitor must be called before sending, since
 * copyStream, the timer and the error reporters all use the monitor.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Protocol handler.
 *
 */
public class UploadEngine
{
	public FileNameMap mimeMap;

	/**
	 * Counts only file content; bytesTransferred also counts the lines written by writeLine.
	 */
	public long copiedBytes = 0;
	public StringBuffer multipartBody = new StringBuffer();

	public String lastPath;

	public static final byte[] CRLF = { 13, 10 };

	public ProgressDialog monitor;

	public boolean stopRequested = false;

	public String style; 

	public Vector listeners = new Vector();

	public JComponent parentComponent = null;

	public long bytesTransferred = 0;

	public String url = "";

	public UploadEngine()
	{
		mimeMap = URLConnection.getFileNameMap();
	}

	/**
	 * The vector is replaced rather than changed, so a notify loop already running keeps iterating
	 * the old one; a listener already present by equals is not added twice.
	 */
	public final void addListener(DropUploader l)
	{
		// copy-on-write
		Vector v = listeners == null ? new Vector(2) : (Vector)listeners.clone();

		if (!v.contains(l))
		{
			v.addElement(l);

			// atomic
			listeners = v;
		}
	}

	public Timer timer =
		new Timer(1000, new ActionListener()
		{
			public final void actionPerformed(ActionEvent evt)
			{
				if (stopRequested || !monitor.updateProgress(bytesTransferred))
					stopTimer();
			}
		});

	public final void stopTimer()
	{
		timer.stop();
		monitor.setShowing(false);
		stopRequested = false;
	}

	public final void notifyResult(UploadEvent e)
	{
		if (listeners != null)
			for (int i = 0, size = listeners.size(); i < size; i++)
				((DropUploader)listeners.elementAt(i)).showResult(e);
	}

	public final void notifyCanceled(UploadEvent e)
	{
		if (listeners != null)
			for (int i = 0, size = listeners.size(); i < size; i++)
				((DropUploader)listeners.elementAt(i)).showCanceled(e);
	}

	/**
	 * Ends an upload: the event goes to showCanceled when it was canceled, else to showResult.
	 */
	public final void notifyFinish(UploadEvent e)
	{
		// Stopping first hides the monitor and clears stopRequested before any listener runs.
		stopTimer();

		if (monitor.canceled)
			notifyCanceled(e);
		else
			notifyResult(e);
	}

	/**
	 * Write a text line to server.
	 */
	public final void writeLine(OutputStream sock, String line) 
		throws UnsupportedEncodingException, IOException
	{
		sock.write(line.getBytes());
		sock.write(CRLF);
		// The count uses the platform default encoding plus two, so the line STOR a adds 8.
		bytesTransferred += line.getBytes().length + CRLF.length;
	}

	public void upload(List files)
	{}

	public void sendFile(File f, OutputStream sock) 
		throws IOException
	{
		sendFile(f, sock, 0);
	}

	/**
	 * Sends the file from the offset on.
	 */
	public final void sendFile(File f, OutputStream sock, long offset) 
		throws IOException
	{
    // Directories send nothing here; for a file, offset bytes are skipped before copying, and the
    // stream is closed even when the copy fails.
    if (!f.isDirectory())
    {
			monitor.showFile(f, "");

      FileInputStream fin = new FileInputStream(f);
      try
      {
        fin.skip(offset);
        copyStream(fin, sock);
      }
      finally
      {
        fin.close();
      }
    }
	}

	/**
	 * Copies data from an input stream to an output stream in blocks of
	 * 8k.
	 *
	 * @param input Input file stream.
	 * @param output Output file stream.
	 *
	 * @exception IOException Signals an I/O error.
	 */
	public final void copyStream(InputStream input, OutputStream output)
		throws IOException
	{
		// Copies in blocks of up to 8192 bytes and ends at -1.
		byte[] buff = new byte[8192];

		int i;

		// A 20000-byte file is read as 8192, 8192 and 3616 bytes, then -1 ends the loop, and both
		// counters grow by 20000.
		while (true)
		{
			// running is checked after each read and before the write, so a stop discards the
			// block just read and restores the default cursor.
			i = input.read(buff, 0, buff.length);

			// abort request on CTRL transfer interruption
			if (!monitor.running) 
			{
				if (parentComponent != null)
					parentComponent.setCursor(null);
				return;
			}

			if (i != -1)
			{
				output.write(buff, 0, i);

				// increment transfer tally
				bytesTransferred += i;
				copiedBytes += i;
			}
			else break;
		}
	}

	/**
	 * @param e The error to report.
	 */
	public final void reportError(Exception e)
	{
		// Clearing running first makes copy loops return at their next read.
		monitor.running = false;

		e.printStackTrace();

		JOptionPane.showMessageDialog(parentComponent, e.toString(), 
			"An Error Was Encountered", JOptionPane.ERROR_MESSAGE);
	}

	public final void reportInterruption(Exception e)
	{
		monitor.running = false;

		e.printStackTrace();

		JOptionPane.showMessageDialog(parentComponent, e.toString(), 
			"File Upload Interrupted", JOptionPane.ERROR_MESSAGE);
	}

	public final void setMonitor(ProgressDialog dialog)
	{
		// A replacing monitor gets the previous monitor's totalBytes in its title; the first one
		// gets nothing.
		if (monitor != null)
			dialog.showTitle(monitor.totalBytes);

		monitor = dialog;
	}

	public String extraHeader;
	public String rootPath;
	public String boundary = "---------------------------236946332215246208634955RD39";

	public String basePath;

	public String parentPath;

	/**
	 * Appends a userfile_parent form part holding the parent's absolute path, or the file's own
	 * path when it has no parent. For /home/u/a.txt the part carries /home/u, while parentPath
	 * keeps /home/u/ because the slash is added after the append.
	 */
	public final void writeParentField(File f)
	{
		if (f.getParent() != null)
			f = f.getParentFile();

		parentPath = f.getAbsolutePath();

		if (translatePath)
			parentPath = parentPath.replace('\\', '/');

		multipartBody.append("--" + boundary + new String(CRLF));
		multipartBody.append("Content-Disposition: form-data; name=\"userfile_parent\"");
		multipartBody.append(new String(CRLF));
		multipartBody.append(new String(CRLF));

		multipartBody.append(parentPath);

		if (!parentPath.endsWith("/")) parentPath += "/";
	}

	public Properties properties;

	// When true preserve client's file path
	public boolean fullPath = true;

	// When true convert MS-DOS path to UNIX style
	public boolean translatePath = false;

	// set from the encode_path option
	public boolean encodePath;

	public void configure(Properties props)
	{
		properties = props;

		style = props.getProperty("style");
		url = props.getProperty("url");

		// transfer mode
		String mode;
		// ftp_mode active gives 1 and any other value gives 0. A missing key, here and for
		// full_path and encode_path, keeps the current value, and translate_path is read only when
		// full_path is yes.
		if ((mode = props.getProperty("ftp_mode")) != null)
			ftpMode = mode.equals("active") ? 1 : 0;

		// save full path settings
		String full;
		if ((full = props.getProperty("full_path")) != null)
		{
			fullPath = full.equals("yes");

			if (fullPath)
			{
				String translate = props.getProperty("translate_path");
				translatePath = translate != null && translate.equals("yes");
			}
		}

		String pathOption;
		if ((pathOption = props.getProperty("encode_path")) != null)
			encodePath = pathOption.equals("yes");

		// extra header
		extraHeader = props.getProperty("extra_header");
	}

	public int ftpMode = 0;

	public boolean fullPathUnused;

	public Messages messages = new Messages();

	public final String relativePath(File f)
	{
		String fPath = null;

		if (fullPath)
		{
			fPath = f.getAbsolutePath();

			if (rootPath != null && fPath.startsWith(rootPath))
				fPath = fPath.substring(rootPath.length());

			if (translatePath)
				fPath = fPath.replace('\\', '/');
		}

		if (fPath != null)
			return basePath != null && (fPath.indexOf(basePath) != -1) ? 
				fPath.substring(basePath.length()) : fPath; 
		else
			return f.getName();
	}

	public final void configureProxy(HttpConnection session)
	{
		try
		{
			String proxyCode;

			String vendor = System.getProperty("java.vendor");

			if (vendor.indexOf("Sun Micro") != -1)  proxyCode = "unnamed.ProxyResolver";
			else proxyCode = "unnamed.ProxyResolver";

			// The resolver is loaded by reflection; any failure leaves the session's proxy fields
			// as they were.
			ProxyResolver resolver = (ProxyResolver)Class.forName(proxyCode).newInstance();

			resolver.url = url;
			resolver.resolve();

			session.proxyHost = resolver.host;
			session.proxyPort = resolver.port;
		}
		catch (Exception e)
		{ return; }
	}
}
