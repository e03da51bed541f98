package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Applets.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.AppletHost;

class FtpUploadTest
{
	@TempDir
	Path dir;

	FtpServer server;
	String address;
	Path remote;

	@BeforeEach
	void startServer() throws Exception
	{
		remote = Files.createDirectories(dir.resolve("remote/in"));
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port; the listener reports the real one once the
		// server has started.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());

		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("pass");
		user.setHomeDirectory(dir.resolve("remote").toString());
		user.setAuthorities(List.of(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);

		server = factory.createServer();
		server.start();
		address = "127.0.0.1:" + factory.getListener("default").getPort() + "/in";
	}

	@AfterEach
	void stopServer()
	{ server.stop(); }

	File file(String name, byte[] content) throws Exception
	{
		Path p = dir.resolve("files").resolve(name);
		Files.createDirectories(p.getParent());
		return Files.write(p, content).toFile();
	}

	@Test
	void filesAndFoldersLandPassiveAndActive() throws Exception
	{
		File a = file("a.txt", "alpha".getBytes());
		File b = file("folder/b.txt", "beta".getBytes());
		AppletHost host = start("url=ftp://user:pass@" + address);

		// The folder is dropped rather than b itself, so b must arrive under remote/in/folder.
		drop(host, a, b.getParentFile());

		// The page shown after a finished upload names the host and each dropped item, the folder
		// included.
		assertTrue(paneOnceItHas(host, "folder").contains("127.0.0.1"));
		assertEquals("alpha", Files.readString(remote.resolve("a.txt")));
		assertEquals("beta", Files.readString(remote.resolve("folder/b.txt")));

		File c = file("c.txt", "active".getBytes());
		AppletHost active = start("url=ftp://user:pass@" + address, "ftp_mode=active");
		drop(active, c);
		paneOnceItHas(active, "c.txt");
		assertEquals("active", Files.readString(remote.resolve("c.txt")));
	}

	@Test
	void resumableUploadCompletesAPartialCopy() throws Exception
	{
		byte[] content = new byte[100000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte)(i * 7);
		File f = file("part.bin", content);
		// The server already holds the first 40000 bytes, so with resumable=yes only the other
		// 60000 need to follow the listed size.
		Files.write(remote.resolve("part.bin"), Arrays.copyOf(content, 40000));
		AppletHost host = start("url=ftp://user:pass@" + address, "resumable=yes");

		drop(host, f);

		paneOnceItHas(host, "part.bin");
		assertArrayEquals(content, Files.readAllBytes(remote.resolve("part.bin")));
	}

	@Test
	void wrongPasswordFailsWithTheServersReply() throws Exception
	{
		AppletHost host = start("url=ftp://user:wrong@" + address);

		drop(host, file("a.txt", "alpha".getBytes()));

		// The server refuses the password with 530, and that reply's text reaches the error
		// dialog.
		assertTrue(closeMessage("An Error Was Encountered").contains("530"));
		paneOnceItHas(host, "An error occurred");
		assertTrue(Files.notExists(remote.resolve("a.txt")));
	}

	@Test
	void parseReadsUnixAndWindowsListings()
	{
		DirectoryEntry.detectWindowsListing("215 UNIX Type: L8");
		DirectoryEntry unix = DirectoryEntry.parse("-rw-r--r--   1 user group      1234 Dec 16 13:52 my file.txt");
		assertEquals("my file.txt", unix.getName());
		assertEquals(1234, unix.size.value);
		assertNull(DirectoryEntry.parse("total 8"));

		DirectoryEntry.detectWindowsListing("215 Windows_NT");
		// %-17s pads the date and time to 17 characters and %21d right-aligns the size in 21,
		// giving fixed columns before the name.
		DirectoryEntry windows = DirectoryEntry.parse(String.format("%-17s%21d %s", "12-16-26  01:52PM", 5678, "other file.txt"));
		assertEquals("other file.txt", windows.getName());
		assertEquals(5678, windows.size.value);
		// a Unix line from a Windows server
		assertEquals("my file.txt", DirectoryEntry.parse("-rw-r--r--   1 user group      1234 Dec 16 13:52 my file.txt").getName());
		// The listing style is static state shared by all tests, so it is set back to Unix here.
		DirectoryEntry.detectWindowsListing("215 UNIX Type: L8");
	}
}
