// Stand-in for the parcel shop finder (api_base_url_V2 + parcelshops, the address lookup beside it, and the shop photo at
// shop_finder_base_url + parcelshopImage): it holds a few German shops and answers those near the sent point, nearest first,
// after the sent filters, and one by its id; it geocodes the addresses it knows. Tests add shops through /admin/shops and read the last search's query at /admin/shops/last.
package de.dallera.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import de.dallera.stubserver.StubServer.Reply;

final class ShopBackend implements StubServer.Module {

    /** Shops farther than this from the sent point are not answered. */
    private static final double RADIUS_M = 10_000;
    private static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    private final List<JsonObject> shops = new ArrayList<>();
    /** The query of the last shop search, for tests (GET /admin/shops/last). */
    private volatile String lastQuery = "";

    ShopBackend() {
        reset();
    }

    @Override
    public synchronized void reset() {
        shops.clear();
        shops.add(shop(1001, 53.6741, 9.9951, "Kiosk am Rathaus", "Rathausallee 12", "22846", "Norderstedt", "040 5230001",
                true, true, false, "08:00", "20:00"));
        shops.add(shop(1002, 53.6800, 10.0100, "Schreibwaren Meier", "Ulzburger Str. 300", "22846", "Norderstedt", "040 5230002",
                false, true, true, "09:00", "18:00"));
        shops.add(shop(1003, 53.6600, 9.9800, "ParcelLock Station", "Segeberger Chaussee 5", "22850", "Norderstedt", null,
                false, false, false, "00:01", "23:59"));
        shops.add(shop(1004, 53.5511, 9.9937, "Tabak Hansen", "Mönckebergstr. 7", "20095", "Hamburg", "040 3000004",
                true, false, false, "07:00", "22:00"));
        shops.add(shop(2001, 52.5200, 13.4050, "Späti Alexanderplatz", "Alexanderplatz 1", "10178", "Berlin", "030 2000001",
                true, true, false, "06:00", "23:00"));
        shops.add(shop(2002, 48.1374, 11.5755, "Lotto Marienplatz", "Marienplatz 2", "80331", "München", "089 1000002",
                false, true, false, "09:00", "19:00"));
    }

    private static JsonObject shop(int id, double lat, double lon, String name, String street, String zip, String city,
                                   String phone, boolean baggage, boolean packaging, boolean onHoliday, String open, String close) {
        JsonObject shop = new JsonObject();
        shop.addProperty("id", id);
        shop.addProperty("lat", lat);
        shop.addProperty("lon", lon);
        shop.addProperty("name", name);
        shop.addProperty("street", street);
        shop.addProperty("zip", zip);
        shop.addProperty("city", city);
        shop.addProperty("phone", phone);
        shop.addProperty("hasBaggage", baggage);
        shop.addProperty("hasIdent", false);
        shop.addProperty("onHoliday", onHoliday);
        shop.addProperty("hasPackaging", packaging);
        shop.addProperty("directionKey", id % 100);
        JsonArray holidays = new JsonArray();
        if (onHoliday) {
            DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'00:00:00+0100");
            JsonObject holiday = new JsonObject();
            holiday.addProperty("holidayStart", LocalDate.now().minusDays(2).format(f));
            holiday.addProperty("holidayEnd", LocalDate.now().plusDays(5).format(f));
            holidays.add(holiday);
        }
        shop.add("holidays", holidays);
        JsonArray hours = new JsonArray();
        for (int d = 0; d < (open.equals("00:01") ? 7 : 6); d++) {
            JsonObject hour = new JsonObject();
            hour.addProperty("day", DAYS[d]);
            hour.addProperty("openHour", open);
            hour.addProperty("closeHour", close);
            hours.add(hour);
        }
        shop.add("businessHours", hours);
        return shop;
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }

    /** Open at HHmm today: a business-hours entry for today's day code that spans the time. */
    private static boolean openAt(JsonObject shop, String hhmm) {
        LocalTime at = LocalTime.of(Integer.parseInt(hhmm.substring(0, 2)), Integer.parseInt(hhmm.substring(2, 4)));
        String today = DAYS[LocalDate.now().getDayOfWeek().getValue() - 1];
        for (var h : shop.getAsJsonArray("businessHours")) {
            JsonObject hour = h.getAsJsonObject();
            if (today.equals(hour.get("day").getAsString())
                    && !at.isBefore(LocalTime.parse(hour.get("openHour").getAsString()))
                    && !at.isAfter(LocalTime.parse(hour.get("closeHour").getAsString()))) {
                return true;
            }
        }
        return false;
    }

    private synchronized JsonArray near(StubServer.Call call) {
        lastQuery = call.exchange.getRequestURI().getRawQuery();
        double lat = Double.parseDouble(call.query("lat"));
        double lon = Double.parseDouble(call.query("lon"));
        String openAt = call.query("openAt");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject shop : shops) {
            if ("true".equals(call.query("ignoreInHoliday")) && shop.get("onHoliday").getAsBoolean()) continue;
            if ("true".equals(call.query("hasBaggage")) && !shop.get("hasBaggage").getAsBoolean()) continue;
            if ("true".equals(call.query("hasPackaging")) && !shop.get("hasPackaging").getAsBoolean()) continue;
            if (openAt != null && !openAt(shop, openAt)) continue;
            if (distance(lat, lon, shop.get("lat").getAsDouble(), shop.get("lon").getAsDouble()) <= RADIUS_M) found.add(shop);
        }
        found.sort(Comparator.comparingDouble(s -> distance(lat, lon, s.get("lat").getAsDouble(), s.get("lon").getAsDouble())));
        JsonArray answer = new JsonArray();
        found.forEach(answer::add);
        return answer;
    }

    /** The shop it holds with this id, or null. */
    private synchronized JsonObject byId(String id) {
        for (JsonObject shop : shops) {
            if (shop.get("id").getAsString().equals(id)) return shop;
        }
        return null;
    }

    private static JsonObject place(String formatted, double lat, double lng) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", lat);
        location.addProperty("lng", lng);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject country = new JsonObject();
        country.addProperty("short_name", "DE");
        JsonArray types = new JsonArray();
        types.add("country");
        types.add("political");
        country.add("types", types);
        JsonArray components = new JsonArray();
        components.add(country);
        JsonObject result = new JsonObject();
        result.addProperty("formatted_address", formatted);
        result.add("geometry", geometry);
        result.add("address_components", components);
        return result;
    }

    /** The addresses it knows: a search matches each whose text contains the searched words. */
    private static final List<JsonObject> PLACES = List.of(
            place("Rathausallee 12, 22846 Norderstedt, Deutschland", 53.6741, 9.9951),
            place("Alexanderplatz 1, 10178 Berlin, Deutschland", 52.5200, 13.4050),
            place("Marienplatz 2, 80331 München, Deutschland", 48.1374, 11.5755),
            place("Hauptstraße 1, 10827 Berlin, Deutschland", 52.4880, 13.3550),
            place("Hauptstraße 1, 69117 Heidelberg, Deutschland", 49.4120, 8.7100));

    private static JsonObject geocode(String search) {
        JsonArray results = new JsonArray();
        String wanted = search.toLowerCase().trim();
        for (JsonObject place : PLACES) {
            if (!wanted.isEmpty() && place.get("formatted_address").getAsString().toLowerCase().contains(wanted)) {
                results.add(place);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        answer.add("results", results);
        return answer;
    }

    private static byte[] photo() throws Exception {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 6; y++) image.setRGB(x, y, 0x0091D2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Override
    public void register(StubServer server) {
        server.route("GET", "/api/v2/parcelshops", call -> Reply.json(near(call)));
        server.route("GET", "/api/v2/parcelshops/findXYLocationByAddressString",
                call -> Reply.json(geocode(String.valueOf(call.query("adressSearchString")))));
        server.route("GET", "/api/v2/parcelshops/(\\d+)", call -> {
            JsonObject shop = byId(call.group(1));
            return shop != null ? Reply.json(shop) : Reply.json(404, Map.of("error", "Not Found"));
        });
        server.route("GET", "/shopfinder/parcelshopImage/?", call -> "local-key".equals(call.query("apiKey"))
                ? Reply.bytes(200, photo(), "image/png") : Reply.status(403));
        server.route("GET", "/admin/shops/last", call -> Reply.of(200, lastQuery, "text/plain; charset=utf-8"));
        // Adds count generated shops in a row eastwards from lat/lon, 50 m apart, ids from firstId.
        server.route("POST", "/admin/shops", call -> {
            JsonObject body = call.json();
            int count = body.get("count").getAsInt(), firstId = body.get("firstId").getAsInt();
            double lat = body.get("lat").getAsDouble(), lon = body.get("lon").getAsDouble();
            synchronized (this) {
                for (int i = 0; i < count; i++) {
                    shops.add(shop(firstId + i, lat, lon + i * 50 / (111_320 * Math.cos(Math.toRadians(lat))),
                            "Shop " + (firstId + i), "Teststraße " + (i + 1), "00000", "Teststadt", null, false, false, false, "08:00", "20:00"));
                }
            }
            return Reply.json(Map.of("shops", shops.size()));
        });
    }
}
