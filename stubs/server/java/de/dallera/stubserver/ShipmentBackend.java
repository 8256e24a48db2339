// Stand-in for the app API's shipments endpoints (api_base_url_V2 + shipments): it holds shipments with their
// status history (newest first) and delivery forecast, answers them by id, by a list of ids and per signed-in
// user (the bearer token names the user UserBackend issued it to; fetching an id with a token puts it on that user's
// list; an unknown or expired token is answered 403 with code 201, on which the app refreshes its token), and takes
// description updates and deletes from a user's list. A prepared label (type PREPARED, imported on the web portal)
// has no shipment id yet and goes by its job number (orderId). Tests add shipments through POST /admin/shipments.
package de.dallera.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.dallera.stubserver.StubServer.Reply;

final class ShipmentBackend implements StubServer.Module {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter STATUS_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final DateTimeFormatter MODIFIED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private final Map<String, JsonObject> shipments = new LinkedHashMap<>();
    /** partner id → the ids on that user's list. */
    private final Map<String, Set<String>> userLists = new LinkedHashMap<>();
    private final UserBackend users;

    ShipmentBackend(UserBackend users) {
        this.users = users;
        reset();
    }

    @Override
    public synchronized void reset() {
        shipments.clear();
        userLists.clear();
        put(shipment("12345678901234", "OUT", "Geschenk für Oma", 3, 3, LocalDate.now().plusDays(2).format(DAY),
                status("30-0-0", 1, "Die Sendung hat das Verteilzentrum erreicht."),
                status("65-0-0", 2, "Die Sendung wurde im Paketshop abgegeben."),
                status("0-0-0", 3, "Die Sendung wurde elektronisch angekündigt.")));
        put(shipment("H1234567890123456789", "IN_MATCHED", "Neue Schuhe", 5, 10, null,
                status("90-0-0", 5, "Die Sendung wurde zugestellt."),
                status("60-2-0", 6, "Die Sendung befindet sich in Zustellung."),
                status("10-1-0", 8, "Die Sendung wurde sortiert.")));
        put(shipment("98765432109876", "IN_MATCHED", "Alte Bestellung", 5, 120, null,
                status("90-0-0", 115, "Die Sendung wurde zugestellt.")));
    }

    private static JsonObject status(String id, int daysAgo, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("id", id);
        status.addProperty("date", ZonedDateTime.now().minusDays(daysAgo).format(STATUS_TIME));
        status.addProperty("message", message);
        return status;
    }

    private static JsonObject shipment(String id, String type, String description, int state, int createdDaysAgo,
                                       String deliveryDate, JsonObject... history) {
        JsonObject shipment = new JsonObject();
        shipment.addProperty("shipmentId", id);
        shipment.addProperty("type", type);
        shipment.addProperty("description", description);
        shipment.addProperty("creationDate", LocalDate.now().minusDays(createdDaysAgo).format(DAY));
        shipment.addProperty("lastStatusId", state);
        JsonArray statusHistory = new JsonArray();
        for (JsonObject status : history) {
            statusHistory.add(status);
        }
        shipment.add("statusHistory", statusHistory);
        JsonObject receiver = new JsonObject();
        receiver.addProperty("firstname", "Erika");
        receiver.addProperty("lastname", "Mustermann");
        receiver.addProperty("postalCode", "20095");
        receiver.addProperty("city", "Hamburg");
        receiver.addProperty("country", "DE");
        shipment.add("receiver", receiver);
        if (deliveryDate != null) {
            JsonObject forecast = new JsonObject();
            forecast.addProperty("deliveryDate", deliveryDate);
            forecast.addProperty("deliveryTimeFrom", "10:00");
            forecast.addProperty("deliveryTimeTo", "14:00");
            forecast.addProperty("isSpecialService", false);
            shipment.add("deliveryForecast", forecast);
        }
        return shipment;
    }

    /** Stores a shipment; the last-status fields follow the newest history entry unless given. */
    private void put(JsonObject shipment) {
        JsonArray history = shipment.has("statusHistory") ? shipment.getAsJsonArray("statusHistory") : new JsonArray();
        if (history.size() > 0) {
            JsonObject newest = history.get(0).getAsJsonObject();
            if (!shipment.has("lastStatusMessage")) {
                shipment.add("lastStatusMessage", newest.get("message"));
            }
            if (!shipment.has("lastStatusDate")) {
                shipment.add("lastStatusDate", newest.get("date"));
            }
        }
        shipment.addProperty("lastModified", ZonedDateTime.now().format(MODIFIED));
        shipments.put(id(shipment), shipment);
    }

    private static String id(JsonObject shipment) {
        return (shipment.has("shipmentId") ? shipment.get("shipmentId") : shipment.get("orderId")).getAsString();
    }

    /** An order made from a prepared label replaces it: the prepared entry leaves the shipments and every list. */
    synchronized void ordered(String orderId) {
        if (shipments.remove(orderId) != null) {
            userLists.values().forEach(list -> list.remove(orderId));
        }
    }

    /** The stored shipment with this id, or null (for the desired-delivery backend). */
    synchronized JsonObject find(String id) {
        return shipments.get(id);
    }

    private interface UserHandler {
        Reply handle(StubServer.Call call, String user) throws Exception;
    }

    /** Hands the handler the partner id the call's Bearer token was issued to (null without a token); a token that
     *  UserBackend did not issue or that has expired is answered as UserBackend answers it. */
    private StubServer.Handler withUser(UserHandler handler) {
        return call -> {
            String auth = call.header("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            String user = token == null ? null : users.partnerId(token);
            if (token != null && user == null) {
                return UserBackend.invalidToken();
            }
            synchronized (this) {
                return handler.handle(call, user);
            }
        };
    }

    /** An API error answer: [{code, message}]. */
    static Reply error(int status, int code, String message) {
        JsonArray errors = new JsonArray();
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        errors.add(error);
        return Reply.json(status, errors);
    }

    private static Reply notOnList() {
        return error(404, 903, "Die Sendung ist nicht in Ihrer Liste.");
    }

    private Set<String> listOf(String user) {
        return userLists.computeIfAbsent(user, u -> new LinkedHashSet<>());
    }

    private JsonArray answer(Iterable<String> ids) {
        JsonArray answer = new JsonArray();
        for (String id : ids) {
            JsonObject shipment = shipments.get(id);
            if (shipment != null) {
                answer.add(shipment);
            }
        }
        return answer;
    }

    @Override
    public void register(StubServer server) {
        server.route("GET", "/api/v2/shipments", withUser((call, user) ->
                user == null ? error(403, 202, "Bitte melden Sie sich an.") : Reply.json(answer(listOf(user)))));
        server.route("GET", "/api/v2/shipments/", call -> {
            Set<String> ids = new LinkedHashSet<>();
            String raw = call.exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                if (pair.startsWith("id=")) {
                    ids.add(URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8));
                }
            }
            synchronized (this) {
                return Reply.json(answer(ids));
            }
        });
        server.route("GET", "/api/v2/shipments/([^/]+)", withUser((call, user) -> {
            String id = call.group(1);
            if (!shipments.containsKey(id)) {
                return error(404, 301, "Zu dieser Sendungsnummer liegen uns noch keine Informationen vor.");
            }
            if (user != null) {
                listOf(user).add(id);
            }
            return Reply.json(answer(List.of(id)));
        }));
        server.route("PUT", "/api/v2/shipments/([^/]+)", withUser((call, user) -> {
            String id = call.group(1);
            if (user == null || !listOf(user).contains(id)) {
                return notOnList();
            }
            shipments.get(id).add("description", call.json().get("description"));
            return Reply.status(204);
        }));
        server.route("DELETE", "/api/v2/shipments/([^/]+)", withUser((call, user) ->
                user != null && listOf(user).remove(call.group(1)) ? Reply.status(204) : notOnList()));
        // Body: a shipment as the API serves it, with an optional "user" (a partner id) whose list it joins.
        server.route("POST", "/admin/shipments", call -> {
            synchronized (this) {
                JsonObject shipment = call.json();
                JsonElement user = shipment.remove("user");
                put(shipment);
                if (user != null) {
                    listOf(user.getAsString()).add(id(shipment));
                }
                return Reply.json(shipment);
            }
        });
        // Body: {"id": status code, "message": text, "state": lastStatusId}; the status becomes the newest.
        server.route("POST", "/admin/shipments/([^/]+)/status", call -> {
            synchronized (this) {
                JsonObject shipment = shipments.get(call.group(1));
                if (shipment == null) {
                    return Reply.json(404, Map.of("error", "Not Found"));
                }
                JsonObject body = call.json();
                JsonArray history = new JsonArray();
                history.add(status(body.get("id").getAsString(), 0, body.get("message").getAsString()));
                history.addAll(shipment.getAsJsonArray("statusHistory"));
                shipment.add("statusHistory", history);
                shipment.addProperty("lastStatusId", body.get("state").getAsInt());
                shipment.remove("lastStatusMessage");
                shipment.remove("lastStatusDate");
                put(shipment);
                return Reply.json(shipment);
            }
        });
    }
}
