/*
 * Builds a ParcelClass from a server JSON object whose "product" member holds a format type, a
 * description, size limits and shipment type prices. The price is the ONLINE price of the
 * PACKETSHOP shipment type. getPriceFromShipmentTypePrices finds it and accepts either one
 * shipment type object or an array of them, passing the work to the array and object helpers.
 */
package de.dallera.app.models.gson;

import de.dallera.app.models.parcel.ParcelClass;

import java.lang.reflect.Type;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class ParcelClassServerJsonDeserializer implements JsonDeserializer<ParcelClass> {
  private static final String PRICE_TYPE_ONLINE = "ONLINE";

  private static final String SHIPMENT_TYPE_PARCEL_SHOP = "PACKETSHOP";
  private static final String SMALL_PACKAGE_TYPE = "SMALL_PACKAGE";
  public static final Companion Companion = new Companion();

  /**
   * A missing price becomes "0" before parsing, so the result is 0.0; for example, an array whose
   * only PACKETSHOP entry has no ONLINE price yields 0.0. Price text that is not a number makes
   * Double.valueOf throw.
   */
  private final double getPriceFromShipmentTypePrices(JsonElement jsonElement) {
    Double price;
    if (jsonElement.isJsonArray()) {
      JsonArray asJsonArray = jsonElement.getAsJsonArray();
      String priceFromShipmentTypePricesArray = getPriceFromShipmentTypePricesArray(asJsonArray);
      if (priceFromShipmentTypePricesArray == null) {
        priceFromShipmentTypePricesArray = "0";
      }
      price = Double.valueOf(priceFromShipmentTypePricesArray);
    } else {
      JsonObject shipmentTypePricesObject = jsonElement.getAsJsonObject();
      String priceFromShipmentTypePricesObject = getPriceFromShipmentTypePricesObject(shipmentTypePricesObject);
      if (priceFromShipmentTypePricesObject == null) {
        priceFromShipmentTypePricesObject = "0";
      }
      price = Double.valueOf(priceFromShipmentTypePricesObject);
    }
    return price.doubleValue();
  }

  /**
   * Checks the entries in order and returns the first non-null price, stopping as soon as one is
   * found.
   */
  private final String getPriceFromShipmentTypePricesArray(JsonArray jsonArray) {
    String price = null;
    int i = 0;
    while (price == null && i < jsonArray.size()) {
      JsonElement jsonElement = jsonArray.get(i);
      if (jsonElement != null) {
        JsonObject asJsonObject = jsonElement.getAsJsonObject();
        price = getPriceFromShipmentTypePricesObject(asJsonObject);
      }
      i++;
    }
    return price;
  }

  /**
   * Only an entry whose packageShipmentType is PACKETSHOP is searched. Within its prices, the
   * first item with priceType ONLINE and a price wins; for example, prices [{priceType: STORE,
   * price: 5.5}, {priceType: ONLINE, price: 4.99}] give "4.99". getAsString also accepts a JSON
   * number and returns its text.
   */
  private final String getPriceFromShipmentTypePricesObject(JsonObject jsonObject) {
    JsonElement shipmentTypeElement = jsonObject.get("packageShipmentType");
    String price = null;
    if (shipmentTypeElement != null && "PACKETSHOP".equals(shipmentTypeElement.getAsString())) {
      JsonElement pricesElement = jsonObject.get("prices");
      if (pricesElement != null) {
        JsonArray jsonArray = pricesElement.getAsJsonArray();
        int i = 0;
        while (price == null && i < jsonArray.size()) {
          JsonElement priceElement = jsonArray.get(i);
          if (priceElement != null) {
            JsonObject priceObject = priceElement.getAsJsonObject();
            JsonElement priceTypeElement = priceObject.get("priceType");
            if (priceTypeElement != null && "ONLINE".equals(priceTypeElement.getAsString()) && priceObject.get("price") != null) {
              JsonElement priceValueElement = priceObject.get("price");
              price = priceValueElement.getAsString();
            }
          }
          i++;
        }
      }
    }
    return price;
  }

  @Override
  public ParcelClass deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
    // Every product key read here is required: a missing key gives null, and the getAs call that
    // follows throws.
    JsonElement productElement = jsonElement.getAsJsonObject().get("product");
    JsonObject jsonObject = productElement.getAsJsonObject();
    JsonElement formatTypeElement = jsonObject.get("formatType");
    String formatType = formatTypeElement.getAsString();
    JsonElement descriptionElement = jsonObject.get("description");
    String description = descriptionElement.getAsString();
    JsonElement minSizeElement = jsonObject.get("minSize");
    int minSize = minSizeElement.getAsInt();
    JsonElement maxSizeElement = jsonObject.get("maxSize");
    int maxSize = maxSizeElement.getAsInt();
    JsonElement shipmentTypePricesElement = jsonObject.get("shipmentTypePrices");
    double priceFromShipmentTypePrices = getPriceFromShipmentTypePrices(shipmentTypePricesElement);
    String id = formatType;
    // Small packages get the id "HP"; every other format type is used as the id unchanged.
    if (SMALL_PACKAGE_TYPE.equals(formatType)) {
      id = "HP";
    }
    ParcelClass parcelClass = new ParcelClass();
    parcelClass.setId(id);
    parcelClass.setName(description);
    parcelClass.setMinimumSize(minSize);
    parcelClass.setMaximumSize(maxSize);
    parcelClass.setPrice(priceFromShipmentTypePrices);
    return parcelClass;
  }

  public static final class Companion {
    private Companion() {
    }
  }
}
