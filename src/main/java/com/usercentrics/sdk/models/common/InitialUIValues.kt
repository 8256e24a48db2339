/*
 * Mutable pair of a required initial layer and a required UI variant.
 */
package com.usercentrics.sdk.models.common

data class InitialUIValues(var initialLayer: InitialView, var variant: UIVariant)
