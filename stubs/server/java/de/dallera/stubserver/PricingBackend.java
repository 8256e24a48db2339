// Stand-in for the app API's price calculator (api_base_url_V2 + countries, products and the information
// texts of type COUNTRIES, BULKYGOODS and PRICELISTURL): it holds the destination countries and the prices
// per parcel class and country, and answers products?length=&width=&height=&country= with the class the
// measurements fit (longest plus shortest side; HP only for Germany, XS only abroad; XXL needs exactly two
// sides of at most 50 cm). XL and XXL are offered for pickup only. Tests change the texts via /admin/pricing/information.
package de.dallera.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.dallera.stubserver.StubServer.Reply;

final class PricingBackend implements StubServer.Module {

    private static final String GERMANY = "DEU";
    private static final String[] CLASSES = {"XS", "HP", "S", "M", "L", "XL", "XXL"};
    private static final int[] MAX_TOTAL = {30, 37, 50, 80, 120, 150, 200};

    private final Map<String, String> countries = new LinkedHashMap<>();
    /** country code, then class id: the shipment types with their prices and weight limits. */
    private final Map<String, Map<String, JsonArray>> prices = new LinkedHashMap<>();
    private final Map<String, JsonObject> information = new ConcurrentHashMap<>();

    PricingBackend(NewsBackend news) {
        reset();
        for (String type : new String[]{"COUNTRIES", "BULKYGOODS", "PRICELISTURL"}) {
            news.answerType(type, call -> {
                JsonObject text = information.get(type);
                String url = text != null && text.has("priceListUrl") ? text.get("priceListUrl").getAsString() : "";
                return url.startsWith("/") ? text("priceListUrl", "http://" + call.header("Host") + url) : text;
            });
        }
    }

    @Override
    public void reset() {
        countries.clear();
        countries.put(GERMANY, "Deutschland");
        countries.put("AUT", "Österreich");
        countries.put("FRA", "Frankreich");
        countries.put("NLD", "Niederlande");
        prices.clear();
        Map<String, JsonArray> germany = new LinkedHashMap<>();
        germany.put("HP", types(shop("25 kg", 3.89, 4.30), shop2shop("25 kg", 3.79)));
        germany.put("S", types(shop("25 kg", 4.50, 4.95), shop2shop("25 kg", 4.30), pickup("25 kg", 6.49)));
        germany.put("M", types(shop("31,5 kg", 6.20, 6.75), shop2shop("31,5 kg", 5.99), pickup("31,5 kg", 8.19)));
        germany.put("L", types(shop("31,5 kg", 11.90, 12.50), shop2shop("31,5 kg", 11.40), pickup("31,5 kg", 13.90)));
        germany.put("XL", types(pickup("31,5 kg", 29.90)));
        germany.put("XXL", types(pickup("31,5 kg", 44.90)));
        prices.put(GERMANY, germany);
        double[] base = {9.49, 0, 13.49, 16.49, 22.49};
        for (String country : new String[]{"AUT", "FRA", "NLD"}) {
            Map<String, JsonArray> abroad = new LinkedHashMap<>();
            for (int i = 0; i < 5; i++) {
                if (base[i] > 0) {
                    abroad.put(CLASSES[i], types(shop("31,5 kg", base[i], base[i] + 2)));
                }
            }
            abroad.put("XL", types(pickup("31,5 kg", 49.90)));
            abroad.put("XXL", types(pickup("31,5 kg", 69.90)));
            prices.put(country, abroad);
        }
        information.clear();
        information.put("COUNTRIES", text("countries",
                "Wir versenden nach Deutschland, Österreich, Frankreich und in die Niederlande."));
        information.put("BULKYGOODS", text("bulkyGoods",
                "Sperrgut sind Pakete, die nicht quaderförmig oder nicht fest verpackt sind; dafür gilt ein Zuschlag."));
        information.put("PRICELISTURL", text("priceListUrl", "/web/preise.pdf"));
    }

    private static JsonObject text(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static JsonArray types(JsonObject... types) {
        JsonArray a = new JsonArray();
        for (JsonObject t : types) {
            a.add(t);
        }
        return a;
    }

    private static JsonObject type(String type, String maxWeight, String[] kinds, double[] values) {
        JsonObject t = new JsonObject();
        t.addProperty("type", type);
        JsonArray list = new JsonArray();
        for (int i = 0; i < kinds.length; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("type", kinds[i]);
            p.addProperty("value", values[i]);
            list.add(p);
        }
        t.add("prices", list);
        t.addProperty("maxWeight", maxWeight);
        return t;
    }

    private static JsonObject shop(String maxWeight, double online, double offline) {
        return type("PAKETSHOP", maxWeight, new String[]{"ONLINE", "OFFLINE"}, new double[]{online, offline});
    }

    private static JsonObject shop2shop(String maxWeight, double online) {
        return type("SHOP2SHOP", maxWeight, new String[]{"ONLINE"}, new double[]{online});
    }

    private static JsonObject pickup(String maxWeight, double online) {
        return type("PICKUP", maxWeight, new String[]{"ONLINE"}, new double[]{online});
    }

    /** The class the sides fit, or null. */
    static String classFor(int length, int width, int height, String country) {
        int longest = Math.max(Math.max(length, width), height);
        int shortest = Math.min(Math.min(length, width), height);
        if (shortest <= 0) {
            return null;
        }
        int total = longest + shortest;
        for (int i = 0; i < CLASSES.length; i++) {
            boolean germanOnly = CLASSES[i].equals("HP");
            boolean abroadOnly = CLASSES[i].equals("XS");
            if ((germanOnly && !GERMANY.equals(country)) || (abroadOnly && GERMANY.equals(country)) || total > MAX_TOTAL[i]) {
                continue;
            }
            if (CLASSES[i].equals("XXL")) {
                int shortSides = (length <= 50 ? 1 : 0) + (width <= 50 ? 1 : 0) + (height <= 50 ? 1 : 0);
                return shortSides == 2 ? "XXL" : null;
            }
            return CLASSES[i];
        }
        return null;
    }

    private static Reply error(int status, int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        return Reply.json(status, e);
    }

    @Override
    public void register(StubServer server) {
        server.route("GET", "/api/v2/countries", call -> {
            JsonArray list = new JsonArray();
            countries.forEach((code, name) -> {
                JsonObject c = text("name", name);
                c.addProperty("code", code);
                list.add(c);
            });
            return Reply.json(list);
        });
        server.route("GET", "/api/v2/products", call -> {
            String country = call.query("country");
            Map<String, JsonArray> byClass = country == null ? null : prices.get(country);
            if (byClass == null) {
                return error(404, 404, "Unbekanntes Zielland: " + country);
            }
            String parcelClass = classFor(Integer.parseInt(call.query("length")), Integer.parseInt(call.query("width")),
                    Integer.parseInt(call.query("height")), country);
            JsonArray types = parcelClass == null ? null : byClass.get(parcelClass);
            if (types == null) {
                return error(400, 400, "Für diese Maße gibt es keine Paketklasse.");
            }
            JsonObject product = new JsonObject();
            product.addProperty("parcelClass", parcelClass.equals("HP") ? "SMALL_PACKAGE" : parcelClass);
            product.add("shipmentTypes", types.deepCopy());
            return Reply.json(product);
        });
        server.route("POST", "/admin/pricing/information", call -> {
            for (Map.Entry<String, JsonElement> e : call.json().entrySet()) {
                if (e.getValue().isJsonNull()) {
                    information.remove(e.getKey());
                } else {
                    information.put(e.getKey(), e.getValue().getAsJsonObject());
                }
            }
            return Reply.status(204);
        });
    }
}
