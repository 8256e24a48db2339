package de.dallera.app.models;

import java.io.Serializable;

/**
 * Enum representing the three possible booking states.
 */
public enum BookingState implements Serializable {
  /**
   * UNDEFINED comes first, so its ordinal is zero.
   */
  UNDEFINED, UPDATED, NOTICED
}
