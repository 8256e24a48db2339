// Stand-in for the analytics tracking server (the SDK's track domain, mapped onto /tracking/ by the system property
// caldalin.baseUrl): it stores the requests the app's analytics SDK sends for a track id, each a page or event with
// its name, device facts and parameters. GET /admin/tracking/events lists them in arrival order.
package de.dallera.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import de.dallera.stubserver.StubServer.Reply;

final class AnalyticsBackend implements StubServer.Module {

    private JsonArray events = new JsonArray();

    @Override
    public synchronized void reset() {
        events = new JsonArray();
    }

    @Override
    public void register(StubServer server) {
        server.route("POST", "/tracking/([^/]+)/events", call -> {
            JsonArray received = call.jsonTree().getAsJsonArray();
            for (JsonElement element : received) {
                JsonObject event = element.getAsJsonObject();
                if (!event.has("contextName") || event.get("contextName").isJsonNull()) {
                    return Reply.json(400, Map.of("error", "contextName missing"));
                }
            }
            synchronized (this) {
                for (JsonElement element : received) {
                    JsonObject event = element.getAsJsonObject().deepCopy();
                    event.addProperty("trackId", call.group(1));
                    events.add(event);
                }
            }
            return Reply.json(Map.of("received", received.size()));
        });
        server.route("GET", "/admin/tracking/events", call -> {
            synchronized (this) {
                return Reply.json(events.deepCopy());
            }
        });
    }
}
