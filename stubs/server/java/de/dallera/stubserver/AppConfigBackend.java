// Stand-in for the app's kill-switch server (kill_server) and remote configuration file (remote_config_url):
// it answers the kill commands it holds that apply to the asking app and OS version, and the configuration
// document it holds; tests replace both through /admin/kill and /admin/remote-config.
package de.dallera.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import de.dallera.stubserver.StubServer.Reply;

final class AppConfigBackend implements StubServer.Module {

    private static final String REMOTE_CONFIGURATION = """
        {
          "edlCooldown": 1.0,
          "killSwitchCooldown": 24.0,
          "notificationTypes": [
            {"name": "Statusänderungen", "description": "Jede neue Station deiner Sendung", "key": "shipment.status", "enabled": true},
            {"name": "Abholerinnerung", "description": "Erinnerung, solange eine Sendung im Paketshop liegt", "key": "shipment.pickup.reminder", "enabled": false}
          ],
          "features": [
            {"feature": "SCHEDULED_UPDATES", "enabled": true},
            {"feature": "DELIVERY_NOTIFICATION", "enabled": true},
            {"feature": "PARCEL_LABEL_INTERNATIONAL", "enabled": true},
            {"feature": "AR_MODE", "enabled": false}
          ],
          "ratings": {"types": [{"rating": "TRACKING", "enabled": true}, {"rating": "PARCEL_LABEL", "enabled": true}], "delayBetweenRating": 24},
          "scheduledUpdates": {"times": [9.0, 12.0, 15.0, 18.0, 21.0]},
          "shop2ShopClasses": ["S", "M", "L"],
          "survey": {"active": false, "ranges": []},
          "youtubeLinkEmbeddedPlaylist": "https://www.youtube.com/playlist?list=PLRrGAQNM_E2vc8HQkpsCE3vcch_kY3oXt",
          "youtubeLinkParcelLabel": "https://www.youtube.com/embed/-Zyq0ksiZ0Y"
        }
        """;

    private volatile JsonArray killCommands;
    private volatile JsonObject remoteConfiguration;

    AppConfigBackend() {
        reset();
    }

    @Override
    public void reset() {
        killCommands = new JsonArray();
        remoteConfiguration = JsonParser.parseString(REMOTE_CONFIGURATION).getAsJsonObject();
    }

    @Override
    public void register(StubServer server) {
        server.route("GET", "/kill/?", call -> {
            if (!"android".equals(call.query("base"))) {
                return Reply.json(404, Map.of("error", "unknown base"));
            }
            JsonArray matching = new JsonArray();
            for (JsonElement element : killCommands) {
                JsonObject command = element.getAsJsonObject();
                if (applies(command, "appVersion", call.query("app")) && applies(command, "osVersion", call.query("os"))) {
                    matching.add(command);
                }
            }
            JsonObject body = new JsonObject();
            body.add("commands", matching);
            return Reply.json(body);
        });
        server.route("POST", "/admin/kill", call -> {
            JsonElement body = call.jsonTree();
            killCommands = body.isJsonArray() ? body.getAsJsonArray() : body.getAsJsonObject().getAsJsonArray("commands");
            return Reply.json(killCommands);
        });
        server.route("GET", "/remote-config", call -> Reply.json(remoteConfiguration));
        server.route("POST", "/admin/remote-config", call -> {
            remoteConfiguration = call.json();
            return Reply.json(remoteConfiguration);
        });
    }

    /**
     * A command without the field (or "*") applies to every version; "4.2*" applies to versions starting
     * with "4.2"; anything else must equal the asked version.
     */
    private static boolean applies(JsonObject command, String field, String asked) {
        JsonElement value = command.get(field);
        if (value == null || value.isJsonNull() || value.getAsString().isEmpty() || "*".equals(value.getAsString())) {
            return true;
        }
        String wanted = value.getAsString();
        if (asked == null) {
            return false;
        }
        return wanted.endsWith("*") ? asked.startsWith(wanted.substring(0, wanted.length() - 1)) : asked.equals(wanted);
    }
}
