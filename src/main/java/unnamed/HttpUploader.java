package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Protocol handler: sends the files in one multipart/form-data POST.
 */
public class HttpUploader extends UploadEngine
{
	/**
	 * Opens a connection to the address and sends the request line and the common headers.
	 */
	public final HttpConnection open(String address, String method) throws IOException
	{
		HttpConnection session = new HttpConnection(address);
		session.method = method;

		// user info in the url gives Basic authorization
		String userInfo = session.url.getUserInfo();
		if (userInfo != null)
			session.authorization = Base64.getEncoder().encodeToString(
				URLDecoder.decode(userInfo, "UTF-8").getBytes());

		configureProxy(session);
		session.connect();
		session.sendRequestHeaders();

		return session;
	}

	/**
	 * The bytes of a file the server holds already. The plain upload sends every file whole.
	 *
	 * @return -1 when the file needn't be sent.
	 */
	public long resumeOffset(File f) throws IOException
	{ return 0; }

	public String partHeaders(File f, long offset) throws IOException
	{
		String name = relativePath(f);
		if (encodePath)
			name = URLEncoder.encode(name, "UTF-8");

		String type = mimeMap.getContentTypeFor(f.getName());

		return new String(CRLF) + "--" + boundary + new String(CRLF) +
			"Content-Disposition: form-data; name=\"userfile[]\"; filename=\"" + name + "\"" +
			new String(CRLF) +
			"Content-Type: " + (type == null ? "application/octet-stream" : type) + new String(CRLF);
	}

	// Adds the files, and the files under each folder, to the list.
	private void walk(Object[] files, List out)
	{
		for (int i = 0; i < files.length; i++)
		{
			File f = (File)files[i];
			if (f.isDirectory())
			{
				File[] children = f.listFiles();
				if (children != null)
					walk(children, out);
			}
			else out.add(f);
		}
	}

	public void upload(List list)
	{
		UploadEvent event = new UploadEvent(this);

		monitor.setShowing(true);
		timer.start();

		try
		{
			List files = new ArrayList();
			walk(list.toArray(), files);

			// The parts are laid out first: their sizes give the Content-Length.
			byte[] head = multipartBody.toString().getBytes();
			byte[] tail = (new String(CRLF) + "--" + boundary + "--" + new String(CRLF)).getBytes();
			long length = head.length + tail.length;

			List sent = new ArrayList();
			List headers = new ArrayList();
			List offsets = new ArrayList();
			for (int i = 0; i < files.size(); i++)
			{
				File f = (File)files.get(i);
				long offset = resumeOffset(f);

				// already whole on the server
				if (offset < 0)
				{
					bytesTransferred += f.length();
					continue;
				}
				bytesTransferred += offset;

				byte[] part = (partHeaders(f, offset) + new String(CRLF)).getBytes();
				length += part.length + f.length() - offset;
				sent.add(f);
				headers.add(part);
				offsets.add(Long.valueOf(offset));
			}

			HttpConnection session = open(url, "POST");
			session.writeLine("Content-Type: multipart/form-data; boundary=" + boundary);
			session.writeLine("Content-Length: " + length);
			if (extraHeader != null)
				session.writeLine(extraHeader);
			session.finishRequest();

			session.out.write(head);
			for (int i = 0; i < sent.size() && monitor.running; i++)
			{
				session.out.write((byte[])headers.get(i));
				sendFile((File)sent.get(i), session.out, ((Long)offsets.get(i)).longValue());
			}

			if (monitor.running)
			{
				session.out.write(tail);
				session.out.flush();

				session.readHeaders();
				String body = session.readBody();
				if (session.statusCode.startsWith("2"))
					event.message = body;
			}
			session.socket.close();
		}
		catch (IOException e)
		{ reportError(e); }

		notifyFinish(event);
	}
}
