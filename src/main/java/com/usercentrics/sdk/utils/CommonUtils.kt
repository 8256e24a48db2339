/*
 * Helpers that turn settings models and the global Theme palette into Android views or plain
 * values for the consent screens, keeping no state of their own. getTopButtons reads labels and
 * the deny flag from either the GDPR Buttons or the TCFButtons model and wires each button's click
 * to the passed callbacks. getIcon loads a generated image and tints it with the secondary font
 * color. getHeaderLinks and getCategoryStatus reduce settings to link pairs and one consent flag.
 */
package com.usercentrics.sdk.utils

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.components.createButton
import com.usercentrics.sdk.getGeneratedImages
import com.usercentrics.sdk.models.gdpr.Buttons
import com.usercentrics.sdk.models.settings.Category
import com.usercentrics.sdk.models.settings.Links
import com.usercentrics.sdk.models.tcf.TCFButtons

/**
 * True once any service in the category has a granted consent status; a category with no services
 * yields false.
 */
internal fun getCategoryStatus(category: Category): Boolean {
    return category.services
            .map { it.consent.status }
            .any { it }
}

internal fun getHeaderLinks(linksData: Links): List<Pair<String, String?>> {
    val links = mutableListOf<Pair<String, String?>>()

    val privacyPolicyLabel = linksData.privacyPolicy.label
    val privacyPolicyUrl = linksData.privacyPolicy.url
    val imprintLabel = linksData.imprint.label
    val imprintUrl = linksData.imprint.url

    val privacyPolicyHasLinks = !privacyPolicyLabel.isBlank() && !privacyPolicyUrl.isNullOrBlank()
    val imprintHasLinks = !imprintLabel.isBlank() && !imprintUrl.isNullOrBlank()

    // Both pairs are added together once either link is complete, so the result has zero or two
    // entries and one pair may still hold a blank label or null URL; a filled privacy policy with
    // an empty imprint gives two pairs, while two empty links give an empty list.
    if (privacyPolicyHasLinks || imprintHasLinks) {
        links.add(Pair(privacyPolicyLabel, privacyPolicyUrl))
        links.add(Pair(imprintLabel, imprintUrl))
    }

    return links.toList()
}

internal fun getIcon(context: Context, size: Int, iconName: String): ImageView {
    val iconColor = Theme.fontColorPalette.secondary
    return ImageView(context).apply {
        layoutParams = LinearLayout.LayoutParams(size, size)
        minimumWidth = size
        minimumHeight = size
        setImageResource(getGeneratedImages(iconName).resourceId())
        // The matrix keeps each channel and adds the theme color's red, green and blue values (0
        // to 255) as offsets, clamped at 255, with alpha unchanged; a black pixel thus becomes the
        // secondary font color and lighter pixels move toward white.
        ColorMatrix(floatArrayOf(
            1f, 0f, 0f, 0f, Color.red(iconColor).toFloat(),
            0f, 1f, 0f, 0f, Color.green(iconColor).toFloat(),
            0f, 0f, 1f, 0f, Color.blue(iconColor).toFloat(),
            0f, 0f, 0f, 1f, 0f
        )).let { colorMatrix ->
            colorFilter = ColorMatrixColorFilter(colorMatrix)
        }
    }
}

internal fun getValidUrl(url: String): String {
    return if (!url.startsWith("http://") && !url.startsWith("https://")) {
        "http://$url"
    } else {
        url
    }
}

internal fun getTopButtons(context: Context,
                           isTcfEnabled: Boolean,
                           buttonsUI: Buttons? = null,
                           tcfButtonsUI: TCFButtons? = null,
                           acceptAllServices: () -> Unit,
                           denyAllServices: () -> Unit,
                           saveLabel: String? = null,
                           updateServices: () -> Unit,
                           dismissView: () -> Unit): List<Button> {

    // Each value comes from the TCF buttons when isTcfEnabled is true and from the GDPR buttons
    // otherwise; a missing model or field leaves it null.
    val denyAllIsEnabled = if (!isTcfEnabled) buttonsUI?.denyAll?.isEnabled else tcfButtonsUI?.denyAll?.isEnabled
    val acceptAllLabel = if (!isTcfEnabled) buttonsUI?.acceptAll?.label else tcfButtonsUI?.acceptAll?.label
    val denyAllLabel = if (!isTcfEnabled) buttonsUI?.denyAll?.label else tcfButtonsUI?.denyAll?.label
    var _saveLabel = if (!isTcfEnabled) buttonsUI?.save?.label else tcfButtonsUI?.save?.label

    // A non-blank saveLabel argument overrides the configured save label; null or blank keeps the
    // configured one.
    if (!saveLabel.isNullOrBlank()) {
        _saveLabel = saveLabel
    }

    // This cast and those below throw when the chosen model lacks the value, so it must supply
    // acceptAll, denyAll and the label the second button uses.
    val acceptAllButton = context.createButton(acceptAllLabel as String, Theme.colorPalette.background, Theme.colorPalette.primary).apply {
        this.contentDescription = "acceptAllButton"
        this.setOnClickListener {
            acceptAllServices.invoke()
            dismissView.invoke()
        }
    }
    // Deny runs its callback and then dismisses the view, while save only calls updateServices and
    // leaves the view open.
    val denyOrSaveButton = if (denyAllIsEnabled as Boolean) {
                                context.createButton(denyAllLabel as String, Theme.fontColorPalette.primary, Theme.fontColorPalette.quaternary).apply {
                                    this.contentDescription = "denyAllButton"
                                    this.setOnClickListener {
                                        denyAllServices.invoke()
                                        dismissView.invoke()
                                    }
                                }
                            } else {
                                context.createButton(_saveLabel as String, Theme.fontColorPalette.primary, Theme.fontColorPalette.quaternary).apply {
                                    this.contentDescription = "saveChangesButton"
                                    this.setOnClickListener {
                                        updateServices.invoke()
                                    }
                                }
                            }

    return arrayListOf(acceptAllButton, denyOrSaveButton)
}

// The pixel and icon helpers of UIUtilsKt and getIcon in the forms the Kotlin views call them.
fun getIntPixels(context: Context, dp: Int): Int = UIUtilsKt.getIntPixels(context, dp)
/**
 * JvmName keeps these extensions from clashing with the same-named top-level functions, which
 * would compile to identical static JVM signatures taking Context first.
 */
@JvmName("getIntPixelsOf") fun Context.getIntPixels(dp: Int): Int = UIUtilsKt.getIntPixels(this, dp)
fun getFloatPixels(context: Context, dp: Int): Float = UIUtilsKt.getFloatPixels(context, dp)
@JvmName("getFloatPixelsOf") fun Context.getFloatPixels(dp: Int): Float = UIUtilsKt.getFloatPixels(this, dp)
@JvmName("getIconOf") internal fun Context.getIcon(size: Int, iconName: String): ImageView = getIcon(this, size, iconName)
