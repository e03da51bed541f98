package unnamed;

import java.awt.BorderLayout;
import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A monitor that also shows a thumbnail of the image being sent.
 */
public final class UploadProgressDialog extends ProgressDialog
{
	public JLabel thumb = new JLabel();

	public UploadProgressDialog()
	{
		panel.add(thumb, BorderLayout.WEST);
	}

	public void showFile(File f, String text)
	{
		super.showFile(f, text);

		// A file that is no image leaves no thumbnail.
		ImageIcon icon = new ImageIcon(f.getPath());
		thumb.setIcon(icon.getIconHeight() > 0 ?
			new ImageIcon(icon.getImage().getScaledInstance(-1, 64, Image.SCALE_FAST)) : null);
		if (window != null)
			window.pack();
	}
}
