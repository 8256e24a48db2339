/*
 * Pairs a feature type with whether that feature is enabled.
 */
package de.dallera.app.models.remote

data class Feature(val feature: FeatureType, val enabled: Boolean)
