/*
 * Holds a text color and three lighter shades for the theme.
 */
package com.usercentrics.sdk

data class FontColorPalette(
    override var primary: Int,
    override var secondary: Int,
    override var tertiary: Int,
    override var quaternary: Int
) : Shades
