// Stand-in for the app API's information endpoint (api_base_url_V2 + information/v2): it holds news items
// with a type and a visibility window (yyyyMMdd) and answers those of the asked type that have not ended.
package de.dallera.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import de.dallera.stubserver.StubServer.Reply;

final class NewsBackend implements StubServer.Module {

    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

    private volatile JsonArray items;
    /** Other information types (answered by other backends); a null answer is a 404. */
    private final Map<String, Function<StubServer.Call, JsonObject>> otherTypes = new ConcurrentHashMap<>();

    NewsBackend() {
        reset();
    }

    @Override
    public void reset() {
        JsonArray news = new JsonArray();
        news.add(item(1, "Willkommen in der neuen App",
                "Verfolgen Sie Ihre Sendungen, erstellen Sie Paketscheine und finden Sie den nächsten Paketshop – alles in einer App.",
                -30, 365));
        news.add(item(2, "Sendungsverfolgung mit Benachrichtigungen",
                "Aktivieren Sie Benachrichtigungen, um bei jeder Statusänderung Ihrer Sendung sofort informiert zu werden.",
                -7, 90));
        news.add(item(3, "Versand zu den Feiertagen",
                "Damit Ihr Paket rechtzeitig ankommt, geben Sie es bitte spätestens drei Werktage vor dem Fest im Paketshop ab.",
                -1, 30));
        news.add(item(4, "Wartungsarbeiten abgeschlossen",
                "Die angekündigten Wartungsarbeiten sind beendet. Alle Funktionen stehen wieder zur Verfügung.",
                -60, -10));
        items = news;
    }

    private static JsonObject item(int id, String title, String message, int startDays, int endDays) {
        LocalDate today = LocalDate.now();
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("type", "NEWS");
        item.addProperty("title", title);
        item.addProperty("message", message);
        item.addProperty("startDate", Long.parseLong(today.plusDays(startDays).format(DAY)));
        item.addProperty("endDate", Long.parseLong(today.plusDays(endDays).format(DAY)));
        return item;
    }

    /** Like the app, values below 30000000 are yyyyMMdd days and larger ones epoch milliseconds. */
    private static boolean ended(long endDate) {
        return endDate < 30_000_000L ? endDate < Long.parseLong(LocalDate.now().format(DAY)) : endDate < System.currentTimeMillis();
    }

    void answerType(String type, Function<StubServer.Call, JsonObject> answer) {
        otherTypes.put(type, answer);
    }

    @Override
    public void register(StubServer server) {
        server.route("GET", "/api/v2/information/v2", call -> {
            String type = call.query("type");
            if (type != null && otherTypes.containsKey(type)) {
                JsonObject other = otherTypes.get(type).apply(call);
                return other != null ? Reply.json(other) : Reply.json(404, Map.of("code", 404, "message", "no information of type " + type));
            }
            JsonArray answer = new JsonArray();
            for (JsonElement element : items) {
                JsonObject item = element.getAsJsonObject();
                String itemType = item.has("type") ? item.get("type").getAsString() : "NEWS";
                if (itemType.equals(type) && (!item.has("endDate") || !ended(item.get("endDate").getAsLong()))) {
                    JsonObject copy = item.deepCopy();
                    copy.remove("type");
                    answer.add(copy);
                }
            }
            JsonObject body = new JsonObject();
            body.add("news", answer);
            return Reply.json(body);
        });
        server.route("POST", "/admin/news", call -> {
            items = call.jsonTree().getAsJsonArray();
            return Reply.json(items);
        });
    }
}
