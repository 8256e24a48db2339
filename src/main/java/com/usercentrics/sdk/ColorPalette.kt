/*
 * Plain holder for one base color and three derived shades, plus background, toast and consent
 * accept and deny colors that default when omitted.
 */
package com.usercentrics.sdk

import android.graphics.Color

data class ColorPalette(
    override var primary: Int,
    override var secondary: Int,
    override var tertiary: Int,
    override var quaternary: Int,
    var background: Int = Color.parseColor("#FFFFFF"),
    var toast: Int = Color.parseColor("#595959"),
    var consentsAccept: Int = Color.parseColor("#17855E"),
    var consentsDeny: Int = Color.parseColor("#DD2E44")
) : Shades
