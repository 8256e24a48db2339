/*
 * Builds a footer bar aligned to the bottom of a RelativeLayout parent. It is a column
 * FlexboxLayout with a top border and padding, and the create methods add a row of top buttons, a
 * save button and a powered-by link to it. Children stack in the order those methods are called.
 * updateLabels later rewrites the texts in place. It depends on the matching create methods having
 * run first, because the views are lateinit and reading one that was never assigned throws
 * UninitializedPropertyAccessException.
 */
package com.usercentrics.sdk.containers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayout
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.components.HorizontalView
import com.usercentrics.sdk.components.PoweredByLink
import com.usercentrics.sdk.components.createButton
import com.usercentrics.sdk.models.settings.PoweredBy
import com.usercentrics.sdk.utils.UIUtilsKt.drawTopBorder
import com.usercentrics.sdk.utils.getIntPixels

internal class BottomContainer(
    private var context: Context
) {
    val container: FlexboxLayout
    private lateinit var topButtonsContainer: HorizontalView
    private lateinit var bottomButton: Button
    private lateinit var poweredByLink: PoweredByLink

    init {
        this.container = FlexboxLayout(this.context)

        val positionParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        positionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        var padding = getIntPixels(this.context, 12)
        var border = drawTopBorder(this.context, Theme.colorPalette.background)

        this.container.layoutParams = positionParams
        this.container.flexDirection = FlexDirection.COLUMN
        this.container.background = border
        this.container.setPadding(
            padding,
            padding,
            padding,
            getIntPixels(this.context, 10)
        )


        this.container.id = 2
    }

    /**
     * Creates the save-changes button with primary text on the quaternary font color and appends
     * it below anything added earlier. Each click calls clickHandler.
     */
    fun createBottomButton(label: String, clickHandler: () -> Unit) {
        this.bottomButton = createButton(
            context = this.context,
            text = label,
            textColor = Theme.fontColorPalette.primary,
            buttonColor = Theme.fontColorPalette.quaternary
        )

        // This fixed, non-localized description gives the button a stable identifier that does not
        // change with its label.
        this.bottomButton.contentDescription = "saveChangesButton"
        this.bottomButton.setOnClickListener { clickHandler() }
        this.container.addView(this.bottomButton)
    }

    fun createPoweredBy(settings: PoweredBy) {
        this.poweredByLink = PoweredByLink(
            this.context,
            settings
        )
        this.container.addView(this.poweredByLink.container)
    }

    fun createTopButtons(items: List<View>) {
        // Wraps the given views in one HorizontalView; updateLabels later expects the first two
        // children of its container to be Buttons.
        this.topButtonsContainer = HorizontalView(this.context, items, 8)
        this.topButtonsContainer.container.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Zeroes the row's own padding so only the outer container's padding applies.
        this.topButtonsContainer.updatePadding(0, 0, 0, 0)

        this.container.addView(this.topButtonsContainer.container)
    }

    /**
     * Updates button texts without rebuilding any views. The first two top-row children are cast
     * to Button, so fewer than two children or a non-Button child throws. A null saveChangesLabel
     * leaves the save button untouched. The powered-by link is updated only when the settings are
     * enabled, and in that case createPoweredBy must have run.
     */
    fun updateLabels(
        leftButtonLabel: String,
        rightButtonLabel: String,
        saveChangesLabel: String?,
        poweredBySettings: PoweredBy
    ) {
        (this.topButtonsContainer.container.getChildAt(0) as Button).text = leftButtonLabel
        (this.topButtonsContainer.container.getChildAt(1) as Button).text = rightButtonLabel
        if (saveChangesLabel != null) {
            this.bottomButton.text = saveChangesLabel
        }
        if (poweredBySettings.isEnabled) {
            this.poweredByLink.updateLabels(poweredBySettings)
        }
    }
}
