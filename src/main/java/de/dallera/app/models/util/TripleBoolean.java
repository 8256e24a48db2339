/*
 * Three-state flag offering UNKNOWN alongside FALSE and TRUE.
 */
package de.dallera.app.models.util;

public enum TripleBoolean {
    FALSE,
    TRUE,
    UNKNOWN
}
