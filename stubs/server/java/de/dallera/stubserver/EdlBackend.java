// Stand-in for the app API's desired-delivery endpoints (api_base_url_V2 + shipments/{id}/edlDetails, edlStatus and
// bookEdlService, and directionkeys/{postalCode}): for a shipment the shipment backend holds, it answers only with the
// postal code of its delivery address (header postalCode); the four services are bookable while the shipment is not yet out for
// delivery (state below 4) and the server offers them; one booking per shipment is checked, stored and then reported
// as booked, the other services as no longer bookable. Tests limit the offered services through POST /admin/edl/{id}
// {"services": [...]} and read the stored booking body at GET /admin/edl/{id}.
package de.dallera.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.dallera.stubserver.StubServer.Reply;

final class EdlBackend implements StubServer.Module {

    static final String DAY = "preferredDeliveryDate";
    static final String NEIGHBOUR = "preferredNeighbour";
    static final String PLACE = "preferredStoragePlace";
    static final String SHOP = "preferredParcelShop";
    private static final List<String> TYPES = List.of(DAY, NEIGHBOUR, PLACE, SHOP);
    /** recipientServiceType of a booking body → the delivery type it books. */
    private static final Map<String, String> SERVICE_TYPES = Map.of("STATED_DAY_SERVICE", DAY,
            "NEIGHBOUR_DELIVERY_SERVICE", NEIGHBOUR, "PREFERRED_DROP_OFF_SERVICE", PLACE,
            "PARCEL_SHOP_DELIVERY_SERVICE", SHOP);
    /** The delivery depot's direction key per postal code; a shop can take parcels of its own key only. */
    private static final Map<String, Integer> DIRECTION_KEYS = Map.of("22846", 2, "22850", 2, "20095", 4,
            "10178", 1, "80331", 2);

    private final ShipmentBackend shipments;
    private final Map<String, Set<String>> offered = new HashMap<>();
    private final Map<String, JsonObject> bookings = new HashMap<>();

    EdlBackend(ShipmentBackend shipments) {
        this.shipments = shipments;
    }

    @Override
    public synchronized void reset() {
        offered.clear();
        bookings.clear();
    }

    private static Reply error(int status, int code, String message) {
        return ShipmentBackend.error(status, code, message);
    }

    /** An address as the desired-delivery answers write it. */
    private static JsonObject addressRest(JsonObject a) {
        JsonObject address = new JsonObject();
        address.add("street", a.get("street"));
        address.add("houseNumber", a.get("streetNo"));
        address.add("zipCode", a.get("postalCode"));
        address.add("town", a.get("city"));
        address.add("countryCode", a.get("country"));
        return address;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject status(String state, String description) {
        JsonObject status = new JsonObject();
        status.addProperty("state", state);
        status.addProperty("statusCode", state);
        status.addProperty("statusDescription", description);
        return status;
    }

    /** The next three delivery days (no Sundays) from tomorrow, as the server writes dates. */
    private static List<String> possibleDates() {
        List<String> dates = new ArrayList<>();
        for (LocalDate d = LocalDate.now().plusDays(1); dates.size() < 3; d = d.plusDays(1)) {
            if (d.getDayOfWeek() != DayOfWeek.SUNDAY) {
                dates.add(d.format(DateTimeFormatter.ISO_LOCAL_DATE));
            }
        }
        return dates;
    }

    /** BOOKABLE, NOT_BOOKABLE or (for the booked type) BOOKED_NOT_CANCELABLE. */
    private String state(String id, JsonObject shipment, String type) {
        JsonObject booking = bookings.get(id);
        if (booking != null) {
            return type.equals(booking.get("type").getAsString()) ? "BOOKED_NOT_CANCELABLE" : "NOT_BOOKABLE";
        }
        boolean beforeDelivery = shipment.get("lastStatusId").getAsInt() < 4;
        return beforeDelivery && offered.getOrDefault(id, Set.copyOf(TYPES)).contains(type) ? "BOOKABLE" : "NOT_BOOKABLE";
    }

    /** Where the parcel goes: its deliveryAddress (a shipment the tracking answer shows without receiver), else the receiver. */
    private static JsonObject address(JsonObject shipment) {
        return shipment.has("deliveryAddress") ? shipment.getAsJsonObject("deliveryAddress") : shipment.getAsJsonObject("receiver");
    }

    /** The shipment if it exists and the postal code is its receiver's; otherwise the error to answer. */
    private Object check(StubServer.Call call) {
        JsonObject shipment = shipments.find(call.group(1));
        if (shipment == null) {
            return error(404, 301, "Zu dieser Sendungsnummer liegen uns noch keine Informationen vor.");
        }
        String zip = text(address(shipment), "postalCode");
        if (zip == null || !zip.equals(call.header("postalCode"))) {
            return error(400, 310, "Die Postleitzahl passt nicht zu dieser Sendung.");
        }
        return shipment;
    }

    private JsonObject details(String id, JsonObject shipment) {
        JsonObject receiver = address(shipment);
        JsonObject booking = bookings.get(id);
        JsonArray deliveries = new JsonArray();
        for (String type : TYPES) {
            JsonObject delivery = new JsonObject();
            delivery.addProperty("deliveryType", type);
            String state = state(id, shipment, type);
            JsonObject status = status(state, null);
            if (state.startsWith("BOOKED")) {
                status.add("bookingTimestamp", booking.get("bookingTimestamp"));
                JsonObject body = booking.getAsJsonObject("body");
                JsonObject neighbour = body.getAsJsonObject("receiver");
                delivery.addProperty("deliveryDate", text(body, "deliveryDate"));
                delivery.addProperty("parcelShopID", text(body, "parcelShopId"));
                delivery.addProperty("text", text(body, "dropOff"));
                delivery.addProperty("firstName", text(neighbour, "firstname"));
                delivery.addProperty("lastName", text(neighbour, "lastname"));
                if (neighbour != null) {
                    delivery.add("address", addressRest(neighbour));
                }
            }
            if (type.equals(DAY) && state.equals("BOOKABLE")) {
                JsonArray dates = new JsonArray();
                possibleDates().forEach(dates::add);
                delivery.add("possibleDeliveryDates", dates);
            }
            delivery.add("status", status);
            deliveries.add(delivery);
        }
        JsonObject info = new JsonObject();
        info.addProperty("shipmentID", id);
        info.add("userDescription", shipment.get("description"));
        info.add("deliveryAddress", addressRest(receiver));
        info.add("deliveries", deliveries);
        JsonArray list = new JsonArray();
        list.add(info);
        JsonObject details = new JsonObject();
        boolean any = TYPES.stream().anyMatch(t -> state(id, shipment, t).equals("BOOKABLE"));
        details.add("status", status(any ? "BOOKABLE" : booking != null ? "BOOKED_NOT_CANCELABLE" : "NOT_BOOKABLE", null));
        details.add("shipments", list);
        details.add("deliveryAddress", receiver);
        return details;
    }

    /** Null when the body names what its service needs; otherwise the message of the 400 answer. */
    private static String invalid(String type, JsonObject body) {
        switch (type) {
            case DAY:
                return possibleDates().contains(text(body, "deliveryDate")) ? null : "Dieser Tag kann nicht gewählt werden.";
            case NEIGHBOUR:
                JsonObject r = body.getAsJsonObject("receiver");
                for (String field : List.of("firstname", "lastname", "street", "streetNo", "postalCode", "city")) {
                    String value = text(r, field);
                    if (value == null || value.isBlank()) {
                        return "Bitte gib Name und Adresse des Nachbarn an.";
                    }
                }
                return body.has("confirmed") && body.get("confirmed").getAsBoolean() ? null : "Bitte bestätige die Bedingungen.";
            case PLACE:
                String dropOff = text(body, "dropOff");
                return dropOff == null || dropOff.isBlank() ? "Bitte beschreibe den Ablageort."
                        : body.has("confirmed") && body.get("confirmed").getAsBoolean() ? null : "Bitte bestätige die Bedingungen.";
            default:
                String shop = text(body, "parcelShopId");
                return shop == null || shop.isBlank() ? "Bitte wähle einen PaketShop." : null;
        }
    }

    @Override
    public void register(StubServer server) {
        server.route("GET", "/api/v2/shipments/([^/]+)/edlDetails", call -> {
            synchronized (this) {
                Object checked = check(call);
                return checked instanceof Reply ? (Reply) checked : Reply.json(details(call.group(1), (JsonObject) checked));
            }
        });
        server.route("GET", "/api/v2/shipments/([^/]+)/edlStatus", call -> {
            synchronized (this) {
                JsonObject shipment = shipments.find(call.group(1));
                if (shipment == null) {
                    return error(404, 301, "Zu dieser Sendungsnummer liegen uns noch keine Informationen vor.");
                }
                JsonObject status = new JsonObject();
                TYPES.forEach(type -> status.addProperty(type, state(call.group(1), shipment, type)));
                return Reply.json(status);
            }
        });
        server.route("POST", "/api/v2/shipments/([^/]+)/bookEdlService", call -> {
            synchronized (this) {
                Object checked = check(call);
                if (checked instanceof Reply) {
                    return (Reply) checked;
                }
                JsonObject body = call.json();
                String type = SERVICE_TYPES.get(text(body, "recipientServiceType"));
                if (type == null) {
                    return error(400, 320, "Unbekannter Service.");
                }
                if (!state(call.group(1), (JsonObject) checked, type).equals("BOOKABLE")) {
                    return Reply.json(status("NOT_BOOKABLE", "Dieser Service kann nicht mehr gebucht werden."));
                }
                String invalid = invalid(type, body);
                if (invalid != null) {
                    return error(400, 321, invalid);
                }
                JsonObject booking = new JsonObject();
                booking.addProperty("type", type);
                booking.add("body", body);
                booking.addProperty("bookingTimestamp", ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                bookings.put(call.group(1), booking);
                JsonObject answer = status("SUCCESS", "Die WunschZustellung wurde gebucht.");
                answer.add("bookingTimestamp", booking.get("bookingTimestamp"));
                return Reply.json(answer);
            }
        });
        server.route("GET", "/api/v2/directionkeys/([^/]+)", call -> {
            Integer key = DIRECTION_KEYS.get(call.group(1));
            return key == null ? error(404, 330, "Zu dieser Postleitzahl ist kein Zustellbezirk bekannt.")
                    : Reply.json(Map.of("key", key));
        });
        server.route("POST", "/admin/edl/([^/]+)", call -> {
            synchronized (this) {
                Set<String> services = new LinkedHashSet<>();
                call.json().getAsJsonArray("services").forEach(s -> services.add(s.getAsString()));
                offered.put(call.group(1), services);
                return Reply.json(Map.of("services", services));
            }
        });
        server.route("GET", "/admin/edl/([^/]+)", call -> {
            synchronized (this) {
                JsonObject booking = bookings.get(call.group(1));
                return booking == null ? Reply.json(404, Map.of("error", "Not Found")) : Reply.json(booking);
            }
        });
    }
}
