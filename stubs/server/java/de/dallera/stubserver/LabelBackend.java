package de.dallera.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.dallera.stubserver.StubServer.Reply;

/**
 * Parcel labels of the app API: creates the shipments it is sent (201, the id in the Location header), serves a
 * created label as PNG/PDF text by its label id, lists the prepared labels (imported on the web portal) to a caller
 * with a Bearer token and deletes them. Tests add prepared labels and read what was created through /admin/labels.
 */
final class LabelBackend implements StubServer.Module {
    private static final String API = "/api/v2/";
    private final Map<String, JsonObject> created = new LinkedHashMap<>();
    private final List<JsonObject> prepared = new ArrayList<>();
    private final List<String> deleted = new ArrayList<>();
    private int next;

    @Override
    public synchronized void reset() {
        created.clear();
        prepared.clear();
        deleted.clear();
        next = 0;
    }

    private synchronized Reply create(StubServer.Call call, String endpoint) throws Exception {
        JsonObject shipment = call.json();
        if (endpoint.endsWith("paypal") && !shipment.has("paypalNonce")) {
            return Reply.status(400);
        }
        String id = String.format("H100%010d", ++next);
        created.put(id, shipment);
        return Reply.status(201).header("Location", "http://127.0.0.1:8787" + API + endpoint + "/" + id);
    }

    @Override
    public void register(StubServer server) {
        server.route("POST", API + "shipments", call -> create(call, "shipments"));
        server.route("POST", API + "shipments/paypal", call -> create(call, "shipments/paypal"));
        server.route("GET", API + "shipments/label", call -> {
            // id = Base64("shipmentId;zip;lastname"), the format chosen by the Accept header
            String[] parts = new String(java.util.Base64.getDecoder().decode(call.query("id"))).split(";");
            synchronized (this) {
                if (!created.containsKey(parts[0])) {
                    return Reply.status(404);
                }
            }
            String accept = String.valueOf(call.header("Accept"));
            return Reply.of(200, "label " + parts[0], accept.contains("pdf") ? "application/pdf" : "image/png");
        });
        server.route("GET", API + "shipments", call -> {
            String auth = call.header("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) {
                return Reply.status(403);
            }
            synchronized (this) {
                JsonArray list = new JsonArray();
                prepared.forEach(list::add);
                return Reply.json(list);
            }
        });
        server.route("DELETE", API + "shipments/([^/]+)", call -> {
            synchronized (this) {
                deleted.add(call.group(1));
                prepared.removeIf(p -> call.group(1).equals(p.get("orderId").getAsString()));
            }
            return Reply.status(204);
        });
        server.route("POST", "/admin/labels/prepared", call -> {
            JsonObject p = call.json();
            p.addProperty("type", "PREPARED");
            synchronized (this) {
                prepared.add(p);
            }
            return Reply.status(204);
        });
        server.route("GET", "/admin/labels", call -> {
            synchronized (this) {
                return Reply.json(Map.of("created", created, "deleted", deleted));
            }
        });
    }
}
