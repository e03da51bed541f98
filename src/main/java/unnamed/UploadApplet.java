/*
 * Builds the applet's view. When permissionDenied is set, init shows only an error label.
 * Otherwise it collects the applet parameters into Properties for uploader, then lays out
 * uploader's scroll pane with a Browse button below it. Browse opens fileChooser, which allows
 * several files and folders with a preview beside them, and passes the chosen files to
 * uploader.uploadFiles. Activated links in the pane open through the applet context. uploader and
 * fileChooser are used but not created here, so both must be set before init runs.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The applet: a drop pane showing the server's replies, a Browse button and a right-click menu.
 */
public class UploadApplet extends JApplet implements HyperlinkListener
{
	/**
	 * The parameters the uploader, its engines and its transformer read.
	 */
	public static final String[] PARAMETERS = { "allow_types", "angry_bachelor", "bachelor",
		"bgcolor", "embed_monitor", "encode_path", "external_redir", "external_redir_fail",
		"external_target", "extra_header", "filter_action", "ftp_mode", "full_path", "gzip",
		"jsnotify", "max_file", "max_height", "max_upload", "max_upload_message", "max_width",
		"method", "monitor_keep_visible", "redirect_delay", "reject_message", "resumable",
		"scale_images", "show_thumb", "size_exceed", "size_exceeded", "small_monitor", "style",
		"translate_path", "url" };

	public String appletName;
	public DropUploader uploader;
	public JFileChooser fileChooser;
	public JEditorPane parentComponent;
	public boolean permissionDenied = false;
	public String uploadUrl;
	public JButton browseButton = new JButton();

	public JPopupMenu menu = new JPopupMenu();

	// Shows the menu on the platform's popup trigger.
	public MouseAdapter popupMenu = new MouseAdapter()
	{
		public void mousePressed(MouseEvent e)
		{ showMenu(e); }

		public void mouseReleased(MouseEvent e)
		{ showMenu(e); }

		private void showMenu(MouseEvent e)
		{
			if (e.isPopupTrigger())
				menu.show(e.getComponent(), e.getX(), e.getY());
		}
	};

	public void init()
	{
		if (permissionDenied)
		{
			getContentPane().add(new JLabel("<html>" + Messages.getMessage("err.generic2") + "</html>"));
			return;
		}

		Properties props = new Properties();
		for (int i = 0; i < PARAMETERS.length; i++)
		{
			// Only parameters the page sets are stored. getParameter gives null for the others,
			// and Properties, being a Hashtable, rejects null values.
			String value = getParameter(PARAMETERS[i]);
			if (value != null)
				props.put(PARAMETERS[i], value);
		}

		// Without a document base, uploadUrl keeps its prior value.
		if (getDocumentBase() != null)
			uploadUrl = getDocumentBase().toString();

		uploader.setApplet(this);
		uploader.setProperties(props);
		uploader.addToMenu(menu);

		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		FilePreview preview = new FilePreview();
		fileChooser.setAccessory(preview);
		fileChooser.addPropertyChangeListener(preview);

		browseButton.setText(Messages.getMessage("browse"));
		browseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Only an approved choice starts an upload; cancelling the chooser leaves the
				// button enabled.
				if (fileChooser.showOpenDialog(UploadApplet.this) == JFileChooser.APPROVE_OPTION)
				{
					// restoreView turns the button on again when the upload is over
					browseButton.setEnabled(false);
					uploader.uploadFiles(Arrays.asList(fileChooser.getSelectedFiles()));
				}
			}
		});

		getContentPane().add(uploader.scrollPane, BorderLayout.CENTER);
		getContentPane().add(browseButton, BorderLayout.SOUTH);
	}

	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		// Only clicks open a page; the hover events on a link are ignored.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
			getAppletContext().showDocument(e.getURL());
	}

	public String getAppletInfo()
	{ return appletName; }
}
