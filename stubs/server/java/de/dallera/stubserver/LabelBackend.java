// Stand-in for the app API's parcel labels (api_base_url_V2 + shipments, shipments/paypal and shipments/label): it
// creates the shipments it is sent (201, the id in the Location header) and serves a created label by its label id as
// a PNG (a square code drawn from the id) or a PDF. Prepared labels are shipments of a user's list (ShipmentBackend);
// an order under a prepared label's job number (orderId) replaces it. Tests read what was created through /admin/labels.
package de.dallera.stubserver;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import de.dallera.stubserver.StubServer.Reply;

final class LabelBackend implements StubServer.Module {
    private static final String API = "/api/v2/";
    private final Map<String, JsonObject> created = new LinkedHashMap<>();
    private final ShipmentBackend shipments;
    private int next;

    LabelBackend(ShipmentBackend shipments) {
        this.shipments = shipments;
    }

    @Override
    public synchronized void reset() {
        created.clear();
        next = 0;
    }

    private synchronized Reply create(StubServer.Call call, String endpoint) throws Exception {
        JsonObject shipment = call.json();
        if (endpoint.endsWith("paypal") && !shipment.has("paypalNonce")) {
            return Reply.status(400);
        }
        String id = String.format("H100%010d", ++next);
        created.put(id, shipment);
        if (shipment.has("orderId")) {
            shipments.ordered(shipment.get("orderId").getAsString());
        }
        return Reply.status(201).header("Location", "http://" + call.header("Host") + API + endpoint + "/" + id);
    }

    /** A 21 x 21 code of black and white modules (one pixel each) drawn from the id's hash. */
    private static byte[] code(String id) throws Exception {
        BufferedImage image = new BufferedImage(21, 21, BufferedImage.TYPE_INT_RGB);
        java.util.Random bits = new java.util.Random(id.hashCode());
        for (int x = 0; x < 21; x++) for (int y = 0; y < 21; y++) image.setRGB(x, y, bits.nextBoolean() ? 0 : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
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
            return accept.contains("pdf") ? Reply.of(200, "%PDF-1.4\n% label " + parts[0] + "\n%%EOF", "application/pdf")
                    : Reply.bytes(200, code(parts[0]), "image/png");
        });
        server.route("GET", "/admin/labels", call -> {
            synchronized (this) {
                return Reply.json(Map.of("created", created));
            }
        });
    }
}
