package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Upload monitor: the current file, a bar over the total size and a Cancel button, in a window
 * of its own or, once detached, in the applet's pane.
 */
public abstract class ProgressDialog
{
	public boolean running = true;
	public boolean canceled = false;
	public long totalBytes = 0;
	public boolean finishOnClose = false;

	// the number of files to send
	public long fileCount = 0;

	public JPanel panel = new JPanel(new BorderLayout());
	public JLabel fileLabel = new JLabel(" ");
	public JProgressBar bar = new JProgressBar(0, 100);
	public JButton cancelButton = new JButton(Messages.getMessage("cancel"));
	public JDialog window;
	public String title = Messages.getMessage("upload");
	public boolean detached = false;

	public ProgressDialog()
	{
		bar.setStringPainted(true);
		panel.add(fileLabel, BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		panel.add(cancelButton, BorderLayout.EAST);

		// Cancel stops the upload; after the upload it closes a window kept visible.
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				canceled = running;
				running = false;
				if (window != null)
					window.dispose();
			}
		});
	}

	public final void setTotalSize(long bytes)
	{ totalBytes = bytes; }

	public final void setState(int state)
	{
		// state 2: the files are being sent
		bar.setIndeterminate(state != 2);
	}

	public final void showTitle(long bytes)
	{
		title = Messages.getMessage("upload") + " " + (bytes / 1024) + " KB";
		if (window != null)
			window.setTitle(title);
	}

	public void showFile(File f, String text)
	{ fileLabel.setText(f.getName() + " " + text); }

	/**
	 * @return false once the upload was canceled.
	 */
	public final boolean updateProgress(long bytes)
	{
		if (totalBytes > 0)
			bar.setValue((int)Math.min(100, bytes * 100 / totalBytes));
		return running;
	}

	public final void setShowing(boolean showing)
	{
		if (detached)
			return;

		if (showing && window == null)
		{
			window = new JDialog();
			window.setTitle(title);
			window.getContentPane().add(panel);
			window.pack();
			window.setLocationRelativeTo(null);
			window.setVisible(true);
		}
		// kept visible until the person closes it
		else if (!showing && window != null && !finishOnClose)
			window.dispose();
	}

	/**
	 * Hands the panel over, to be shown in place of a window.
	 */
	public final JPanel detachPanel()
	{
		detached = true;
		return panel;
	}
}
