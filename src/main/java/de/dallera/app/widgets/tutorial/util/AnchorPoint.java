package de.dallera.app.widgets.tutorial.util;

/**
 * Where a tutorial step's instruction box sits on the screen: at the top, at the bottom, or (for
 * the overlay curve) drawn from the right. DEFAULT leaves the layout's own choice.
 */
public enum AnchorPoint {
    DEFAULT,
    TOP,
    BOTTOM,
    RIGHT
}
