package unnamed;

import java.awt.Dimension;

/**
 * A smaller monitor: the bar and Cancel only.
 */
public final class SmallMonitor extends ProgressDialog
{
	public SmallMonitor()
	{
		panel.remove(fileLabel);
		bar.setPreferredSize(new Dimension(150, 14));
	}
}
