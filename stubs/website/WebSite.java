// Stand-in for the app's web site (app.example), which can't be had here: a plain HTTP file server on loopback that
// serves the files of a folder, stubs/website/files (the tutorial videos, made for it, and the rating configuration).
// The app finds it through the resource settings Tutorial_video_base_url and AppRating_configuration_base_url; the
// tests start it with WebSite.start(port, folder).
package website;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class WebSite
{

  /**
   * Starts the server on the loopback port, serving the files under the folder, unless one already runs there in this
   * process. The servers are kept in the system properties, which every class loader of the process sees (Robolectric
   * loads this class anew in each of its sandboxes).
   */
  public static synchronized void start(int port, File folder)
      throws IOException
  {
    final String key = WebSite.class.getName() + ".server." + port;
    if (System.getProperties().get(key) == null)
    {
      final File root = folder.getCanonicalFile();
      final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", exchange -> handle(exchange, root));
      server.start();
      System.getProperties().put(key, server);
    }
  }

  /**
   * Answers a GET or HEAD with the file at the path of the address, and 404 for anything outside the folder or missing.
   */
  private static void handle(HttpExchange exchange, File folder)
      throws IOException
  {
    final File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
    final boolean found = file.isFile() && file.getPath().startsWith(folder.getPath() + File.separator);
    final boolean head = "HEAD".equals(exchange.getRequestMethod());
    final byte[] bytes = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
    exchange.getResponseHeaders().set("Content-Type", found ? contentType(file.getName()) : "text/plain");
    exchange.sendResponseHeaders(found ? 200 : 404, head ? -1 : bytes.length);
    try (OutputStream output = exchange.getResponseBody())
    {
      if (!head)
      {
        output.write(bytes);
      }
    }
  }

  private static String contentType(String name)
  {
    if (name.endsWith(".mp4"))
    {
      return "video/mp4";
    }
    if (name.endsWith(".json"))
    {
      return "application/json";
    }
    if (name.endsWith(".html"))
    {
      return "text/html; charset=utf-8";
    }
    return "application/octet-stream";
  }

  private WebSite()
  {
  }

}
