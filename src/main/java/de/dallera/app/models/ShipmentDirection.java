/*
 * Four serializable shipment direction values: FROM_ME, TO_ME, UNKNOWN and PREPARED.
 */
package de.dallera.app.models;

import java.io.Serializable;

public enum ShipmentDirection implements Serializable {
  FROM_ME, TO_ME, UNKNOWN, PREPARED;
}
