package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Applets.*;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.AppletHost;
import host.UploadServer;

class HttpUploadTest
{
	@TempDir
	Path dir;

	UploadServer server;
	String url;

	@BeforeEach
	void startServer() throws Exception
	{
		server = new UploadServer(0, dir.resolve("server"));
		url = "url=http://127.0.0.1:" + server.server.getAddress().getPort() + "/upload";
	}

	@AfterEach
	void stopServer()
	{ server.server.stop(0); }

	File file(String name, String text) throws Exception
	{
		Path p = dir.resolve("files").resolve(name);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, text).toFile();
	}

	// where the server keeps an uploaded file: under its full path
	Path saved(File f)
	{ return server.folder.resolve(f.getAbsolutePath().substring(1)); }

	@Test
	void startsWithPaneBrowseButtonAndPasteMenu() throws Exception
	{
		AppletHost host = start(url);
		UploadApplet applet = applet(host);

		assertEquals("Thin Image Upload. Version 1.04", applet.getAppletInfo());
		assertTrue(applet.uploader.scrollPane.isShowing());
		assertTrue(applet.browseButton.isShowing());

		SwingUtilities.invokeAndWait(() -> applet.parentComponent.dispatchEvent(new MouseEvent(
			applet.parentComponent, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK, 10, 10, 1, true)));
		assertTrue(applet.menu.isVisible());
		assertEquals("Paste", ((JMenuItem)applet.menu.getComponent(0)).getText());
	}

	@Test
	void droppedFilesAndFolderArePostedAndTheReplyShown() throws Exception
	{
		File a = file("a.txt", "alpha");
		File b = file("folder/b.txt", "beta");
		AppletHost host = start(url);

		drop(host, a, b.getParentFile());

		String page = paneOnceItHas(host, "userfile_parent");
		assertTrue(page.contains(dir.resolve("files").toString()));
		assertEquals("alpha", Files.readString(saved(a)));
		assertEquals("beta", Files.readString(saved(b)));

		// a link in the reply opens through the host
		URL link = new URL("http://127.0.0.1/files/a.txt");
		applet(host).uploader.editorPane.fireHyperlinkUpdate(
			new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, link));
		assertTrue(printed.toString().contains("showDocument " + link));
	}

	@Test
	void requestHasExactLengthExtraHeaderAuthorizationAndEncodedNames() throws Exception
	{
		File a = file("a b.txt", "alpha");
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			AppletHost host = start("url=http://user:secret@127.0.0.1:" + listener.getLocalPort() + "/up",
				"extra_header=X-Site: test", "encode_path=yes", "full_path=no");
			drop(host, a);

			try (Socket s = listener.accept())
			{
				s.setSoTimeout(20000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				StringBuilder head = new StringBuilder();
				for (String line; !(line = in.readLine()).isEmpty(); )
					head.append(line).append('\n');
				int length = Integer.parseInt(head.toString().replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
				char[] body = new char[length];
				for (int n = 0; n < length; )
					n += in.read(body, n, length - n);

				assertTrue(head.toString().contains("Authorization: Basic dXNlcjpzZWNyZXQ=\n"));
				assertTrue(head.toString().contains("X-Site: test\n"));
				String text = new String(body);
				assertTrue(text.contains("filename=\"a+b.txt\""));
				assertTrue(text.endsWith("--\r\n"));
				assertFalse(in.ready());

				// the final response follows an interim one in the same packet
				s.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\n<html>stored</html>".getBytes());
			}
			paneOnceItHas(host, "stored");
		}
	}

	@Test
	void aShortReadDoesNotEndTheCopy() throws Exception
	{
		UploadEngine engine = new UploadEngine();
		engine.monitor = new DefaultMonitor();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		engine.copyStream(new SequenceInputStream(new ByteArrayInputStream("ab".getBytes()),
			new ByteArrayInputStream("cd".getBytes())), out);
		assertEquals("abcd", out.toString());
	}

	@Test
	void pasteUploadsTheClipboardFiles() throws Exception
	{
		File a = file("pasted.txt", "from the clipboard");
		AppletHost host = start(url);

		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(fileList(a), null);
		SwingUtilities.invokeAndWait(() -> ((JMenuItem)applet(host).menu.getComponent(0)).doClick());

		paneOnceItHas(host, "pasted.txt");
		assertEquals("from the clipboard", Files.readString(saved(a)));
	}

	@Test
	void browsedFilesAreUploaded() throws Exception
	{
		File a = file("browsed.txt", "chosen");
		AppletHost host = start(url);
		JButton browse = applet(host).browseButton;

		SwingUtilities.invokeLater(() -> browse.doClick());
		JFileChooser chooser = await(() -> inWindow(JFileChooser.class));
		assertTrue(chooser.getAccessory() instanceof FilePreview);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFiles(new File[] { a });
			chooser.approveSelection();
		});

		paneOnceItHas(host, "browsed.txt");
		assertEquals("chosen", Files.readString(saved(a)));
		await(() -> browse.isEnabled());
	}

	@Test
	void rulesRefuseWithTheirOwnMessages() throws Exception
	{
		File big = file("big.txt", "x".repeat(2048));
		File small = file("small.txt", "x");
		File program = file("tool.exe", "x");
		Files.writeString(server.folder.resolve("refused.html"), "<html>too large a file</html>");

		drop(start(url, "max_upload=1", "max_upload_message=Over the total"), big);
		assertEquals("Over the total", closeMessage("Upload refused"));

		drop(start(url, "allow_types=txt,png,bin", "reject_message=Not that type"), program);
		assertEquals("Not that type", closeMessage("Upload refused"));

		drop(start(url, "bachelor=yes", "angry_bachelor=Just one"), small, big);
		assertEquals("Just one", closeMessage("Upload refused"));

		// an http address is shown as a page
		AppletHost host = start(url, "max_file=1", "reject_message=" + url.substring(4).replace("upload", "files/refused.html"));
		drop(host, big);
		paneOnceItHas(host, "too large a file");

		assertFalse(Files.exists(saved(big)));
		assertFalse(Files.exists(saved(program)));
	}

	@Test
	void keptMonitorShowsTheImageAndClosesOnRequest() throws Exception
	{
		File image = dir.resolve("picture.png").toFile();
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", image);
		AppletHost host = start(url, "show_thumb=yes", "monitor_keep_visible=yes");

		drop(host, image);
		paneOnceItHas(host, "picture.png");

		// the monitor stays with a thumbnail of the image sent until Cancel closes it
		JLabel thumb = await(() -> {
			JProgressBar bar = inWindow(JProgressBar.class);
			for (Component c : bar == null ? new Component[0] : bar.getParent().getComponents())
				if (c instanceof JLabel && ((JLabel)c).getIcon() != null)
					return (JLabel)c;
			return null;
		});
		assertEquals(64, thumb.getIcon().getIconHeight());
		JButton close = inWindow(JButton.class);
		SwingUtilities.invokeAndWait(() -> close.doClick());
		assertFalse(close.isShowing());
	}

	@Test
	void cancelStopsTheUpload() throws Exception
	{
		File large = dir.resolve("large.bin").toFile();
		try (RandomAccessFile f = new RandomAccessFile(large, "rw"))
		{ f.setLength(64 << 20); }

		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			AppletHost host = start("url=http://127.0.0.1:" + listener.getLocalPort() + "/up",
				"max_upload=0", "embed_monitor=yes");
			drop(host, large);

			try (Socket s = listener.accept())
			{
				s.setSoTimeout(20000);
				// the embedded monitor's Cancel, while the server reads nothing
				JButton cancel = await(() -> find(applet(host).uploader.scrollPane, JButton.class));
				SwingUtilities.invokeAndWait(() -> cancel.doClick());

				long received = 0;
				for (int n; (n = s.getInputStream().read(new byte[65536])) > 0; )
					received += n;
				assertTrue(received < large.length());
			}
			paneOnceItHas(host, "Upload canceled");
		}
	}

	@Test
	void afterUploadTheHostIsRedirectedAndThePageNotified() throws Exception
	{
		File a = file("a.txt", "alpha");
		String done = "http://127.0.0.1/done.html";
		String failed = "http://127.0.0.1/failed.html";
		String[] rules = { "", "external_redir=" + done, "external_redir_fail=" + failed,
			"external_target=_top", "redirect_delay=10", "jsnotify=yes" };

		rules[0] = url;
		drop(start(rules), a);
		await(() -> printed.toString().contains("showDocument " + done + " _top"));
		assertTrue(printed.toString().contains("JSObject.call uploadCompleted[]"));

		// nothing listens on port 1
		rules[0] = "url=http://127.0.0.1:1/upload";
		drop(start(rules), a);
		assertTrue(closeMessage("An Error Was Encountered").contains("Connection refused"));
		await(() -> printed.toString().contains("showDocument " + failed + " _top"));
	}

	@Test
	void scaledImagesKeepTheirNames() throws Exception
	{
		File image = dir.resolve("files/large.png").toFile();
		image.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "png", image);
		File text = file("notes.txt", "unchanged");
		AppletHost host = start(url, "scale_images=yes");

		drop(host, image, text);

		paneOnceItHas(host, "notes.txt");
		BufferedImage sent = ImageIO.read(saved(image).toFile());
		assertEquals(800, sent.getWidth());
		assertEquals(400, sent.getHeight());
		assertEquals("unchanged", Files.readString(saved(text)));
	}

	@Test
	void resumableUploadSendsOnlyTheMissingBytes() throws Exception
	{
		byte[] content = new byte[1000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte)i;
		File f = dir.resolve("files/part.bin").toFile();
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		Files.createDirectories(saved(f).getParent());
		Files.write(saved(f), java.util.Arrays.copyOf(content, 400));
		AppletHost host = start(url, "resumable=yes");

		drop(host, f);

		assertTrue(paneOnceItHas(host, "part.bin").contains("600 bytes"));
		assertArrayEquals(content, Files.readAllBytes(saved(f)));
	}
}
