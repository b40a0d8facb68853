// Stand-in for Firebase Cloud Messaging's send endpoint (legacy HTTP API, POST /fcm/send), which can't be had here:
// a small HTTP server on loopback that takes the app's data messages, answers FCM's JSON result and hands each message
// for this installation's token (the one FirebaseInstanceId issued) to the app in-process, through
// FirebaseMessagingService.deliver; while the installation is not connected, they are kept and delivered when it
// connects again, as FCM keeps them for a device that is off. Other tokens are counted as failures ("NotRegistered").
// Started with FcmServer.start(context, port); the app's fcm.Sender is pointed at it with the system property
// "dieselist.fcm.url" (e.g. "http://127.0.0.1:<port>/").
package fcmserver;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class FcmServer
{

  private static final Map<Integer, FcmServer> running = new HashMap<>();

  /**
   * Starts the server on the loopback port (0 for any free one), or returns the one already running there. The
   * messages it accepts are delivered to the app of the context of the last start.
   */
  public static synchronized FcmServer start(Context context, int port)
      throws IOException
  {
    FcmServer server = running.get(port);
    if (server == null)
    {
      server = new FcmServer(context.getApplicationContext(), port);
      running.put(server.getPort(), server);
      running.put(port, server);
    }
    server.context = context.getApplicationContext();
    return server;
  }

  private final ObjectMapper mapper = new ObjectMapper();

  private final AtomicLong ids = new AtomicLong(1);

  private final List<Map<String, String>> kept = new ArrayList<>();

  private volatile Context context;

  private boolean connected = true;

  private final HttpServer server;

  private FcmServer(Context context, int port)
      throws IOException
  {
    this.context = context;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int getPort()
  {
    return server.getAddress().getPort();
  }

  /**
   * Connects or disconnects this installation (it starts connected). While it is not connected, the messages for it
   * are kept; on connecting, they are delivered in the order they came.
   */
  public synchronized void setConnected(boolean connected)
  {
    this.connected = connected;
    if (connected)
    {
      for (Map<String, String> data : kept)
      {
        FirebaseMessagingService.deliver(context, data);
      }
      kept.clear();
    }
  }

  /** The number of messages kept for this installation while it is not connected. */
  public synchronized int getKeptCount()
  {
    return kept.size();
  }

  private void handle(HttpExchange exchange)
      throws IOException
  {
    final byte[] body;
    try (InputStream input = exchange.getRequestBody())
    {
      body = input.readAllBytes();
    }
    if (!"POST".equals(exchange.getRequestMethod()) || !"/fcm/send".equals(exchange.getRequestURI().getPath()))
    {
      answer(exchange, 404, "text/plain", "Not found");
      return;
    }
    final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    // Any non-empty key is accepted, whereas FCM checks it against the project's server key and
    // answers 401 when it does not match.
    if (authorization == null || !authorization.startsWith("key=") || authorization.length() == "key=".length())
    {
      answer(exchange, 401, "text/plain", "Unauthorized");
      return;
    }
    final JsonNode message;
    try
    {
      message = mapper.readTree(body);
    }
    catch (IOException exception)
    {
      answer(exchange, 400, "text/plain", "JSON_PARSING_ERROR: " + exception.getMessage());
      return;
    }
    final JsonNode registrationIds = message == null ? null : message.get("registration_ids");
    final JsonNode data = message == null ? null : message.get("data");
    // Only registration_ids is read: FCM's single-target "to" field is not, and FCM's limit of
    // 1000 ids is not enforced.
    if (registrationIds == null || !registrationIds.isArray() || registrationIds.size() == 0)
    {
      answer(exchange, 400, "text/plain", "Missing \"registration_ids\" field");
      return;
    }
    // A message without data is refused, though FCM also takes notification-only messages.
    if (data == null || !data.isObject() || data.size() == 0)
    {
      answer(exchange, 400, "text/plain", "Missing \"data\" field");
      return;
    }
    answer(exchange, 200, "application/json", mapper.writeValueAsString(send(registrationIds, toStrings(data))));
  }

  /**
   * Delivers the data once for each registration id that is this installation's token, and gives FCM's result.
   */
  private synchronized ObjectNode send(JsonNode registrationIds, Map<String, String> data)
  {
    final String installationToken = installationToken();
    final ObjectNode result = mapper.createObjectNode();
    final ArrayNode results = mapper.createArrayNode();
    int success = 0;
    for (JsonNode registrationId : registrationIds)
    {
      final ObjectNode entry = results.addObject();
      if (installationToken != null && registrationId.isTextual() && installationToken.equals(registrationId.asText()))
      {
        if (connected)
        {
          FirebaseMessagingService.deliver(context, data);
        }
        else
        {
          // Kept with no expiry until setConnected(true), while FCM drops a held message once its
          // time_to_live, at most four weeks, runs out.
          kept.add(data);
        }
        entry.put("message_id", "0:" + System.currentTimeMillis() + "%" + Long.toHexString(ids.getAndIncrement()));
        success++;
      }
      else
      {
        entry.put("error", registrationId.isTextual() && !registrationId.asText().isEmpty() ? "NotRegistered" : "InvalidRegistration");
      }
    }
    result.put("multicast_id", ids.getAndIncrement());
    result.put("success", success);
    result.put("failure", registrationIds.size() - success);
    // Always 0 here, since no token is ever reported as replaced by a newer one.
    result.put("canonical_ids", 0);
    result.set("results", results);
    return result;
  }

  /**
   * The token of this installation, or null while it has none.
   */
  private static String installationToken()
  {
    try
    {
      return FirebaseInstanceId.getInstance().getHeldToken();
    }
    catch (RuntimeException exception)
    {
      return null;
    }
  }

  /**
   * The data as the app receives it: strings as they are, other values as their JSON text; null values are left out.
   */
  private static Map<String, String> toStrings(JsonNode data)
  {
    final Map<String, String> strings = new LinkedHashMap<>();
    final Iterator<Map.Entry<String, JsonNode>> fields = data.fields();
    while (fields.hasNext())
    {
      final Map.Entry<String, JsonNode> field = fields.next();
      if (!field.getValue().isNull())
      {
        strings.put(field.getKey(), field.getValue().isTextual() ? field.getValue().asText() : field.getValue().toString());
      }
    }
    return strings;
  }

  private static void answer(HttpExchange exchange, int status, String contentType, String text)
      throws IOException
  {
    final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody())
    {
      output.write(bytes);
    }
  }

}
