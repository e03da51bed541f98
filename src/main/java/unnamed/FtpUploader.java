package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;

import javax.swing.JOptionPane;

/**
 * Protocol handler.
 *
 */
public final class FtpUploader extends FtpSessionBase
{
  /**
   * Send a file to the FTP server.
   *
   * @param f File to be sent.
	 * @param sock File remote host's OutputStream.
   */
  @Override
  public final void sendFile(File f, OutputStream sock) 
		throws IOException
  {
    // The MKD result is ignored, so an existing directory is fine. Contents upload only if CWD
    // succeeds, then ".." returns to the parent.
    if (f.isDirectory()) // Recursive call and return
		{
			// CWD to subdirectory and launch recursive call
			session.makeDirectory(f.getName());
			if (session.changeDirectory(f.getName()))
			{
				// We are now in the child directory. One that can't be read sends nothing.
				File[] children = f.listFiles();
				if (children != null)
					uploadFiles(children, sock);
				session.changeDirectory("..");
			}
		}
    else
			super.sendFile(f, sock);
  }

  /**
   * Sends content of a file array.
   *
   * @param files Files to be sent.
	 * @param sock Remote host's OutputStream
   */
  public final void uploadFiles(Object[] files, OutputStream sock)
	{
    PrintWriter out = new PrintWriter(sock);

		// The loop ends once running is false, which reportError and reportInterruption set.
		for (int i = 0; i < files.length && monitor.running; i++)
    {
			File file = (File)files[i];

			try
			{
				if (file.isDirectory()) sendFile(file, sock);
				else
				{
					// make sure data connection is available
					DataConnection dataSock = session.openDataChannel();

					// notify server file is being sent
					if (dataSock != null)
					{
						// Use transfer STOR/ profile or upload resume mode
						if (appendMode)
						{
							// If the remote copy is smaller, APPE resumes and counts the remote
							// bytes as sent. An equal size skips the file; a larger one re-sends
							// it whole with STOR.
							long remoteSize =  session.remoteSize(file.getName());
							if (remoteSize < file.length())
							{
								// Resume transfer by APPEnding to mod'd file
								bytesTransferred += remoteSize;
								out.write("APPE " + file.getName());
							}
							else if (remoteSize == file.length())
							{
									// already complete on the server
									bytesTransferred += remoteSize;
									continue;
							}
							else
								out.write("STOR " + file.getName());
						}
						else out.write("STOR " + file.getName());

						out.write("\r\n");
						out.flush();

						if (session.dataAllowed())
						{
							// Data socket connection is opened
							// Send file to the server
							OutputStream datSock = dataSock.getOutputStream();            
							sendFile(file, datSock);
							// Closing the data socket ends the file for the server before the 226
							// reply is awaited.
							datSock.close(); // close SOCK_STREAM

							// 2XX reply expected
							if (session.expectReply("226")) continue;
						}
					}

					// A missing data channel, refused data, or no 226 stops the whole upload and
					// shows session.lastError.
					monitor.running = false;
					JOptionPane.showMessageDialog(parentComponent, 
						session.lastError, "Upload Failed", JOptionPane.ERROR_MESSAGE);

					return;
				}
			}
      catch (SocketException e)
			{ reportInterruption(e); }
			catch (IOException e)
			{ reportError(e); }
    } // for
  } // uploadFiles()
}
