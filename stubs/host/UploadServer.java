/*
 * Stand-in for the web site's upload script, on loopback. A multipart POST has each file saved in
 * the folder under its filename, from the offset of its Content-Range; the answer names each file
 * with the bytes received, and the userfile_parent value. A GET with file=NAME answers the size
 * of the saved file (0 when there is none); /files/NAME serves it.
 */
package host;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class UploadServer implements HttpHandler
{
  public final Path folder;
  public final HttpServer server;

  public static void main(String[] args) throws IOException
  {
    UploadServer upload = new UploadServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
        Paths.get(args.length > 1 ? args[1] : "uploads"));
    System.out.println("Upload server on http://127.0.0.1:" + upload.server.getAddress().getPort()
        + "/upload, saving in " + upload.folder);
  }

  public UploadServer(int port, Path folder) throws IOException
  {
    this.folder = folder.toAbsolutePath().normalize();
    Files.createDirectories(this.folder);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this);
    server.start();
  }

  // A name is taken inside the folder; one leaving it is refused.
  private Path resolve(String name) throws IOException
  {
    Path target = folder.resolve(name.replaceFirst("^[/\\\\]+", "")).normalize();
    if (!target.startsWith(folder) || target.equals(folder))
      throw new IOException("refused: " + name);
    return target;
  }

  private static String attribute(String headers, String key)
  {
    Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
    return m.find() ? m.group(1) : null;
  }

  public void handle(HttpExchange exchange) throws IOException
  {
    int status = 200;
    String type = "text/html";
    byte[] answer;
    try
    {
      String path = exchange.getRequestURI().getPath();
      String query = exchange.getRequestURI().getRawQuery();
      if (path.startsWith("/files/"))
      {
        answer = Files.readAllBytes(resolve(path.substring(7)));
        type = URLConnection.guessContentTypeFromName(path);
      }
      else if (exchange.getRequestMethod().equals("POST"))
        answer = receive(exchange).getBytes(StandardCharsets.UTF_8);
      else
      {
        Path saved = resolve(URLDecoder.decode(query.substring(query.indexOf("file=") + 5), "UTF-8"));
        answer = String.valueOf(Files.exists(saved) ? Files.size(saved) : 0).getBytes();
      }
    }
    catch (Exception e)
    {
      status = 403;
      type = "text/plain";
      answer = e.toString().getBytes(StandardCharsets.UTF_8);
    }
    exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
    exchange.sendResponseHeaders(status, answer.length);
    exchange.getResponseBody().write(answer);
    exchange.close();
  }

  private String receive(HttpExchange exchange) throws IOException
  {
    byte[] body = exchange.getRequestBody().readAllBytes();
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
    // one char a byte, so that offsets in the text are offsets in the body
    String text = new String(body, StandardCharsets.ISO_8859_1);

    StringBuilder page = new StringBuilder("<html><body><ul>");
    String parent = null;
    int at = text.indexOf(boundary);
    while (at >= 0 && !text.startsWith("--", at + boundary.length()))
    {
      int start = at + boundary.length() + 2;
      int split = text.indexOf("\r\n\r\n", start);
      int end = text.indexOf("\r\n" + boundary, split);
      if (split < 0 || end < 0)
        throw new IOException("bad multipart body");

      String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
      String name = attribute(headers, "filename");
      int length = end - split - 4;
      if (name == null)
      {
        if ("userfile_parent".equals(attribute(headers, "name")))
          parent = new String(body, split + 4, length, StandardCharsets.UTF_8);
      }
      else
      {
        Matcher range = Pattern.compile("Content-Range: bytes (\\d+)-").matcher(headers);
        long offset = range.find() ? Long.parseLong(range.group(1)) : 0;
        Path target = resolve(name);
        Files.createDirectories(target.getParent());
        try (RandomAccessFile out = new RandomAccessFile(target.toFile(), "rw"))
        {
          out.setLength(offset);
          out.seek(offset);
          out.write(body, split + 4, length);
        }
        String link = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/"
            + folder.relativize(target).toString().replace(" ", "%20");
        page.append("<li><a href=\"" + link + "\">" + name + "</a> " + length + " bytes</li>");
        System.out.println("saved " + target + " (" + length + " bytes at " + offset + ")");
      }
      at = end + 2;
    }
    return page.append("</ul><p>userfile_parent: " + parent + "</p></body></html>").toString();
  }
}
