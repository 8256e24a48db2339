package de.dallera.app.models;

/**
 * Enum representing the possible shipment filters.
 */

public enum ShipmentFilter {
  /**
   * There is only one filter, which sorts by last modification.
   */
  SORT_LAST_MODIFIED
}
