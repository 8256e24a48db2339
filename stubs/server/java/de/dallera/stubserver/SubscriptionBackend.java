// Stand-in for the app API's push-subscription endpoints (api_base_url_V2 + notifications/subscription): it keeps
// one subscription per push token with its shipment ids and notification types, moves it on a token change,
// drops shipments or the whole subscription on the delete calls. GET /admin/notifications/subscriptions shows them.
package de.dallera.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.dallera.stubserver.StubServer.Reply;

final class SubscriptionBackend implements StubServer.Module {

    /** The most shipment ids one subscribe call may carry. */
    static final int MAX_SHIPMENT_IDS = 400;

    static final class Subscription {
        String partnerId;
        final Set<String> shipmentIds = new LinkedHashSet<>();
        final Set<String> notificationPreferences = new LinkedHashSet<>();
    }

    private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();

    @Override
    public synchronized void reset() {
        subscriptions.clear();
    }

    private static List<String> strings(JsonObject body, String name) {
        List<String> list = new ArrayList<>();
        if (body.has(name) && body.get(name).isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray(name)) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    private static String string(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }

    @Override
    public void register(StubServer server) {
        String base = "/api/v2/notifications/subscription";
        server.route("POST", base, call -> {
            JsonObject body = call.json();
            String token = string(body, "pushToken");
            List<String> ids = strings(body, "shipmentIds");
            if (token == null || ids.size() > MAX_SHIPMENT_IDS) {
                return Reply.json(400, Map.of("error", token == null ? "pushToken missing" : "too many shipmentIds"));
            }
            synchronized (this) {
                Subscription s = subscriptions.computeIfAbsent(token, t -> new Subscription());
                s.partnerId = string(body, "partnerId");
                s.shipmentIds.addAll(ids);
                s.notificationPreferences.clear();
                s.notificationPreferences.addAll(strings(body, "notificationPreferences"));
            }
            return Reply.json(Map.of("successfullySubscribed", ids));
        });
        server.route("PUT", base + "/changeToken", call -> {
            JsonObject body = call.json();
            String oldToken = string(body, "oldPushToken");
            String newToken = string(body, "newPushToken");
            if (newToken == null || newToken.isEmpty()) {
                return Reply.json(400, Map.of("error", "newPushToken missing"));
            }
            synchronized (this) {
                Subscription s = subscriptions.remove(oldToken);
                subscriptions.put(newToken, s != null ? s : new Subscription());
            }
            return Reply.json(true);
        });
        server.route("DELETE", base + "/deleteByShipments", call -> {
            JsonObject body = call.json();
            List<String> deleted = new ArrayList<>();
            List<String> failures = new ArrayList<>();
            synchronized (this) {
                Subscription s = subscriptions.get(string(body, "pushToken"));
                for (String id : strings(body, "shipmentIds")) {
                    (s != null && s.shipmentIds.remove(id) ? deleted : failures).add(id);
                }
            }
            return Reply.json(Map.of("successfullyDeleted", deleted, "failures", failures));
        });
        server.route("DELETE", base + "/([^/]+)", call -> {
            synchronized (this) {
                return Reply.status(subscriptions.remove(call.group(1)) != null ? 204 : 404);
            }
        });
        server.route("GET", "/admin/notifications/subscriptions", call -> {
            JsonObject all = new JsonObject();
            synchronized (this) {
                subscriptions.forEach((token, s) -> all.add(token, StubServer.GSON.toJsonTree(s)));
            }
            return Reply.json(all);
        });
    }
}
