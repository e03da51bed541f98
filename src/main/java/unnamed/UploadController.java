/*
 * Stages uploaded files in a temporary directory and shows a progress dialog. The constructor
 * fixes the directory path, and resolvePath maps remote paths under it and refuses any path that
 * escapes it. prepareFile creates the parents and schedules deletion at exit. The filter settings
 * are static and shared by every instance, and showDialog must run before the one-second timer can
 * show progress.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class UploadController
{	
	public boolean parentConflict = false;
	public String tempDir = null;

	public FileNameMap mimeMap;

	public int progress = 0;
	public String message = "";
	public JDialog dialog;
	public JComponent parentComponent;

	public JOptionPane optionPane = null;

	/**
	 * The directory name ends in the current time in milliseconds, so with java.io.tmpdir at /tmp
	 * it reads /tmp/uploader followed by that number; nothing is created on disk here.
	 */
	public UploadController()
	{
		// create tempname
    tempDir = System.getProperty("java.io.tmpdir") + 
      File.separator + "uploader" + Calendar.getInstance().getTimeInMillis();

    mimeMap = URLConnection.getFileNameMap();
	}

	/**
	 * Once a second, while progress is positive and a pane exists, it sets the pane's text to the
	 * base message, a localized label, a colon and the count; callers start the timer.
	 */
	public Timer fProgressTimer =
		new Timer(1000, new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				if (progress > 0 && optionPane != null)
				{
					StringBuffer msg = new StringBuffer();

					msg.append(message);
					msg.append(Messages.getMessage("mess.proced"));
					msg.append(": ");
					msg.append(progress);

					optionPane.setMessage(msg.toString());
          optionPane.repaint();
				}
			}
		});

	public static String[] filterTypes;

	public Properties properties;
	
	public final void showDialog()
	{
		optionPane = new JOptionPane();
		optionPane.setOptions(new Object[0]);
		optionPane.setOptionType(JOptionPane.DEFAULT_OPTION);
		optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
		optionPane.setMessage(message);
		dialog = optionPane.createDialog(parentComponent, Messages.getMessage("upload"));
		dialog.setModal(false);
		dialog.setVisible(true);
	}

	public List filterList(List vec)
	{ return vec; }

	public static boolean rejectMode = true;

	// Map a path into the temporary directory.
	public final String resolvePath(String remotePath)
	{
		String tempPath;

		// special handling for Windows drive letter
		if (System.getProperty("os.name").indexOf("Windows") != -1 
			&& remotePath.length() > 1 && remotePath.charAt(1) == ':')
		{
			// On Windows a drive letter is dropped, so C:\docs\a.txt becomes tempDir followed by
			// \docs\a.txt.
			tempPath = tempDir + remotePath.substring(2, remotePath.length());
		}
		else
		{
			if (remotePath.startsWith(File.separator))
				tempPath = tempDir + remotePath;
			else
				tempPath = tempDir + File.separator + remotePath;
		}

		// A path such as ../x can resolve above tempDir, and the check then throws
		// IllegalArgumentException.
		if (!isInsideTempDir(tempPath))
			throw new IllegalArgumentException("Path outside temporary directory: " + remotePath);

		return tempPath;
	}

	// Checks that a path stays within the temporary directory.
	private boolean isInsideTempDir(String path)
	{
		try
		{
			String base = new File(tempDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Comparing against base plus a separator keeps a sibling such as /tmp/uploader12 from
			// passing when base is /tmp/uploader1; an IOException counts as outside.
			return target.equals(base) || target.startsWith(base + File.separator);
		}
		catch (IOException e)
		{ return false; }
	}

  /**
	 * Allow only the given document types.
	 */
	public static void setFilterTypes(String[] docTypes)
	{ filterTypes = docTypes; }

	public static String extension(String str)
	{
		int dot;

		if ((dot = str.lastIndexOf(".")) != -1)
			return str.substring(dot + 1).toLowerCase();

		return null;
	}

	public void configure(Properties props)
	{
		properties = props;

		String val = props.getProperty("filter_action");

		rejectMode = val == null || val.equals("reject");
	}

	/**
	  * @returns null if a parent directory name conflict is found.
	  */
	public final File prepareFile(String path)
	{
		File f = new File(path);
		File parentDir = f.getParentFile();

		// Missing parents are created and marked for deletion at exit, which succeeds only for a
		// directory that is empty by then. A parent that exists as a plain file sets
		// parentConflict and yields null, and the flag is never cleared here.
		if (!parentDir.exists())
		{
			parentDir.mkdirs();
			// Deletes directory if it is empty at shutdown
			parentDir.deleteOnExit();
		}
		else if (!parentDir.isDirectory())
		{
			// found a name conflict
			parentConflict = true;
			return null;
		}

		// Deletes file at shutdown
		f.deleteOnExit();

		return f;
	}

	public static boolean acceptsFile(File f)
	{
		String ext;

    if (filterTypes == null) return true;

		// The match is exact against the lowercased extension: with filter jpg, a.JPG passes,
		// while a.jpeg and a name without a dot fail.
		if ((ext = extension(f.getName())) != null)
			for (int i = 0; i < filterTypes.length; i++)
				if (ext.equals(filterTypes[i]))
					// file type was found
					return true;

			return false;

	}

	public static boolean isRejectMode()
	{ return rejectMode; }

	public static boolean isHttpUrl(String url)
	{
		if (url.startsWith("http://") || url.startsWith("https://"))
			return true;
		else
			return false;
	}
}
