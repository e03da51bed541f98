/*
 * Test helpers that start the applet with given parameters, drop files on it as a drag would, and
 * poll the Swing state for results. Drops go straight to uploader.handleTransfer, using a
 * Transferable that offers only the Java file-list flavour. Uploads and dialogs come from other
 * threads, so results are awaited by polling, and every failed wait ends in AssertionError.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import host.AppletHost;

/**
 * Starts the applet in the stand-in host and works it as a person would.
 */
final class Applets
{
	// what the program printed, the host's showDocument and JSObject's calls among it
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static
	{
		final PrintStream out = System.out;
		// System.out is teed: each byte goes to the console and into printed, with autoflush on.
		// write is synchronized so bytes from threads printing at once reach both copies in the
		// same order.
		System.setOut(new PrintStream(new java.io.OutputStream()
		{
			public synchronized void write(int b)
			{
				out.write(b);
				printed.write(b);
			}
		}, true));
	}

	static AppletHost start(String... parameters) throws Exception
	{
		return AppletHost.start(parameters);
	}

	static UploadApplet applet(AppletHost host)
	{ return (UploadApplet)host.applet; }

	static Transferable fileList(final File... files)
	{
		return new Transferable()
		{
			public DataFlavor[] getTransferDataFlavors()
			{ return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }

			public boolean isDataFlavorSupported(DataFlavor flavor)
			{ return DataFlavor.javaFileListFlavor.equals(flavor); }

			public Object getTransferData(DataFlavor flavor)
			{ return Arrays.asList(files); }
		};
	}

	static void drop(AppletHost host, File... files)
	{ applet(host).uploader.handleTransfer(fileList(files)); }

	static <T> T await(Supplier<T> found) throws InterruptedException
	{
		// 300 tries 100 ms apart give up after about 30 seconds. Both null and Boolean.FALSE mean
		// "not yet", so a Supplier<Boolean> works as a condition.
		for (int i = 0; i < 300; i++)
		{
			T value = found.get();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	static String paneOnceItHas(final AppletHost host, final String text) throws InterruptedException
	{
		return await(() -> {
			String shown = applet(host).uploader.editorPane.getText();
			return shown.contains(text) ? shown : null;
		});
	}

	static <T extends Component> T find(Component c, Class<T> type)
	{
		// The search is depth-first in component order, and the first match wins.
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
			{
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	static <T extends Component> T inWindow(Class<T> type)
	{
		for (Window w : Window.getWindows())
		{
			// Only dialogs that are showing now are searched.
			T found = w.isShowing() && w instanceof Dialog ? find(w, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Waits for the message dialog with the title, closes it, and gives its message.
	 */
	static String closeMessage(final String title) throws Exception
	{
		final JOptionPane pane = await(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog)w).getTitle()))
					return find(w, JOptionPane.class);
			return null;
		});
		// setValue runs on the event thread, and this call waits for it there; setting the value
		// makes the option pane close its dialog.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		return String.valueOf(pane.getMessage());
	}

}
