package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

/**
  * HTTP session.
  */
public class HttpConnection
{
	// HTTP line terminator
	public static final byte[] CRLF = {13, 10};

	public URL url;
	public Socket socket;

	public BufferedReader reader;

	public String statusCode;

	public boolean readAgain = false;

	public int contentLength;
	public int bytesRead = 0;

	public String proxyHost = null;
	public int proxyPort;

	public String method = "POST";
	public String authorization;

	public boolean closeAfter = true;

	public String headers = null;
	public String transferEncoding = "";

	/**
	  * An initialized connection is ready for use.
	  */
	public HttpConnection(String url) throws MalformedURLException
	{
		this.url = new URL(url);
	}

	/**
	  * Establish connection to a web server.
	  */
	public void connect() throws IOException, UnknownHostException
	{
		socket = new Socket();

		// Through a proxy the socket goes to the proxy. Otherwise it goes to the URL host, with
		// port 80 when the URL has no explicit port (getPort returns -1).
		InetSocketAddress addr =
			proxyHost != null ?
				new InetSocketAddress(proxyHost, proxyPort) : 
				new InetSocketAddress(url.getHost(), url.getPort() < 0 ? 80 : url.getPort());

		// A new Socket is unconnected, so this always connects. in and out are set only here, so
		// writeLine and the read methods need connect() first.
		if (!socket.isConnected())
		{
			socket.connect(addr);

			in = socket.getInputStream();
			out = socket.getOutputStream();
		}
	}

	public InputStream in;
	public OutputStream out;

	/**
	  * Write a text line to server.
	  */
	public final void writeLine(String line) throws IOException
	{
		// getBytes uses the platform default charset.
		out.write(line.getBytes());
		out.write(CRLF);
	}

	/**
	  * Send request headers.
	  */
	public final void sendRequestHeaders() throws IOException
	{
		String query = method + " ";

		// A proxy gets the absolute URL in the request line. A direct server gets only path and
		// query, e.g. "POST /up?x=1 HTTP/1.1".
		if (proxyHost != null)
			query += url;
		else
		{
			query += url.getPath();
			if (url.getQuery() != null)
				query += "?" + url.getQuery();
		}

		writeLine(query + " HTTP/1.1");
		writeLine("Host: " + url.getHost() + (url.getPort() < 0 ? "" : ":" + url.getPort()));

		if (authorization != null)
			writeLine("Authorization: Basic " + authorization);

		if (closeAfter)
			writeLine("Connection: close");

		// Clearing headers makes the next readHeaders read the new response instead of returning
		// cached text.
		headers = null;
	}

	/**
	  * After request data was written to the stream. 
	  * Add an empty line (CR LF),
	  * set read timeout and try to read immediate response.
	  */
	public final void finishRequest() throws IOException
	{
		out.write(CRLF);
		// The read timeout is 4 * 60 * 1000 = 240000 ms, four minutes.
		socket.setSoTimeout(4 * 60 * 1000);

		// if the demand persists...
		if (in.available() != 0)
		{
			readHeaders();
		}
	}

	/**
	  * Read in the response headers.
	  */
	public final String readHeaders()
	{
		// A non-null headers value acts as a cache and is returned without reading.
		if (headers == null)
		{
			String line;
			headers = "";
			try
			{
				// Headers read again after a 100 response go on with the same reader, which holds
				// what it has buffered.
				if (reader == null)
					reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				while (true)
				{
					line = reader.readLine();

					if (line == null)
					{
						// readAgain allows one extra read past end of stream and then resets.
						if (!readAgain)
							break;
						else
							readAgain = false;
					}
					else
					{
						line = line.trim();

						headers += line + "\n";

						if (line.startsWith("Transfer-Encoding"))
						{
							transferEncoding = line.split(":")[1].trim();
							// Any encoding other than chunked returns null, leaving headers with
							// the lines read so far.
							if (!transferEncoding.endsWith("chunked")) return null;
						}
						else if (line.startsWith("Content-Type"))
						{
							String content = line.split(":")[1].trim();
						}

						// Takes the second space-separated token as the status, e.g. "HTTP/1.1 200
						// OK" gives "200".
						if (line.indexOf("HTTP") != -1)
						{
							String[] parts = line.split(" ");
							statusCode = parts[1];
						}

						// CR LF have already been stripped, so we are looking
						// for an empty line.
						if (line.length() == 0)
							break;
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
        return null;
			}
		}

		return headers;
	}

	/**
	  * Read in the response body.
	  */
	public final String readBody()
	{
		StringBuffer body = new StringBuffer();

		if (statusCode == null)
			statusCode = "";

		// No Content
		if (statusCode.equals("204"))
			return "";

		// Headers are read again if none were read yet, or after a 100 interim response whose
		// headers precede the final ones.
		if (headers == null || statusCode.equals("100"))
		{
			headers = null;
			readHeaders();
		}

		final int bufSize = 1024;
		char[] buf = new char[bufSize];

		try
		{
			String line = null;

			while ((line = reader.readLine()) != null)
			{
				// Counts characters per line, without the stripped terminators. Reading stops
				// early only when this total equals contentLength exactly.
				bytesRead += line.length();

				// handle chunk
				if (transferEncoding.equals("chunked") && !line.equals(""))
				{
					int len;
					int left = 0;

					// The chunk size line is hex, e.g. "1a" is 26 bytes. A size of 0 ends the
					// body.
					if ((len = Integer.parseInt(line.trim(), 16)) == 0) break;

					while (left < len)
					{
						int read = reader.read(buf, 0, Math.min(bufSize, len - left));
						if (read == -1) break;
						String s = new String(buf, 0, read);
						// Progress is measured in bytes of the re-encoded text, for comparison
						// with the chunk length.
						left += s.getBytes().length;
						body.append(s);
					}
				}
				else
				{
					body.append(line);

					if (bytesRead == contentLength && bytesRead != 0)
						break;
				}
			}
		}
		catch (IOException e)
		{ e.printStackTrace(); }

		// An empty body yields placeholder text rather than "".
		if (body.length() != 0)
			return body.toString();
		else
			return "The document contained no data";
	}
}
