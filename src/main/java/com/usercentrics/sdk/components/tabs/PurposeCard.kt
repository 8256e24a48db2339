/*
 * Wraps a TCFCard for one TCF purpose or special feature, supplying its id, title, toggle states,
 * description content and toggle callback. Toggling a special feature records consent through
 * onSpecialFeatureToggleHandler and then rewrites the header label via getSpecialLabel. Toggling
 * anything else goes to onPurposeToggleHandler with both consent values. updateSpecialLabel
 * reaches the label through fixed child indexes, so it depends on TCFCard's view layout and on
 * card already being assigned.
 */
package com.usercentrics.sdk.components.tabs

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.components.Divider
import com.usercentrics.sdk.components.TCFCard
import com.usercentrics.sdk.containers.tcf.TCFToggleHandlersKt.onPurposeToggleHandler
import com.usercentrics.sdk.containers.tcf.TCFToggleHandlersKt.onSpecialFeatureToggleHandler
import com.usercentrics.sdk.services.tcf.interfaces.BasePurpose
import com.usercentrics.sdk.services.tcf.interfaces.TCFData
import com.usercentrics.sdk.services.tcf.interfaces.TCFPurpose
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialFeature
import com.usercentrics.sdk.utils.getIntPixels

internal class PurposeCard(
    private val context: Context,
    parent: LinearLayout,
    tcfData: TCFData,
    consentLabel: String,
    legitLabel: String,
    private val purpose: BasePurpose,
    private val getSpecialLabel: ((Boolean) -> String)? = null
) {
    lateinit var card: TCFCard

    init {
        // The card id is "purpose-" followed by the purpose id, e.g. "purpose-3" for id 3.
        card = TCFCard(
            context,
            parent,
            "purpose-${purpose.id}",
            purpose.name,
            getConsentStatus(purpose),
            if (purpose is TCFPurpose && purpose.showLegitimateInterestToggle) {
                // Passed only for a TCFPurpose whose showLegitimateInterestToggle is true; every
                // other case passes null.
                purpose.legitimateInterestConsent
            } else null,
            consentLabel,
            legitLabel,
            { createContent() },
            { consent: Boolean, legitimateInterestConsent: Boolean? ->
                if (purpose is TCFSpecialFeature) {
                    onSpecialFeatureToggleHandler(tcfData, purpose.id, consent)
                    updateSpecialLabel(consent)
                } else {
                    onPurposeToggleHandler(tcfData, purpose.id, consent, legitimateInterestConsent)
                }
            }
        )
    }

    /**
     * Returns a vertical block of a divider, the description and the legal description. Each text
     * is padded by getIntPixels(12) on all four sides.
     */
    private fun createContent(): LinearLayout {
        val spacing = context.getIntPixels( 12)
        val container = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
        }

        container.addView(Divider(context, 0).container)

        val descriptionTextView = TextView(context).apply {
            text = purpose.description
            setTypeface(Theme.fontRegular)
            setTextColor(Theme.fontColorPalette.primary)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.smallSize.toFloat())
            setPadding(spacing, spacing, spacing, spacing)
        }
        val descriptionLegalTextView = TextView(context).apply {
            text = purpose.descriptionLegal
            setTypeface(Theme.fontRegular)
            setTextColor(Theme.fontColorPalette.primary)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.smallSize.toFloat())
            setPadding(spacing, spacing, spacing, spacing)
        }
        container.addView(descriptionTextView)
        container.addView(descriptionLegalTextView)
        return container
    }

    /**
     * Only TCFPurpose and TCFSpecialFeature yield a consent value; any other BasePurpose gives
     * null.
     */
    private fun getConsentStatus(purpose: BasePurpose): Boolean? {
        return when (purpose) {
            is TCFPurpose -> {
                purpose.consent
            }
            is TCFSpecialFeature -> {
                purpose.consent
            }
            else -> {
                null
            }
        }
    }

    private fun updateSpecialLabel(consent: Boolean) {
        // Path to the label: card child 2, then its first child, then that child's first child,
        // whose child 1 is the label text view.
        val header = card.container.getChildAt(2) as FlexboxLayout
        val headerPurposeWrapper = header.getChildAt(0) as LinearLayout
        val headerPurposeContent = headerPurposeWrapper.getChildAt(0) as FlexboxLayout
        val purposeLabelTextView = headerPurposeContent.getChildAt(1) as TextView

        // When getSpecialLabel is null, the label's text is set to null, which a TextView shows as
        // empty.
        purposeLabelTextView.text = getSpecialLabel?.invoke(consent)
    }
}
