package de.dallera.app.models.gson;

import de.dallera.app.models.parcel.ParcelClass;

import java.lang.reflect.Type;

import k.d.f.i;
import k.d.f.j_2;
import k.d.f.k_2;
import k.d.f.l_2;
import k.d.f.o_2;

/**
 * Maps a server product to a ParcelClass. Only the ONLINE price of the PACKETSHOP shipment type is
 * used.
 */
public final class ParcelClassServerJsonDeserializer implements k_2<ParcelClass> {
  private static final String PRICE_TYPE_ONLINE = "ONLINE";

  private static final String SHIPMENT_TYPE_PARCEL_SHOP = "PACKETSHOP";
  private static final String SMALL_PACKAGE_TYPE = "SMALL_PACKAGE";
  public static final Companion Companion = new Companion();

  /**
   * shipmentTypePrices may be an array or a single object. If no matching price is found, the
   * result is 0.0.
   */
  private final double getPriceFromShipmentTypePrices(l_2 jsonElement) {
    Double price;
    if (jsonElement.r()) {
      i asJsonArray = jsonElement.i();
      String priceFromShipmentTypePricesArray = getPriceFromShipmentTypePricesArray(asJsonArray);
      if (priceFromShipmentTypePricesArray == null) {
        priceFromShipmentTypePricesArray = "0";
      }
      // Example: "4.99" gives 4.99. A non-numeric price string throws NumberFormatException.
      price = Double.valueOf(priceFromShipmentTypePricesArray);
    } else {
      o_2 shipmentTypePricesObject = jsonElement.m();
      String priceFromShipmentTypePricesObject = getPriceFromShipmentTypePricesObject(shipmentTypePricesObject);
      if (priceFromShipmentTypePricesObject == null) {
        priceFromShipmentTypePricesObject = "0";
      }
      price = Double.valueOf(priceFromShipmentTypePricesObject);
    }
    return price.doubleValue();
  }

  private final String getPriceFromShipmentTypePricesArray(i jsonArray) {
    String price = null;
    int i = 0;
    // The first element that yields a price wins, and later elements are not read.
    while (price == null && i < jsonArray.size()) {
      l_2 jsonElement = jsonArray.y(i);
      if (jsonElement != null) {
        o_2 asJsonObject = jsonElement.m();
        price = getPriceFromShipmentTypePricesObject(asJsonObject);
      }
      i++;
    }
    return price;
  }

  private final String getPriceFromShipmentTypePricesObject(o_2 jsonObject) {
    l_2 shipmentTypeElement = jsonObject.A("packageShipmentType");
    String price = null;
    // Compares against the same literal as SHIPMENT_TYPE_PARCEL_SHOP.
    if (shipmentTypeElement != null && "PACKETSHOP".equals(shipmentTypeElement.o())) {
      l_2 pricesElement = jsonObject.A("prices");
      if (pricesElement != null) {
        i jsonArray = pricesElement.i();
        int i = 0;
        while (price == null && i < jsonArray.size()) {
          l_2 priceElement = jsonArray.y(i);
          if (priceElement != null) {
            o_2 priceObject = priceElement.m();
            l_2 priceTypeElement = priceObject.A("priceType");
            // The first ONLINE entry with a price wins.
            if (priceTypeElement != null && "ONLINE".equals(priceTypeElement.o()) && priceObject.A("price") != null) {
              l_2 priceValueElement = priceObject.A("price");
              price = priceValueElement.o();
            }
          }
          i++;
        }
      }
    }
    return price;
  }

  @Override
  public ParcelClass deserialize(l_2 jsonElement, Type type, j_2 jsonDeserializationContext) {
    // product, formatType, description, minSize, maxSize and shipmentTypePrices are read without
    // null checks.
    l_2 productElement = jsonElement.m().A("product");
    o_2 jsonObject = productElement.m();
    l_2 formatTypeElement = jsonObject.A("formatType");
    String formatType = formatTypeElement.o();
    l_2 descriptionElement = jsonObject.A("description");
    String description = descriptionElement.o();
    l_2 minSizeElement = jsonObject.A("minSize");
    int minSize = minSizeElement.h();
    l_2 maxSizeElement = jsonObject.A("maxSize");
    int maxSize = maxSizeElement.h();
    l_2 shipmentTypePricesElement = jsonObject.A("shipmentTypePrices");
    double priceFromShipmentTypePrices = getPriceFromShipmentTypePrices(shipmentTypePricesElement);
    String id = formatType;
    // SMALL_PACKAGE gets the id "HP". Every other format type is used as the id unchanged.
    if (SMALL_PACKAGE_TYPE.equals(formatType)) {
      id = "HP";
    }
    // Id, name, sizes and price are all overwritten by the setters below.
    ParcelClass parcelClass = new ParcelClass(null, null, 0, 0, 0.0, 31, null);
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
