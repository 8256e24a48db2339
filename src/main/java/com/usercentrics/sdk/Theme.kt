/*
 * Holds the UI theme as mutable singleton state: typefaces, four text sizes and two palettes of
 * shades. initialize fills it from UI settings by choosing fonts, deriving sizes from one base
 * size and lightening the primary color and a fixed font color into shades. Each call overwrites
 * the earlier values.
 */
package com.usercentrics.sdk

import android.graphics.Color
import android.graphics.Typeface
import com.usercentrics.sdk.models.settings.UISettingsInterface
import java.io.File

internal object Theme {
    private val defaultPrimaryColor = Color.parseColor("#0045A5")
    private val fontColor = Color.parseColor("#303030")
    /**
     * These defaults stay in effect when no system font matches and no fonts map is given.
     */
    var fontRegular: Typeface = Typeface.DEFAULT
    var fontBold: Typeface = Typeface.DEFAULT_BOLD
    var titleSize: Float = 18F
    var bodySize: Float = 16F
    var smallSize: Float = 14F
    var tinySize: Float = 12F

    /**
     * Both palettes are set only by generateColors, so reading them before initialize throws
     * UninitializedPropertyAccessException.
     */
    lateinit var colorPalette: ColorPalette
    lateinit var fontColorPalette: FontColorPalette

    /**
     * Blends each channel toward 255 by factor and rounds half to even; e.g. channel 100 at 0.2
     * gives 100 + 155 × 0.2 = 131.
     */
    private fun calcLightness(color: Int, factor: Float): Int {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)

        var newR: Float = Math.rint((r + (255 - r) * factor).toDouble()).toFloat()
        var newG: Float = Math.rint((g + (255 - g) * factor).toDouble()).toFloat()
        var newB: Float = Math.rint((b + (255 - b) * factor).toDouble()).toFloat()
        // An all-251 result, e.g. channels of 56 at 0.98 (56 + 199 × 0.98 = 251.02), becomes 245
        // in each channel.
        if (newR == 251.0f && newG == 251.0f && newB == 251.0f) {
            newR = 245.0f
            newG = 245.0f
            newB = 245.0f
        }
        return Color.rgb(newR.toInt(), newG.toInt(), newB.toInt())
    }

    private fun generateColorPalette(color: Int): Shades {
        val secondary = calcLightness(color, 0.2f)
        val tertiary = calcLightness(color, 0.84f)
        val quaternary = calcLightness(color, 0.98f)

        return ColorPalette(
            primary = color,
            secondary = secondary,
            tertiary = tertiary,
            quaternary = quaternary
        )
    }

    /**
     * A blank hex falls back to the default primary and a missing '#' is prepended;
     * Color.parseColor throws IllegalArgumentException on other malformed input.
     */
    private fun generateColors(hex: String) {
        val primaryColor = if (hex.isNotBlank()) Color.parseColor(
            if (hex.startsWith("#")) hex else "#$hex"
        ) else defaultPrimaryColor

        generateColorPalette(primaryColor).apply {
            // Only the four shades are copied, so the other ColorPalette fields keep their
            // defaults.
            colorPalette = ColorPalette(
                primary = this.primary,
                secondary = this.secondary,
                tertiary = this.tertiary,
                quaternary = this.quaternary
            )
        }

        generateColorPalette(fontColor).apply {
            fontColorPalette = FontColorPalette(
                primary = this.primary,
                secondary = this.secondary,
                tertiary = this.tertiary,
                quaternary = this.quaternary
            )
        }
    }

    /**
     * Names are tried in listed order with spaces removed; the first found in /system/fonts as
     * name, name-Regular or name-Bold (extension stripped) wins and the fonts map is ignored.
     */
    private fun setThemeFontFamily(family: String, fonts: Map<String, Typeface>?) {
        val fontNames = family.split(",")

        val availableFontsMap = mutableMapOf<String, Int>()
        val availableFonts: Array<File> = File("/system/fonts").listFiles() ?: emptyArray()
        val fontsToSearch = fontNames.map { fontName ->
            fontName.replace(" ", "")
        }
        availableFonts.forEachIndexed { index, file ->
            availableFontsMap[file.name.replace(".ttf", "").replace(".otf", "")] = index
        }

        fontsToSearch.forEach { font ->
            if (availableFontsMap.keys.contains(font) || availableFontsMap.keys.contains("$font-Regular") || availableFontsMap.keys.contains("$font-Bold")) {
                val indexFont = availableFontsMap[font]
                val indexFontRegular = availableFontsMap["$font-Regular"]
                val indexFontBold = availableFontsMap["$font-Bold"]

                if (indexFont != null) {
                    fontRegular = Typeface.createFromFile(availableFonts[indexFont])
                }
                if (indexFontRegular != null) {
                    // A -Regular file overrides the plain file for fontRegular.
                    fontRegular = Typeface.createFromFile(availableFonts[indexFontRegular])
                }
                if (indexFontBold != null) {
                    fontBold = Typeface.createFromFile(availableFonts[indexFontBold])
                }
                return
            }
        }

        // Reached only when no system font matched; the map must hold both Regular and Bold, as a
        // missing entry fails the cast.
        if (fonts != null) {
            fontRegular = fonts["Regular"] as Typeface
            fontBold = fonts["Bold"] as Typeface
        }
    }

    /**
     * Base size 14 gives body 16, title 18, small 14 and tiny 12.
     */
    private fun setThemeFontSize(size: Float) {
        bodySize = size + 2
        titleSize = bodySize + 2
        smallSize = bodySize - 2
        tinySize = bodySize - 4
    }

    fun initialize(uiSettings: UISettingsInterface, fonts: Map<String, Typeface>?) {
        setThemeFontFamily(uiSettings.customization.font.family, fonts)
        setThemeFontSize(uiSettings.customization.font.size.toFloat())
        generateColors(uiSettings.customization.color.primary)
    }
}
