// Stand-in for the app API's user accounts (api_base_url_V2 + users...): it registers users (inactive until
// activated), checks passwords on login, issues access tokens that expire and refresh tokens that renew them,
// serves, updates and deletes profiles behind a Bearer token, and records the password-reset and user-name mails.
// Errors are lists of {code, message}; 403 with code 202 means "not activated", other 403s an invalid token.
package de.dallera.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import de.dallera.stubserver.StubServer.Call;
import de.dallera.stubserver.StubServer.Reply;

final class UserBackend implements StubServer.Module {

    private static final long TOKEN_LIFETIME_MS = 30 * 60 * 1000L;
    /** how long new access tokens live; an admin call can shorten it (0: every new token is born expired). */
    private volatile long tokenLifetimeMs;
    private final AtomicInteger refreshes = new AtomicInteger();

    /** partnerId → stored profile (with password and "activated"). */
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    /** access token → partnerId and expiry. */
    private final Map<String, Object[]> accessTokens = new ConcurrentHashMap<>();
    /** refresh token → partnerId. */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final List<JsonObject> mails = new ArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger();

    UserBackend() {
        reset();
    }

    @Override
    public synchronized void reset() {
        users.clear();
        accessTokens.clear();
        refreshTokens.clear();
        mails.clear();
        nextId.set(1000001);
        tokenLifetimeMs = TOKEN_LIFETIME_MS;
        refreshes.set(0);
        JsonObject erika = new JsonObject();
        erika.addProperty("username", "erika");
        erika.addProperty("password", "Sommer2020");
        erika.addProperty("email", "erika@example.org");
        erika.addProperty("salutation", "Frau");
        erika.addProperty("firstname", "Erika");
        erika.addProperty("lastname", "Mustermann");
        erika.addProperty("street", "Heidestraße");
        erika.addProperty("streetNo", "17");
        erika.addProperty("postalCode", "51147");
        erika.addProperty("city", "Köln");
        create(erika).addProperty("activated", true);
    }

    private JsonObject create(JsonObject profile) {
        String id = String.valueOf(nextId.getAndIncrement());
        JsonObject user = profile.deepCopy();
        user.addProperty("partnerId", id);
        user.addProperty("activated", false);
        users.put(id, user);
        return user;
    }

    private static Reply error(int status, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        return Reply.json(status, errors);
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private JsonObject findBy(String key, String value) {
        for (JsonObject user : users.values()) {
            if (value != null && value.equalsIgnoreCase(text(user, key))) {
                return user;
            }
        }
        return null;
    }

    private JsonObject tokens(String partnerId) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new Object[]{partnerId, System.currentTimeMillis() + tokenLifetimeMs});
        refreshTokens.put(refresh, partnerId);
        JsonObject tokens = new JsonObject();
        tokens.addProperty("partnerId", partnerId);
        tokens.addProperty("accessToken", access);
        tokens.addProperty("refreshToken", refresh);
        return tokens;
    }

    /** The partner id of an access token issued here and not yet expired, or null (also for ShipmentBackend). */
    String partnerId(String accessToken) {
        Object[] token = accessTokens.get(accessToken);
        return token == null || (long) token[1] < System.currentTimeMillis() ? null : (String) token[0];
    }

    /** The user the Bearer token of the call belongs to, if it is valid and matches the path's partner id. */
    private JsonObject authorized(Call call) {
        String auth = call.header("Authorization");
        String partnerId = auth == null || !auth.startsWith("Bearer ") ? null : partnerId(auth.substring(7));
        return call.group(1).equals(partnerId) ? users.get(partnerId) : null;
    }

    static Reply invalidToken() {
        return error(403, 201, "Das Zugriffstoken ist ungültig oder abgelaufen.");
    }

    @Override
    public void register(StubServer server) {
        server.route("POST", "/api/v2/users/login", call -> {
            JsonObject body = call.json();
            String username = text(body, "username");
            String password = text(body, "password");
            if (blank(username) || blank(password)) {
                return error(400, 100, "Bitte geben Sie Benutzername und Passwort ein.");
            }
            JsonObject user = findBy("username", username);
            if (user == null) {
                user = findBy("email", username);
            }
            if (user == null || !password.equals(text(user, "password"))) {
                return error(400, 101, "Benutzername oder Passwort ist falsch.");
            }
            if (!user.get("activated").getAsBoolean()) {
                return error(403, 202, "Das Benutzerkonto ist noch nicht aktiviert.");
            }
            return Reply.json(tokens(text(user, "partnerId")));
        });
        server.route("POST", "/api/v2/users", call -> {
            JsonObject profile = call.json();
            for (String key : new String[]{"username", "password", "email", "lastname", "street", "streetNo", "postalCode", "city"}) {
                if (blank(text(profile, key))) {
                    return error(400, 110, "Pflichtfeld fehlt: " + key);
                }
            }
            if (findBy("username", text(profile, "username")) != null) {
                return error(409, 111, "Dieser Benutzername ist bereits vergeben.");
            }
            if (findBy("email", text(profile, "email")) != null) {
                return error(409, 112, "Diese E-Mail-Adresse ist bereits registriert.");
            }
            String id = text(create(profile), "partnerId");
            return Reply.status(201).header("Location", "http://" + call.header("Host") + "/api/v2/users/" + id);
        });
        server.route("POST", "/api/v2/users/refreshtoken", call -> {
            refreshes.incrementAndGet();
            String partnerId = refreshTokens.remove(String.valueOf(text(call.json(), "refreshToken")));
            if (partnerId == null || !users.containsKey(partnerId)) {
                return error(403, 42, "Die Sitzung ist abgelaufen.");
            }
            return Reply.json(tokens(partnerId));
        });
        server.route("POST", "/api/v2/users/resetpassword", call -> {
            JsonObject body = call.json();
            JsonObject user = findBy("username", text(body, "username"));
            if (user == null || !String.valueOf(text(body, "email")).equalsIgnoreCase(text(user, "email"))) {
                return error(404, 120, "Zu diesen Angaben ist kein Benutzerkonto bekannt.");
            }
            return mail("resetpassword", user);
        });
        server.route("POST", "/api/v2/users/sendusername", call -> {
            JsonObject user = findBy("email", text(call.json(), "email"));
            if (user == null) {
                return error(404, 121, "Zu dieser E-Mail-Adresse ist kein Benutzerkonto bekannt.");
            }
            return mail("sendusername", user);
        });
        server.route("GET", "/api/v2/users/([^/]+)", call -> {
            JsonObject user = authorized(call);
            if (user == null) {
                return invalidToken();
            }
            JsonObject profile = user.deepCopy();
            profile.remove("password");
            profile.remove("activated");
            return Reply.json(profile);
        });
        server.route("PUT", "/api/v2/users/([^/]+)", call -> {
            JsonObject user = authorized(call);
            if (user == null) {
                return invalidToken();
            }
            for (Map.Entry<String, JsonElement> field : call.json().entrySet()) {
                // the user name and partner id stay; a password is changed only when one is sent
                if (!field.getKey().equals("username") && !field.getKey().equals("partnerId")
                        && !field.getKey().equals("activated") && !(field.getKey().equals("password") && field.getValue().isJsonNull())) {
                    user.add(field.getKey(), field.getValue());
                }
            }
            return Reply.status(204);
        });
        server.route("DELETE", "/api/v2/users/([^/]+)", call -> {
            JsonObject user = authorized(call);
            if (user == null) {
                return invalidToken();
            }
            String id = call.group(1);
            users.remove(id);
            accessTokens.values().removeIf(token -> token[0].equals(id));
            refreshTokens.values().removeIf(id::equals);
            return Reply.status(204);
        });
        // admin: activate a registered user, expire a partner's access tokens (and its refresh tokens, or all tokens
        // it will get: "lifetimeMs"), count the refreshes, read the users and the mails
        server.route("GET", "/admin/users/refreshes", call -> Reply.json(Map.of("count", refreshes.get())));
        server.route("POST", "/admin/users/activate", call -> {
            JsonObject user = findBy("username", text(call.json(), "username"));
            if (user == null) {
                return Reply.status(404);
            }
            user.addProperty("activated", true);
            return Reply.status(204);
        });
        server.route("POST", "/admin/users/expire", call -> {
            JsonObject body = call.json();
            String id = text(body, "partnerId");
            accessTokens.values().forEach(token -> {
                if (token[0].equals(id)) {
                    token[1] = 0L;
                }
            });
            if (body.has("lifetimeMs")) {
                tokenLifetimeMs = body.get("lifetimeMs").getAsLong();
            }
            if (body.has("refresh") && body.get("refresh").getAsBoolean()) {
                refreshTokens.values().removeIf(id::equals);
            }
            return Reply.status(204);
        });
        server.route("GET", "/admin/users", call -> Reply.json(new ArrayList<>(users.values())));
        server.route("GET", "/admin/users/mails", call -> {
            synchronized (this) {
                return Reply.json(new ArrayList<>(mails));
            }
        });
    }

    private synchronized Reply mail(String kind, JsonObject user) {
        JsonObject mail = new JsonObject();
        mail.addProperty("kind", kind);
        mail.addProperty("to", text(user, "email"));
        mail.addProperty("username", text(user, "username"));
        mails.add(mail);
        return Reply.status(204);
    }
}
