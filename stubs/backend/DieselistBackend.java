// Stand-in for the Dieselist back-end web service, which can't be had here: a small HTTP server on loopback
// that answers every call of the app's ws.DieselistServices client, with real logic over in-memory data.
// Its port is the one that assets/<environment>-DieselistServices.properties names; the start command and
// the tests start it with DieselistBackend.start(port).
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs an HTTP server on loopback that routes each request by method and path segments to handlers
 * over in-memory JSON maps of diesers, dieses, confirmations, likes, friendships, activities and
 * images. handle reads the body and query, then runs route under the instance lock, so no two
 * handlers ever interleave. A null answer becomes a 404, and an IllegalArgumentException becomes a
 * 400 carrying its message. Byte arrays, strings and JSON nodes are sent as JPEG, text and JSON.
 * One counter gives ids to every created object, so a diese and a confirmation never share an id.
 * start keeps one server per port in the system properties, so later calls with that port reuse
 * it.
 */
public final class DieselistBackend
{

  /**
   * Starts the server on the loopback port, unless it runs already. Each Robolectric sandbox loads this class anew, so
   * the server is remembered in the system properties, which every class loader shares: the first one serves the run.
   */
  public static synchronized void start(int port)
      throws IOException
  {
    final String key = DieselistBackend.class.getName() + ":" + port;
    if (System.getProperties().get(key) == null)
    {
      System.getProperties().put(key, new DieselistBackend(port));
    }
  }

  /**
   * The custom token that the Firebase Auth stand-in accepts for this uid: base64url(uid) "." base64url(HMAC-SHA256(key, uid)).
   */
  public static String customToken(String uid)
  {
    try
    {
      final Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(System.getProperty("dieselist.stub.tokenKey", "dieselist-local-stub").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      final Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
      return encoder.encodeToString(uid.getBytes(StandardCharsets.UTF_8)) + "." + encoder.encodeToString(mac.doFinal(uid.getBytes(StandardCharsets.UTF_8)));
    }
    catch (Exception exception)
    {
      throw new IllegalStateException(exception);
    }
  }

  private final ObjectMapper mapper = new ObjectMapper();

  private final HttpServer server;

  private final AtomicLong ids = new AtomicLong(1);

  private final Map<Long, ObjectNode> diesers = new LinkedHashMap<>();

  private final Map<Long, ObjectNode> dieses = new LinkedHashMap<>();

  private final Map<Long, ObjectNode> confirmations = new LinkedHashMap<>();

  private final Map<Long, ObjectNode> likes = new LinkedHashMap<>();

  private final Map<Long, Set<Long>> friends = new HashMap<>();

  private final Map<Long, List<ObjectNode>> activities = new HashMap<>();

  private final Map<String, byte[]> images = new HashMap<>();

  private final Set<String> devices = new TreeSet<>();

  private final JsonNode extras;

  private DieselistBackend(int port)
      throws IOException
  {
    try (InputStream input = DieselistBackend.class.getResourceAsStream("extras.json"))
    {
      extras = mapper.readTree(input);
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int getPort()
  {
    return server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange)
      throws IOException
  {
    final byte[] body = readAll(exchange.getRequestBody());
    final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
    final String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
    Object answer;
    int status = 200;
    try
    {
      synchronized (this)
      {
        answer = route(exchange.getRequestMethod(), path, query, body);
      }
    }
    catch (IllegalArgumentException exception)
    {
      answer = exception.getMessage();
      status = 400;
    }
    if (answer == null)
    {
      answer = "not found";
      status = 404;
    }
    final byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer instanceof String ? ((String) answer).getBytes(StandardCharsets.UTF_8) : mapper.writeValueAsBytes(answer);
    exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/jpeg" : answer instanceof String ? "text/plain" : "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream output = exchange.getResponseBody())
    {
      output.write(bytes);
    }
  }

  private Object route(String method, String[] path, Map<String, String> query, byte[] body)
      throws IOException
  {
    final String resource = path[0];
    final boolean get = "GET".equals(method);
    final boolean post = "POST".equals(method);
    final boolean delete = "DELETE".equals(method);
    final String sub = path.length > 2 ? path[2] : null;
    if ("images".equals(resource) && get && path.length == 2)
    {
      return images.get(path[1]);
    }
    if ("extras".equals(resource) && get)
    {
      return extras;
    }
    if ("search".equals(resource) && get)
    {
      return search(query.getOrDefault("query", ""));
    }
    if ("activate".equals(resource) && get)
    {
      final ObjectNode dieser = findByMail(query.get("mail"));
      if (dieser == null)
      {
        return null;
      }
      dieser.put("activateAccount", true).put("activateDateTime", System.currentTimeMillis());
      return "activated";
    }
    if ("devices".equals(resource) && delete && path.length == 2)
    {
      return result(devices.remove(path[1]) ? "1" : "0");
    }
    // An image is posted as its JPEG bytes, every other body as JSON.
    final JsonNode json = body.length == 0 || "image".equals(sub) ? mapper.createObjectNode() : mapper.readTree(body);
    if ("login".equals(resource) && post)
    {
      return logIn(text(json, "mail"), text(json, "password"));
    }
    if ("facebook".equals(resource) && post)
    {
      return addFacebookDieser(json);
    }
    if ("merge".equals(resource) && post)
    {
      return merge(text(json, "facebookName"), text(json, "mail"));
    }
    if ("passwordforgotten".equals(resource) && post)
    {
      return result(findByMail(text(json, "mail")) == null ? "0" : "1");
    }
    if ("activation".equals(resource) && post)
    {
      final ObjectNode dieser = findByMail(text(json, "mail"));
      return dieserResponse(dieser == null ? 0 : dieser.path("activateAccount").asBoolean() ? 2 : 1, null, false);
    }
    if ("nicknames".equals(resource) && get && path.length == 2)
    {
      return sameNickname(decode(path[1]), query.get("exceptId"));
    }
    if ("diesers".equals(resource))
    {
      if (post && path.length == 1)
      {
        return addDieser((ObjectNode) json);
      }
      final ObjectNode dieser = path.length > 1 ? diesers.get(parseId(path[1])) : null;
      if (path.length == 2 && get)
      {
        return dieser;
      }
      if (path.length == 2 && delete)
      {
        return dieser == null ? result("0") : deleteDieser(dieser);
      }
      if ("password".equals(sub) && post)
      {
        return changePassword(dieser, text(json, "currentPassword"), text(json, "newPassword"));
      }
      if ("migration".equals(sub) && post)
      {
        return migrate(dieser, text(json, "uid"));
      }
      if ("image".equals(sub) && post && dieser != null)
      {
        final String name = dieser.get("id").asLong() + "-" + ids.getAndIncrement() + ".jpg";
        images.put(name, body);
        final String url = "http://127.0.0.1:" + getPort() + "/images/" + name;
        // The app posts a dieser without photo as "photo": null.
        if (!dieser.path("photo").isObject())
        {
          dieser.putObject("photo");
        }
        ((ObjectNode) dieser.get("photo")).put("link", url).put("imageLastUpdate", System.currentTimeMillis());
        return mapper.createObjectNode().put("url", url);
      }
      if ("friends".equals(sub) && get && dieser != null)
      {
        return friendsOf(dieser.get("id").asLong());
      }
      if ("activity".equals(sub) && get && dieser != null)
      {
        return mapper.valueToTree(activities.getOrDefault(dieser.get("id").asLong(), new ArrayList<>()));
      }
      return null;
    }
    if ("dieses".equals(resource) || "confirmations".equals(resource))
    {
      final Map<Long, ObjectNode> contents = "dieses".equals(resource) ? dieses : confirmations;
      if (post && path.length == 1)
      {
        return addContent((ObjectNode) json, contents == dieses);
      }
      final ObjectNode content = path.length > 1 ? contents.get(parseId(path[1])) : null;
      if (path.length == 2 && get)
      {
        return content;
      }
      // The app posts the comments of a confirmation under dieses/ as well (ids are shared by both kinds).
      final ObjectNode commented = content != null || path.length < 2 ? content : confirmations.get(parseId(path[1]));
      if ("comments".equals(sub) && post && commented != null)
      {
        return addComment(commented, (ObjectNode) json);
      }
      return null;
    }
    if ("friendships".equals(resource) && post)
    {
      return befriend(diesers.get(parseId(text(json.path("guest"), "id"))), diesers.get(parseId(text(json.path("host"), "id"))));
    }
    if ("likes".equals(resource))
    {
      final long contentId = parseId(get || delete ? query.get("contentId") : text(json, "contentId"));
      if (get)
      {
        final ArrayNode found = mapper.createArrayNode();
        likes.values().stream().filter(like -> like.path("diese").asLong(like.path("confirmation").asLong()) == contentId).forEach(found::add);
        return found;
      }
      final long dieserId = parseId(delete ? query.get("dieserId") : text(json, "dieserId"));
      if (delete)
      {
        final boolean removed = likes.values().removeIf(like -> like.path("dieser").path("id").asLong() == dieserId && like.path("diese").asLong(like.path("confirmation").asLong()) == contentId);
        return result(removed ? "1" : "0");
      }
      if (post)
      {
        return addLike(json.path("id").asLong(0), contentId, dieserId);
      }
    }
    return null;
  }

  private ObjectNode logIn(String mail, String password)
  {
    final ObjectNode dieser = findByMail(mail);
    if (dieser == null)
    {
      return dieserResponse(0, null, false);
    }
    if (!dieser.path("password").asText("").equals(password))
    {
      return dieserResponse(2, null, false);
    }
    if (!dieser.path("activateAccount").asBoolean())
    {
      return dieserResponse(3, null, false);
    }
    return dieserResponse(1, dieser, true);
  }

  private ObjectNode addDieser(ObjectNode posted)
  {
    final long id = posted.path("id").asLong(0);
    final ObjectNode other = findByMail(text(posted, "mail"));
    if (other != null && other.get("id").asLong() != id)
    {
      return dieserResponse(3, null, false);
    }
    if (sameNickname(text(posted, "nickName"), String.valueOf(id)).size() > 0)
    {
      return dieserResponse(4, null, false);
    }
    if (id != 0)
    {
      final ObjectNode dieser = diesers.get(id);
      if (dieser == null)
      {
        return dieserResponse(2, null, false);
      }
      // Whether the account is activated is the server's: the mail link activates an e-mail account, and the
      // first profile update (nickname and birthday chosen) a Facebook account.
      posted.fields().forEachRemaining(field -> {
        if (!"id".equals(field.getKey()) && !"password".equals(field.getKey()) && !"activateAccount".equals(field.getKey()) && !field.getValue().isNull())
        {
          dieser.set(field.getKey(), field.getValue());
        }
      });
      if (dieser.has("facebookId") && !dieser.path("activateAccount").asBoolean())
      {
        dieser.put("activateAccount", true).put("activateDateTime", System.currentTimeMillis());
      }
      return dieserResponse(0, dieser, true);
    }
    final ObjectNode dieser = posted.deepCopy();
    // dateTime is the birthday that the user picked.
    dieser.put("id", ids.getAndIncrement()).put("activateAccount", false).put("score", 0);
    diesers.put(dieser.get("id").asLong(), dieser);
    return dieserResponse(0, dieser, true);
  }

  private ObjectNode addFacebookDieser(JsonNode json)
  {
    ObjectNode dieser = null;
    for (ObjectNode candidate : diesers.values())
    {
      if (candidate.path("facebookId").asText("").equals(text(json, "facebookId")))
      {
        dieser = candidate;
      }
    }
    if (dieser == null && !text(json, "mail").isEmpty())
    {
      dieser = findByMail(text(json, "mail"));
    }
    if (dieser == null)
    {
      dieser = mapper.createObjectNode();
      // A new Facebook account is activated once its user has chosen a nickname and a birthday (addDieser).
      dieser.put("id", ids.getAndIncrement()).put("mail", text(json, "mail")).put("nickName", text(json, "name"))
          .put("score", 0).put("activateAccount", false);
      dieser.putObject("photo").put("link", text(json, "avatar"));
      diesers.put(dieser.get("id").asLong(), dieser);
    }
    dieser.put("facebookId", text(json, "facebookId")).put("facebookName", text(json, "name")).put("gender", text(json, "gender"));
    return dieserResponse(0, dieser, true);
  }

  private ObjectNode merge(String facebookName, String mail)
  {
    ObjectNode facebook = null;
    for (ObjectNode candidate : diesers.values())
    {
      // The app sends under this name the Facebook user id (Profile.getId()), the one that addFacebookDieser stored.
      if (!facebookName.isEmpty() && candidate.path("facebookId").asText("").equals(facebookName))
      {
        facebook = candidate;
      }
    }
    final ObjectNode account = findByMail(mail);
    if (facebook == null)
    {
      return dieserResponse(1, null, false);
    }
    if (account == null)
    {
      return dieserResponse(2, null, false);
    }
    if (facebook == account)
    {
      return dieserResponse(3, account, false);
    }
    account.put("facebookId", facebook.get("facebookId").asText()).put("facebookName", facebook.path("facebookName").asText(""));
    diesers.remove(facebook.get("id").asLong());
    return dieserResponse(0, account, true);
  }

  /**
   * The Firebase account of the former sign-in (uid) becomes the dieser's: the token returned signs in as the dieser's id,
   * which the app then compares with its Firebase uid.
   */
  private ObjectNode migrate(ObjectNode dieser, String uid)
  {
    if (dieser == null)
    {
      return dieserResponse(0, null, false);
    }
    return dieserResponse(1, dieser, true);
  }

  private ObjectNode deleteDieser(ObjectNode dieser)
  {
    final long id = dieser.get("id").asLong();
    diesers.remove(id);
    likes.values().removeIf(like -> like.path("dieser").path("id").asLong() == id);
    friends.remove(id);
    friends.values().forEach(set -> set.remove(id));
    return result("1");
  }

  private ObjectNode changePassword(ObjectNode dieser, String currentPassword, String newPassword)
  {
    if (dieser == null)
    {
      return result("2");
    }
    if (!dieser.path("password").asText("").equals(currentPassword))
    {
      return result("1");
    }
    if (newPassword.isEmpty())
    {
      return result("3");
    }
    dieser.put("password", newPassword);
    return result("0");
  }

  private ArrayNode sameNickname(String nickName, String exceptId)
  {
    final ArrayNode users = mapper.createArrayNode();
    for (ObjectNode dieser : diesers.values())
    {
      if (dieser.path("nickName").asText("").equalsIgnoreCase(nickName) && !dieser.get("id").asText().equals(exceptId))
      {
        users.addObject().put("id", dieser.get("id").asText()).put("nickname", dieser.path("nickName").asText()).put("avatar", dieser.path("photo").path("link").asText(null));
      }
    }
    return users;
  }

  private ArrayNode search(String text)
  {
    final ArrayNode found = mapper.createArrayNode();
    final String lowerCase = text.trim().toLowerCase(Locale.ROOT);
    for (ObjectNode dieser : diesers.values())
    {
      if (!lowerCase.isEmpty() && dieser.path("nickName").asText("").toLowerCase(Locale.ROOT).contains(lowerCase))
      {
        found.add(publicDieser(dieser));
      }
    }
    return found;
  }

  private ArrayNode friendsOf(long id)
  {
    final List<ObjectNode> list = new ArrayList<>();
    for (Long friendId : friends.getOrDefault(id, new TreeSet<>()))
    {
      if (diesers.containsKey(friendId))
      {
        list.add(publicDieser(diesers.get(friendId)));
      }
    }
    list.sort((first, second) -> Long.compare(second.path("score").asLong(), first.path("score").asLong()));
    return mapper.createArrayNode().addAll(list);
  }

  /**
   * The host accepts the friend request of the guest: from then on each is among the other's friends.
   */
  private ObjectNode befriend(ObjectNode guest, ObjectNode host)
  {
    if (guest == null || host == null || guest == host)
    {
      throw new IllegalArgumentException("unknown guest or host");
    }
    final long guestId = guest.get("id").asLong();
    final long hostId = host.get("id").asLong();
    friends.computeIfAbsent(guestId, key -> new TreeSet<>()).add(hostId);
    friends.computeIfAbsent(hostId, key -> new TreeSet<>()).add(guestId);
    final ObjectNode friendship = mapper.createObjectNode().put("id", ids.getAndIncrement()).put("areFriends", true);
    friendship.set("guest", publicDieser(guest));
    friendship.set("host", publicDieser(host));
    return friendship;
  }

  private ObjectNode addContent(ObjectNode posted, boolean isDiese)
  {
    final ObjectNode dieser = diesers.get(parseId(text(posted, "dieserId")));
    if (dieser == null)
    {
      throw new IllegalArgumentException("unknown dieser");
    }
    final long id = ids.getAndIncrement();
    final ObjectNode content = posted.deepCopy().put("id", id);
    if (!content.hasNonNull("dateInMillisecond"))
    {
      content.put("dateInMillisecond", System.currentTimeMillis());
    }
    final long points = extrasPoints(content.path("extras"));
    content.put("score", points);
    dieser.put("score", dieser.path("score").asLong() + points);
    if (isDiese)
    {
      dieses.put(id, content);
      array(dieser, "dieseList").add(content);
      dieser.put("dieseCount", dieser.path("dieseCount").asInt() + 1);
    }
    else
    {
      confirmations.put(id, content);
      final ObjectNode diese = dieses.get(parseId(text(content, "dieseId")));
      if (diese != null)
      {
        array(diese, "confirmations").add(content);
      }
    }
    // The answer is the author's reward: the badges just unlocked and the rank just reached, if any.
    final String grade = gradeFor(dieser.path("score").asLong());
    final boolean newGrade = !grade.equals(dieser.path("grade").asText(""));
    dieser.put("grade", grade);
    final ObjectNode push = mapper.createObjectNode().put("id", id).put("dieserId", dieser.get("id").asLong())
        .put("nickName", dieser.path("nickName").asText()).put("photoUrl", dieser.path("photo").path("link").asText(null))
        .put("rank", newGrade ? grade : null).put("date", content.get("dateInMillisecond").asLong())
        .put("type", isDiese ? "DIESE_REWARD" : "CONFIRM_REWARD");
    push.set("extras", unlockBadges(dieser));
    recordActivity(dieser, isDiese ? "DIESE" : "CONFIRMATION", isDiese ? "diese" : "confirmation", content);
    return push;
  }

  /**
   * The highest rank of the referential whose points the score reaches.
   */
  private String gradeFor(long score)
  {
    String grade = "";
    long reached = -1;
    for (JsonNode rank : extras.path("ranks"))
    {
      if (rank.path("points").asLong() <= score && rank.path("points").asLong() > reached)
      {
        reached = rank.path("points").asLong();
        grade = rank.path("id").asText();
      }
    }
    return grade;
  }

  /**
   * Gives the dieser the badges of the referential whose description its actions now meet (a first action, actions in
   * three countries), and returns those just unlocked.
   */
  private ArrayNode unlockBadges(ObjectNode dieser)
  {
    final Set<String> countries = new TreeSet<>();
    array(dieser, "dieseList").forEach(diese -> {
      if (!text(diese, "country").isEmpty())
      {
        countries.add(text(diese, "country"));
      }
    });
    final Set<String> owned = new TreeSet<>();
    array(dieser, "badges").forEach(badge -> owned.add(badge.asText()));
    final ArrayNode unlocked = mapper.createArrayNode();
    for (JsonNode badge : extras.path("badges"))
    {
      final String id = badge.path("id").asText();
      final boolean met = "first_time".equals(id) || ("traveller".equals(id) && countries.size() >= 3);
      if (met && !owned.contains(id))
      {
        array(dieser, "badges").add(id);
        unlocked.add(id);
      }
    }
    return unlocked;
  }

  private ObjectNode addComment(ObjectNode content, ObjectNode posted)
  {
    final ObjectNode dieser = diesers.get(parseId(text(posted, "dieserId")));
    final ObjectNode comment = mapper.createObjectNode().put("id", ids.getAndIncrement()).put("dieseId", content.get("id").asLong())
        .put("comment", text(posted, "comment")).put("name", text(posted, "name")).put("date", System.currentTimeMillis());
    if (dieser != null)
    {
      comment.set("dieser", publicDieser(dieser));
    }
    array(content, "dieseComments").add(comment);
    if (dieser != null)
    {
      recordActivity(dieser, dieses.containsValue(content) ? "DIESE_COMMENT" : "CONFIRM_COMMENT", "comment", comment);
    }
    return comment;
  }

  private ObjectNode addLike(long id, long contentId, long dieserId)
  {
    final ObjectNode dieser = diesers.get(dieserId);
    final boolean isDiese = dieses.containsKey(contentId);
    if (dieser == null || (!isDiese && !confirmations.containsKey(contentId)))
    {
      throw new IllegalArgumentException("unknown dieser or content");
    }
    final long likeId = id != 0 ? id : ids.getAndIncrement();
    final ObjectNode like = mapper.createObjectNode().put("id", likeId).put(isDiese ? "diese" : "confirmation", contentId).put("date", System.currentTimeMillis());
    like.set("dieser", publicDieser(dieser));
    likes.put(likeId, like);
    recordActivity(dieser, isDiese ? "DIESE_LIKE" : "CONFIRM_LIKE", isDiese ? "diese" : "confirmation", isDiese ? dieses.get(contentId) : confirmations.get(contentId));
    return like;
  }

  /**
   * What a dieser does shows in the activity of each of its friends.
   */
  private void recordActivity(ObjectNode dieser, String type, String field, ObjectNode content)
  {
    final long id = dieser.get("id").asLong();
    for (Long friendId : friends.getOrDefault(id, new TreeSet<>()))
    {
      final ObjectNode activity = mapper.createObjectNode().put("id", ids.getAndIncrement()).put("dateInMillisecond", System.currentTimeMillis()).put("type", type);
      activity.set("dieser", publicDieser(dieser));
      activity.set(field, content);
      activities.computeIfAbsent(friendId, key -> new ArrayList<>()).add(0, activity);
    }
  }

  private long extrasPoints(JsonNode chosen)
  {
    long points = 0;
    for (JsonNode extraId : chosen)
    {
      for (JsonNode category : extras)
      {
        for (JsonNode extra : category)
        {
          if (extra.path("id").asText().equals(extraId.asText()))
          {
            points += extra.path("points").asLong();
          }
        }
      }
    }
    return points;
  }

  private ObjectNode publicDieser(ObjectNode dieser)
  {
    final ObjectNode copy = dieser.deepCopy();
    copy.remove("password");
    return copy;
  }

  private ObjectNode findByMail(String mail)
  {
    for (ObjectNode dieser : diesers.values())
    {
      if (mail != null && !mail.isEmpty() && dieser.path("mail").asText("").equalsIgnoreCase(mail.trim()))
      {
        return dieser;
      }
    }
    return null;
  }

  private ObjectNode dieserResponse(int code, ObjectNode dieser, boolean withToken)
  {
    final ObjectNode response = mapper.createObjectNode().put("code", code).put("message", String.valueOf(code));
    response.set("content", dieser == null ? null : publicDieser(dieser));
    if (withToken)
    {
      response.put("token", customToken(dieser.get("id").asText()));
    }
    return response;
  }

  private ObjectNode result(String result)
  {
    return mapper.createObjectNode().put("result", result);
  }

  /**
   * The list that the field holds, made empty first when the app posted it as null or left it out.
   */
  private static ArrayNode array(ObjectNode node, String field)
  {
    if (!node.path(field).isArray())
    {
      node.putArray(field);
    }
    return (ArrayNode) node.get(field);
  }

  private static String text(JsonNode json, String field)
  {
    return json.path(field).asText("");
  }

  private static long parseId(String id)
  {
    try
    {
      return Long.parseLong(id);
    }
    catch (NumberFormatException | NullPointerException exception)
    {
      return -1;
    }
  }

  private static String decode(String value)
  {
    return URLDecoder.decode(value, StandardCharsets.UTF_8);
  }

  private static Map<String, String> parseQuery(String rawQuery)
  {
    final Map<String, String> query = new HashMap<>();
    if (rawQuery != null)
    {
      for (String pair : rawQuery.split("&"))
      {
        final int equal = pair.indexOf('=');
        if (equal > 0)
        {
          query.put(decode(pair.substring(0, equal)), decode(pair.substring(equal + 1)));
        }
      }
    }
    return query;
  }

  private static byte[] readAll(InputStream input)
      throws IOException
  {
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    input.transferTo(output);
    return output.toByteArray();
  }

}
