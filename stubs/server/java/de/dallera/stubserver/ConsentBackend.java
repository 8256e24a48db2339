// Stand-in for the consent manager's servers (settings, aggregator, TCF vendor list, consents history and GraphQL), mounted
// under /consent/ with the original path after the host. It serves the settings documents and service
// templates it holds and stores the consents it is sent, per controller id.
package de.dallera.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import de.dallera.stubserver.StubServer.Call;
import de.dallera.stubserver.StubServer.Reply;

final class ConsentBackend implements StubServer.Module {

    /** controllerId -> consent records in the order they were saved (UserConsentResponse fields). */
    private final Map<String, List<JsonObject>> consents = new ConcurrentHashMap<>();
    /** Consent strings (ccpa / tcf2) last sent per controller id. */
    private final Map<String, JsonElement> consentStrings = new ConcurrentHashMap<>();
    private volatile JsonObject location;
    /** While true, saveConsents answers 503 (POST /admin/consent/outage {"down":true}). */
    private volatile boolean consentsDown;
    /** The variant the app's settings id is served in: gdpr, tcf or ccpa (POST /admin/consent/variant). */
    private volatile String variant;

    ConsentBackend() {
        reset();
    }

    @Override
    public void reset() {
        synchronized (consents) {
            consents.clear();
        }
        consentStrings.clear();
        location = ConsentData.location();
        consentsDown = false;
        variant = "gdpr";
    }

    @Override
    public void register(StubServer server) {
        server.route("GET", "/consent/settings/([^/]+)/([^/]+)/languages\\.json", call -> {
            JsonObject settings = ConsentData.settings(call.group(1), call.group(2), ConsentData.DEFAULT_LANGUAGE, variant);
            if (settings == null) {
                return Reply.json(403, Map.of("error", "Forbidden"));
            }
            JsonObject body = new JsonObject();
            body.add("languagesAvailable", settings.get("languagesAvailable"));
            return Reply.json(body);
        });
        server.route("GET", "/consent/settings/([^/]+)/([^/]+)/([^/]+)\\.json", call -> {
            JsonObject settings = ConsentData.settings(call.group(1), call.group(2), call.group(3), variant);
            if (settings != null) {
                settings.addProperty("moreInfoButtonUrl", "http://" + call.header("Host") + "/web/datenschutz");
            }
            return settings == null ? Reply.json(403, Map.of("error", "Forbidden")) : Reply.json(settings);
        });
        server.route("GET", "/consent/aggregate/([^/]+)", this::aggregate);
        server.route("GET", "/consent/vendor-list\\.json", call -> Reply.json(ConsentData.vendorList(true)));
        server.route("GET", "/consent/purposes-([a-zA-Z]+)\\.json", call -> Reply.json(ConsentData.vendorList(false)));
        server.route("GET", "/consent/consentsHistory", call -> {
            String controllerId = call.query("controllerId");
            if (controllerId == null || controllerId.isEmpty()) {
                return Reply.json(400, Map.of("error", "controllerId missing"));
            }
            synchronized (consents) {
                return Reply.json(consents.getOrDefault(controllerId, List.of()));
            }
        });
        server.route("POST", "/consent/graphql", this::graphql);
        server.route("POST", "/admin/consent/location", call -> {
            location = call.json();
            return Reply.json(location);
        });
        server.route("POST", "/admin/consent/outage", call -> {
            consentsDown = call.json().get("down").getAsBoolean();
            return Reply.json(Map.of("down", consentsDown));
        });
        server.route("POST", "/admin/consent/variant", call -> {
            variant = call.json().get("variant").getAsString();
            return Reply.json(Map.of("variant", variant));
        });
    }

    /** templates=id@version,… ; unknown templates or versions are left out. */
    private Reply aggregate(Call call) {
        String language = call.group(1);
        String templates = call.query("templates");
        JsonArray found = new JsonArray();
        if (templates != null) {
            for (String entry : templates.split(",")) {
                int at = entry.indexOf('@');
                String id = at < 0 ? entry : entry.substring(0, at);
                String version = at < 0 ? null : entry.substring(at + 1);
                JsonObject template = ConsentData.template(id, language);
                if (template != null && (version == null || version.equals(template.get("version").getAsString()))) {
                    found.add(template);
                }
            }
        }
        JsonObject body = new JsonObject();
        body.add("templates", found);
        return Reply.json(body);
    }

    private Reply graphql(Call call) throws Exception {
        JsonObject request = call.json();
        String operation = request.has("operationName") ? request.get("operationName").getAsString() : "";
        JsonObject data = new JsonObject();
        switch (operation) {
            case "clientLocation":
                data.add("clientLocation", location);
                break;
            case "saveConsents":
                if (consentsDown) {
                    return Reply.json(503, Map.of("error", "Service Unavailable"));
                }
                data.add("saveConsents", saveConsents(request.getAsJsonObject("variables")));
                break;
            default:
                JsonObject error = new JsonObject();
                error.addProperty("message", "Unknown operation: " + operation);
                JsonArray errors = new JsonArray();
                errors.add(error);
                JsonObject body = new JsonObject();
                body.add("errors", errors);
                return Reply.json(400, body);
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        return Reply.json(body);
    }

    /** Stores one record per GraphQLConsent and answers {data: [{consentId}]}. */
    private JsonObject saveConsents(JsonObject variables) {
        JsonArray ids = new JsonArray();
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        String lastController = null;
        for (JsonElement element : variables.getAsJsonArray("consents")) {
            JsonObject consent = element.getAsJsonObject();
            String controllerId = consent.get("controllerId").getAsString();
            JsonObject record = new JsonObject();
            record.addProperty("consentId", UUID.randomUUID().toString());
            record.addProperty("status", "1".equals(consent.get("status").getAsString()));
            record.addProperty("templateId", consent.get("templateId").getAsString());
            record.addProperty("timestamp", now);
            record.addProperty("action", text(consent, "action"));
            record.addProperty("updatedBy", text(consent, "type"));
            record.addProperty("settingsVersion", text(consent, "controllerVersion"));
            synchronized (consents) {
                consents.computeIfAbsent(controllerId, k -> new ArrayList<>()).add(record);
            }
            lastController = controllerId;
            JsonObject id = new JsonObject();
            id.addProperty("consentId", record.get("consentId").getAsString());
            ids.add(id);
        }
        JsonElement consentString = variables.get("consentString");
        if (lastController != null && consentString != null && !consentString.isJsonNull()) {
            consentStrings.put(lastController, consentString);
        }
        JsonObject list = new JsonObject();
        list.add("data", ids);
        return list;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
