package com.radinks.dnd;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import unnamed.HttpConnection;
import unnamed.HttpUploader;

/**
 * Protocol handler: asks the server how much of each file it holds and sends only the rest.
 */
public final class ResumablePoster extends HttpUploader
{
	/**
	 * A shorter remote copy gets the rest, an equal one is skipped, a longer one is sent whole.
	 */
	public long resumeOffset(File f) throws IOException
	{
		HttpConnection session = open(url + (url.indexOf('?') < 0 ? "?" : "&") + "file=" +
			URLEncoder.encode(relativePath(f), "UTF-8"), "GET");
		session.finishRequest();
		session.readHeaders();
		String body = session.readBody().trim();
		session.socket.close();

		// a server that can't tell holds nothing
		long remote = 0;
		if (session.statusCode.equals("200") && body.matches("\\d+"))
			remote = Long.parseLong(body);

		if (remote == f.length())
			return -1;
		return remote < f.length() ? remote : 0;
	}

	public String partHeaders(File f, long offset) throws IOException
	{
		String headers = super.partHeaders(f, offset);
		if (offset == 0)
			return headers;
		return headers + "Content-Range: bytes " + offset + "-" + (f.length() - 1) + "/" + f.length() + "\r\n";
	}
}
