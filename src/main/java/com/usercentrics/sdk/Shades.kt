package com.usercentrics.sdk

/**
 * The four shades of one base color, from the color itself (primary) to the lightest
 * (quaternary). ColorPalette and FontColorPalette both hold them.
 */
interface Shades {
    var primary: Int
    var secondary: Int
    var tertiary: Int
    var quaternary: Int
}
