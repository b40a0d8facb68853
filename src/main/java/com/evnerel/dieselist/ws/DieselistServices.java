/*
 * Wraps the Dieselist back-end's REST calls in one process-wide instance. Writes are posted as
 * JSON and parsed into view models, and each successful write calls forget() with the kinds it
 * changes, so the TokenKeeper holds a token for each. Reads go through cached(), which serves a
 * value from dataCache unless the caller asks for fresh data or a token is held for one of the
 * read's kinds; such a read fetches from the server, drops the other dataCache values listed under
 * that kind and discards the token. The per-kind key lists, chat room keys and notification
 * messages live in userCache, a second persistence instance kept apart from the data values.
 * setConfiguration must run before any call, because every request URL is built from the
 * configured base through url().
 */
package com.evnerel.dieselist.ws;

import android.content.SharedPreferences;

import com.evnerel.dieselist.viewmodel.ChatNotificationMessage;
import com.evnerel.dieselist.viewmodel.Confirmation;
import com.evnerel.dieselist.viewmodel.Diese;
import com.evnerel.dieselist.viewmodel.DieseComment;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.viewmodel.Extras;
import com.evnerel.dieselist.viewmodel.Like;
import com.evnerel.dieselist.viewmodel.PushMessage;
import com.evnerel.dieselist.viewmodel.User;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.smartnsoft.droid4me.cache.Values;
import com.smartnsoft.droid4me.content.TokenKeeper;
import com.smartnsoft.droid4me.ws.WebServiceCaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The client of the Dieselist back-end. Reads go through caches (in memory and in the droid4me persistence), which a
 * remembered {@link TokenKind} invalidates: the next read of that kind goes to the server, forgets the other cached values
 * of the kind and discards the token.
 */
public final class DieselistServices
        extends WebServiceCaller {

    /**
     * Loaded from the assets file {@code <environment>-DieselistServices.properties}.
     */
    public static final class Configuration {

        /**
         * Base address that url() passes to computeUri with each relative path, so every request
         * of this class is sent under it.
         */
        public String webServicesUrl;

    }

    /**
     * The kinds of data whose cache a token invalidates; {@link TokenKindId} narrows a kind to one object.
     */
    public static class TokenKind
            implements Serializable {

        /**
         * Shared instances, each identified by a fixed name. forget() remembers them after writes,
         * and cached() checks them before reads. A kind's toString() also names the userCache list
         * 'keys-<name>' that rememberKey keeps for it.
         */
        public static final TokenKind Action = new TokenKind("Action");

        public static final TokenKind Activity = new TokenKind("Activity");

        public static final TokenKind ActivityFriends = new TokenKind("ActivityFriends");

        public static final TokenKind Confirmation = new TokenKind("Confirmation");

        public static final TokenKind Diese = new TokenKind("Diese");

        public static final TokenKind Dieser = new TokenKind("Dieser");

        public static final TokenKind Extras = new TokenKind("Extras");

        public static final TokenKind Folder = new TokenKind("Folder");

        public static final TokenKind Friend = new TokenKind("Friend");

        public static final TokenKind Like = new TokenKind("Like");

        public static final TokenKind PickImagePermission = new TokenKind("PickImagePermission");

        private final String name;

        /**
         * Package-private, so kinds come from the constants here or from TokenKindId.
         */
        TokenKind(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * Types that a TokenKindId can scope; the constant's name becomes the prefix of the token's
     * name.
     */
    public enum TokenKindType {
        Dieser
    }

    public static final class TokenKindId
            extends TokenKind {

        /**
         * Builds the name from the type and the id, e.g. Dieser and 42 give 'Dieser-42'; a null
         * id, which parseId returns for a non-numeric string, gives 'Dieser-null'.
         */
        public TokenKindId(TokenKindType type, Long id) {
            super(type.name() + "-" + id);
        }

    }

    /**
     * JSON answer of the account calls; the mapper skips fields not declared here, so only code,
     * message, content and token are filled.
     */
    public static final class DieserResponse {

        public int code;

        public String message;

        public Dieser content;

        public String token;

    }

    /**
     * Answer of the calls whose only field read is result.
     */
    public static final class ServerResponse {

        public String result;

    }

    /**
     * Index of the droid4me persistence behind dataCache, which holds the values fetched from the
     * server.
     */
    private static final int DATA_PERSISTENCE = 0;

    /**
     * Index of the persistence behind userCache, which keeps key lists and chat notification state
     * apart from dataCache.
     */
    private static final int USER_PERSISTENCE = 2;

    /**
     * Volatile, so the double-checked locking in getInstance() publishes a fully constructed
     * instance to other threads.
     */
    private static volatile DieselistServices instance;

    public static DieselistServices getInstance() {
        // The first check avoids locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (DieselistServices.class) {
                if (instance == null) {
                    instance = new DieselistServices();
                }
            }
        }
        return instance;
    }

    /**
     * With unknown properties ignored, answers may carry fields the view models do not declare
     * without failing the parse.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Server values keyed by strings such as 'dieser-42' or 'likes-diese-7'; each value is
     * Serializable so it can be persisted.
     */
    private final Values.CachedMap<Serializable> dataCache = new Values.CachedMap<>(DATA_PERSISTENCE);

    /**
     * Holds only ArrayLists: the key lists of each kind, the chat room keys and the notification
     * messages.
     */
    private final Values.CachedMap<ArrayList<? extends Serializable>> userCache = new Values.CachedMap<>(USER_PERSISTENCE);

    private Configuration configuration;

    /**
     * May stay null; then forget() does nothing and cached() obeys only its fromCache flag.
     */
    private TokenKeeper<TokenKind> tokenKeeper;

    private DieselistServices() {
    }

    /**
     * Must be called before any web call, since url() dereferences the configuration.
     */
    public void setConfiguration(Configuration configuration, SharedPreferences preferences) {
        this.configuration = configuration;
    }

    public TokenKeeper<TokenKind> getTokenKeeper() {
        return tokenKeeper;
    }

    public void setTokenKeeper(TokenKeeper<TokenKind> tokenKeeper) {
        this.tokenKeeper = tokenKeeper;
    }

    // Account

    public DieserResponse logIn(String mail, String password)
            throws CallException {
        // Posts mail and password as one JSON object to 'login' and parses the answer; unlike the
        // writes below, it remembers no token.
        return post("login", body("mail", mail, "password", password), DieserResponse.class);
    }

    public DieserResponse addDieser(Dieser dieser)
            throws CallException {
        final DieserResponse response = post("diesers", json(dieser), DieserResponse.class);
        // The token is remembered only after post returns, so a call that throws leaves every
        // cached read as it was.
        forget(TokenKind.Dieser);
        return response;
    }

    public DieserResponse addFacebookDieser(String mail, String name, String facebookId, String avatar, String facebookToken, String gender, String birthday)
            throws CallException {
        return post("facebook", body("mail", mail, "name", name, "facebookId", facebookId, "avatar", avatar, "facebookToken", facebookToken, "gender", gender, "birthday", birthday),
                DieserResponse.class);
    }

    public List<User> checkuniquepseudo(String nickName, String exceptId)
            throws CallException {
        // The nickname is encoded as a path segment after 'nicknames', and exceptId goes in the
        // query; e.g. 'Jean Paul' is sent as 'Jean%20Paul'.
        return read(getString(computeUri(url("nicknames"), encodeSegment(nickName), map("exceptId", exceptId)), Verb.Get, null, null), new TypeReference<List<User>>() {
        });
    }

    public ServerResponse deleteDieser(String id)
            throws CallException {
        // Sends a DELETE with no body; the id is put into the path as given, without encoding.
        return read(getString(url("diesers/" + id), Verb.Delete, null, null), ServerResponse.class);
    }

    public ServerResponse changePassword(String id, String currentPassword, String newPassword)
            throws CallException {
        return post("diesers/" + id + "/password", body("currentPassword", currentPassword, "newPassword", newPassword), ServerResponse.class);
    }

    public ServerResponse passwordForgotten(String mail)
            throws CallException {
        return post("passwordforgotten", body("mail", mail), ServerResponse.class);
    }

    public DieserResponse resendActivationEmail(String mail)
            throws CallException {
        return post("activation", body("mail", mail), DieserResponse.class);
    }

    public DieserResponse mergeAccount(String facebookName, String mail)
            throws CallException {
        return post("merge", body("facebookName", facebookName, "mail", mail), DieserResponse.class);
    }

    public DieserResponse migrateFacebookFirebaseAccount(String id, String uid)
            throws CallException {
        return post("diesers/" + id + "/migration", body("uid", uid), DieserResponse.class);
    }

    /**
     * @return the URL of the stored image, which becomes the dieser's avatar
     */
    public String postImage(String dieserId, ByteArrayOutputStream image)
            throws CallException {
        // Posts the raw bytes, decodes the answer as text and takes its url field; if the field is
        // missing, Jackson's path().asText() yields an empty string.
        final JsonNode answer = read(new String(readBytes(url("diesers/" + dieserId + "/image"), image.toByteArray())), JsonNode.class);
        // Remembers the Dieser token, so the next dieser read fetches the new avatar from the
        // server.
        forget(TokenKind.Dieser);
        return answer.path("url").asText();
    }

    public ServerResponse unregisterDeviceId(String deviceId)
            throws CallException {
        // The device id is encoded as a path segment, so characters such as spaces or slashes stay
        // within one segment.
        return read(getString(url("devices/" + encodeSegment(deviceId)), Verb.Delete, null, null), ServerResponse.class);
    }

    // Content

    public Dieser getDieser(boolean fromCache, String id)
            throws Values.CacheException {
        // Guarded by both the general Dieser kind and a per-dieser TokenKindId, so a token of
        // either kind sends this read to the server.
        return cached("dieser-" + id, fromCache, Dieser.class, "diesers/" + id, TokenKind.Dieser, new TokenKindId(TokenKindType.Dieser, parseId(id)));
    }

    public Diese getDiese(boolean fromCache, String id)
            throws Values.CacheException {
        return cached("diese-" + id, fromCache, Diese.class, "dieses/" + id, TokenKind.Diese);
    }

    public Confirmation getConfirmation(boolean fromCache, String id)
            throws Values.CacheException {
        return cached("confirmation-" + id, fromCache, Confirmation.class, "confirmations/" + id, TokenKind.Confirmation);
    }

    public Extras getExtras(Locale locale)
            throws Values.CacheException {
        // Always allowed from cache and keyed by locale, e.g. 'extras-fr_FR'; only an Extras
        // token, which no method of this class remembers, forces a new read.
        return cached("extras-" + locale, true, Extras.class, computeUri(url("extras"), null, map("locale", locale.toString())), TokenKind.Extras);
    }

    public List<Like> getLikes(boolean fromCache, String contentId, String type)
            throws Values.CacheException {
        // The key combines type and content id, e.g. 'likes-diese-7'. An ArrayList is requested
        // rather than a List because the loader in cached() casts the result to Serializable.
        return cached("likes-" + type + "-" + contentId, fromCache, new TypeReference<ArrayList<Like>>() {
        }, computeUri(url("likes"), null, map("contentId", contentId, "type", type)), TokenKind.Like);
    }

    public List<Dieser> getFriends(String id)
            throws Values.CacheException {
        // Read from cache unless a Friend token is held; no method of this class remembers one.
        return cached("friends-" + id, true, new TypeReference<ArrayList<Dieser>>() {
        }, "diesers/" + id + "/friends", TokenKind.Friend);
    }

    public List<com.evnerel.dieselist.viewmodel.Activity> getFriendsActivity(String id, String since)
            throws Values.CacheException {
        // Each since value gets its own key, so every distinct since is fetched from the server at
        // least once.
        return cached("activity-" + id + "-" + since, true, new TypeReference<ArrayList<com.evnerel.dieselist.viewmodel.Activity>>() {
        }, computeUri(url("diesers/" + id + "/activity"), null, map("since", since)), TokenKind.ActivityFriends);
    }

    public List<Dieser> search(String query, boolean fromCache)
            throws Values.CacheException {
        // No kinds are passed, so only fromCache decides: no token is discarded, and the key is
        // never listed for later invalidation.
        return cached("search-" + query, fromCache, new TypeReference<ArrayList<Dieser>>() {
        }, computeUri(url("search"), null, map("query", query)));
    }

    public PushMessage addDiese(Diese diese)
            throws CallException {
        final PushMessage pushMessage = post("dieses", json(diese), PushMessage.class);
        // Remembers both the Diese and the Dieser token after the post succeeds, so the next read
        // of either kind goes to the server.
        forget(TokenKind.Diese, TokenKind.Dieser);
        return pushMessage;
    }

    public PushMessage addConfirmation(Confirmation confirmation)
            throws CallException {
        final PushMessage pushMessage = post("confirmations", json(confirmation), PushMessage.class);
        // Three kinds are remembered together; the next read of any of them is fetched again.
        forget(TokenKind.Confirmation, TokenKind.Diese, TokenKind.Dieser);
        return pushMessage;
    }

    public DieseComment addDieseComment(Long id, Long dieseId, Long dieserId, String comment, String name)
            throws CallException {
        // The Long ids are sent as strings; a null id becomes the string 'null' through
        // String.valueOf.
        final DieseComment result = post("dieses/" + dieseId + "/comments", body("id", String.valueOf(id), "dieserId", String.valueOf(dieserId), "comment", comment, "name", name),
                DieseComment.class);
        forget(TokenKind.Diese);
        return result;
    }

    public Like addLike(Long id, Long contentId, long dieserId)
            throws CallException {
        final Like like = post("likes", body("id", String.valueOf(id), "contentId", String.valueOf(contentId), "dieserId", String.valueOf(dieserId)), Like.class);
        forget(TokenKind.Like);
        return like;
    }

    public ServerResponse deleteLike(String dieserId, String contentId)
            throws CallException {
        // The dieser and content ids go in the query string of a DELETE on 'likes'; the Like token
        // is then remembered, as addLike does.
        final ServerResponse response = read(getString(computeUri(url("likes"), null, map("dieserId", dieserId, "contentId", contentId)), Verb.Delete, null, null),
                ServerResponse.class);
        forget(TokenKind.Like);
        return response;
    }

    // The caches of the chat notifications, kept with the user data

    public void saveChatKeyInCache(String roomKey)
            throws Values.CacheException {
        // Works on a copy from getChatKeysFromCache and writes it back only when the key is new,
        // so each room key is stored once.
        final ArrayList<String> keys = getChatKeysFromCache();
        if (!keys.contains(roomKey)) {
            keys.add(roomKey);
            userCache.put("chatKeys", keys);
        }
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> getChatKeysFromCache()
            throws Values.CacheException {
        final ArrayList<String> keys = (ArrayList<String>) userCache.getCached("chatKeys");
        // Returns a fresh copy, which is empty when nothing is stored, so callers can change it
        // without touching the stored list until they put it back.
        return keys == null ? new ArrayList<>() : new ArrayList<>(keys);
    }

    public void removeChatKeysFromCache(String roomKey)
            throws Values.CacheException {
        final ArrayList<String> keys = getChatKeysFromCache();
        // Removes the first match only; the list is written back even when the key was absent.
        keys.remove(roomKey);
        userCache.put("chatKeys", keys);
    }

    public void saveNotificationMessagesInCache(ArrayList<ChatNotificationMessage> messages)
            throws Values.CacheException {
        // Replaces the whole list stored under 'chatNotifications'.
        userCache.put("chatNotifications", messages);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<ChatNotificationMessage> getNotificationMessagesFromCache()
            throws Values.CacheException {
        final ArrayList<ChatNotificationMessage> messages = (ArrayList<ChatNotificationMessage>) userCache.getCached("chatNotifications");
        return messages == null ? new ArrayList<>() : new ArrayList<>(messages);
    }

    /**
     * Forgets the notification messages of the room; only they are kept when other rooms have some.
     */
    public void removeNotificationMessagesFromCache(String roomKey)
            throws Values.CacheException {
        final ArrayList<ChatNotificationMessage> messages = getNotificationMessagesFromCache();
        final ArrayList<ChatNotificationMessage> kept = new ArrayList<>();
        // Keeps the messages of every other room; a message whose roomKey is null is kept. A null
        // roomKey argument throws NullPointerException once any message is stored.
        for (ChatNotificationMessage message : messages) {
            if (!roomKey.equals(message.roomKey)) {
                kept.add(message);
            }
        }
        userCache.put("chatNotifications", kept);
    }

    public void saveNotificationMessagesInCache(ArrayList<String> messages, long notificationId)
            throws Values.CacheException {
        // Stored under 'notifications-<id>', e.g. 'notifications-3', one list per notification,
        // separate from the 'chatNotifications' list.
        userCache.put("notifications-" + notificationId, messages);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> getNotificationMessagesFromCache(long notificationId)
            throws Values.CacheException {
        final ArrayList<String> messages = (ArrayList<String>) userCache.getCached("notifications-" + notificationId);
        return messages == null ? new ArrayList<>() : new ArrayList<>(messages);
    }

    // The plumbing

    private <T> T cached(String key, boolean fromCache, Class<T> type, String pathOrUri, TokenKind... tokens)
            throws Values.CacheException {
        // Turns the Class into a Jackson JavaType, so both overloads share the implementation
        // below.
        return cached(key, fromCache, mapper.getTypeFactory().constructType(type), pathOrUri, tokens);
    }

    private <T> T cached(String key, boolean fromCache, TypeReference<T> type, String pathOrUri, TokenKind... tokens)
            throws Values.CacheException {
        return cached(key, fromCache, mapper.getTypeFactory().constructType(type), pathOrUri, tokens);
    }

    /**
     * A remembered token of one of the given kinds makes the read go to the server, then is discarded, once the other
     * cached values of its kind are forgotten.
     */
    @SuppressWarnings("unchecked")
    private <T> T cached(String key, boolean fromCache, com.fasterxml.jackson.databind.JavaType type, String pathOrUri, TokenKind... tokens)
            throws Values.CacheException {
        // Starts from the caller's flag and turns false as soon as any of the kinds has a held
        // token; without a keeper, the kinds do not affect it.
        boolean useCache = fromCache;
        for (TokenKind token : tokens) {
            useCache &= tokenKeeper == null || !tokenKeeper.hasToken(token);
        }
        // The loader uses pathOrUri as is when it already starts with 'http' and otherwise
        // prefixes the base URL. It fetches with GET and parses into the requested type; the cast
        // to Serializable fails for a type that is not.
        final T value = (T) dataCache.get(key, useCache, () -> {
            try {
                final String uri = pathOrUri.startsWith("http") ? pathOrUri : url(pathOrUri);
                return (Serializable) mapper.readValue(getString(uri, Verb.Get, null, null), type);
            } catch (CallException | IOException exception) {
                // Call and parse failures reach callers as a CacheException that names the key.
                throw new Values.CacheException("Cannot retrieve '" + key + "'", exception);
            }
        });
        // Runs before the tokens are discarded, because forgetOthers reads hasToken. Example: with
        // 'likes-diese-7' cached and a Like token held, getLikes(false, '5', 'diese') fetches
        // 'likes-diese-5', removes 'likes-diese-7' from dataCache and leaves the Like list as
        // ['likes-diese-5'].
        for (TokenKind token : tokens) {
            rememberKey(token, key, !useCache && tokenKeeper != null && tokenKeeper.hasToken(token));
        }
        // Every read not served from cache discards the tokens of its kinds, also when it was
        // forced by fromCache alone.
        if (!useCache && tokenKeeper != null) {
            for (TokenKind token : tokens) {
                tokenKeeper.discardToken(token);
            }
        }
        return value;
    }

    /**
     * Keeps the keys read under each kind, so that the token of a kind, discarded by its first read, also forgets the
     * other values of the kind.
     */
    @SuppressWarnings("unchecked")
    private void rememberKey(TokenKind token, String key, boolean forgetOthers)
            throws Values.CacheException {
        final ArrayList<String> cachedKeys = (ArrayList<String>) userCache.getCached("keys-" + token);
        // The list is read from userCache under 'keys-<kind>', e.g. 'keys-Like', and copied before
        // it is changed.
        final ArrayList<String> keys = cachedKeys == null ? new ArrayList<>() : new ArrayList<>(cachedKeys);
        // When the token was held, every other key of the kind is removed from dataCache and the
        // list restarts with this key alone.
        if (forgetOthers) {
            for (String otherKey : keys) {
                if (!otherKey.equals(key)) {
                    dataCache.remove(otherKey);
                }
            }
            keys.clear();
        }
        // Written back only when the key is new; a repeated read of a listed key leaves the stored
        // list untouched.
        if (!keys.contains(key)) {
            keys.add(key);
            userCache.put("keys-" + token, keys);
        }
    }

    /**
     * Does nothing without a keeper, so writes then leave cached reads as they are.
     */
    private void forget(TokenKind... tokens) {
        if (tokenKeeper != null) {
            tokenKeeper.rememberTokens(tokens);
        }
    }

    private <T> T post(String path, String body, Class<T> type)
            throws CallException {
        // Every POST here sends a JSON body, and the answer is parsed into the given type.
        return read(getString(url(path), Verb.Post, "application/json", body), type);
    }

    private byte[] readBytes(String uri, byte[] body)
            throws CallException {
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Posts the bytes as image/jpeg and copies the whole answer into memory before closing
            // the stream.
            final java.io.InputStream input = getInputStream(uri, Verb.Post, "image/jpeg", body);
            input.transferTo(output);
            input.close();
            return output.toByteArray();
        } catch (IOException exception) {
            // I/O failures are reported as CallException, like those of the other calls.
            throw new CallException(exception);
        }
    }

    private <T> T read(String json, Class<T> type)
            throws CallException {
        try {
            return mapper.readValue(json, type);
        } catch (IOException exception) {
            // Both read overloads turn a parse failure into a CallException with the same message,
            // so callers handle one exception type.
            throw new CallException("Cannot parse the answer", exception);
        }
    }

    private <T> T read(String json, TypeReference<T> type)
            throws CallException {
        try {
            return mapper.readValue(json, type);
        } catch (IOException exception) {
            throw new CallException("Cannot parse the answer", exception);
        }
    }

    private String json(Object object)
            throws CallException {
        try {
            // Serializes with the shared mapper; a failure becomes a CallException.
            return mapper.writeValueAsString(object);
        } catch (IOException exception) {
            throw new CallException("Cannot write the request", exception);
        }
    }

    private String body(String... keysAndValues)
            throws CallException {
        return json(map(keysAndValues));
    }

    private static Map<String, String> map(String... keysAndValues) {
        final Map<String, String> map = new HashMap<>();
        // Reads the arguments as key/value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key, a repeated key keeps its last value, and
        // a null value is stored as null.
        for (int index = 0; index < keysAndValues.length; index += 2) {
            map.put(keysAndValues[index], keysAndValues[index + 1]);
        }
        return map;
    }

    private String url(String path) {
        // Joins the configured base with a relative path and no parameters; a null configuration
        // throws NullPointerException.
        return computeUri(configuration.webServicesUrl, path, null);
    }

    private static String encodeSegment(String segment) {
        try {
            // URLEncoder produces form encoding, which turns a space into '+'. Replacing '+' with
            // '%20' gives path encoding; a literal '+' was already encoded as '%2B', so the
            // replacement does not touch it.
            return java.net.URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        } catch (IOException exception) {
            // The UnsupportedEncodingException that encode declares cannot occur for UTF-8, which
            // every Java platform supports.
            throw new IllegalStateException(exception);
        }
    }

    private static Long parseId(String id) {
        try {
            // Long.valueOf throws NumberFormatException for a null or non-numeric id, so either
            // gives null here.
            return Long.valueOf(id);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

}
