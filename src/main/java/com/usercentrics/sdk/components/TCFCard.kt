/*
 * Builds one collapsible card view inside container and chooses its layout in init. With no
 * consentStatus it shows only a title row with an expand icon; otherwise it shows a title, a
 * divider and a row of one or two labelled switches plus the icon. Below either row sits a section
 * filled by createExpandableContent, hidden until the icon is clicked or the header is tapped
 * briefly. Switch clicks report the live consent and legitimate values through handleChange, with
 * null as the second value when there is no second switch. Property initializers run in
 * declaration order before init, so every view and width exists before the build methods use them.
 */
package com.usercentrics.sdk.components

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.controllers.MainViewController
import com.usercentrics.sdk.getGeneratedImages
import com.usercentrics.sdk.utils.UIUtilsKt.generateViewId
import com.usercentrics.sdk.utils.getIcon
import com.usercentrics.sdk.utils.getIntPixels
import java.util.Calendar

/**
 * consentStatus decides whether any switches appear; legitStatus adds a second switch only when
 * consentStatus is also non-null. parent is used for the expand transition and to reach the
 * enclosing scroll view, while callers read container to place the card.
 */
class TCFCard(
    private val context: Context,
    private val parent: LinearLayout,
    cardTag: String,
    private val cardLabel: String,
    private val consentStatus: Boolean?,
    private val legitStatus: Boolean?,
    private val consentLabel: String,
    private val legitLabel: String,
    private val createExpandableContent: () -> LinearLayout,
    private val handleChange: (Boolean, Boolean?) -> Unit
) {
    private val spacing = context.getIntPixels(12)
    private val iconSize = context.getIntPixels(16)
    /**
     * Public and mutable; the expand listener toggles whichever instance this property holds at
     * click time.
     */
    var expandableSection = ConstraintLayout(context)
    private val cardTitle = TextView(context)
    private val simpleCardTitle = FlexboxLayout(context)
    private val cardSecondLine = FlexboxLayout(context)
    private val leftContainer = LinearLayout(context)
    private val expandButton = context.getIcon(iconSize, "expand")
    /**
     * Computed during construction from iconSize, which must stay declared above this line, or
     * getLeftWidth would read 0 for it.
     */
    private val leftContainerWidth = getLeftWidth()
    /**
     * Both stay null until createCardSecondLine builds the matching switch; legitSwitch stays null
     * on one-switch and simple cards.
     */
    private var consentSwitch: SwitchCompat? = null
    private var legitSwitch: SwitchCompat? = null
    val container = LinearLayout(context)

    /**
     * Order matters: createCardSecondLine gives cardSecondLine its id before
     * createExpandableSection reads it, and the section is added last so it sits below the switch
     * row.
     */
    private fun createCard() {
        cardTitle.apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(spacing, spacing, spacing, spacing)
            text = cardLabel
            typeface = Theme.fontBold
            setTextColor(Theme.fontColorPalette.primary)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.bodySize.toFloat())
        }

        container.addView(cardTitle)

        val divider = Divider(context, 0)
        container.addView(divider.container)

        createCardSecondLine()
        container.addView(cardSecondLine)

        createExpandableSection(container.id, cardSecondLine.id)
        container.addView(expandableSection)

        // Both the title and the switch row act as tap targets for expanding.
        setListeners(listOf(cardTitle, cardSecondLine))
    }

    private fun createCardSecondLine() {
        cardSecondLine.apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(spacing, spacing, spacing, spacing)
            flexDirection = FlexDirection.ROW
            alignItems = AlignItems.CENTER
            justifyContent = JustifyContent.SPACE_BETWEEN
            id = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                View.generateViewId()
            } else {
                generateViewId()
            }
        }

        leftContainer.apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                leftContainerWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        if (consentStatus != null) {
            val hasTwoSwitches = legitStatus != null
            // With two switches, each line gets half of the left width; for example, 830 pixels
            // gives 415 per switch line.
            val leftAreaWidth = if (hasTwoSwitches) leftContainerWidth / 2 else leftContainerWidth
            val switchLine = createSwitchLine(leftAreaWidth, consentLabel, consentStatus, hasTwoSwitches)
            // createSwitchLine adds the switch before its label, so child 0 is the switch and the
            // cast holds.
            val consent = switchLine.getChildAt(0) as SwitchCompat
            consentSwitch = consent
            consent.setOnClickListener {
                // Reads both switches at click time rather than the constructor values, so the
                // callback gets the current pair; legitSwitch?.isChecked yields null when only one
                // switch exists.
                handleChange(consentSwitch?.isChecked as Boolean, legitSwitch?.isChecked)
            }
            leftContainer.addView(switchLine)
        }

        // The second switch line gets no right margin because it is the last item in the row.
        if (legitStatus != null && consentStatus != null) {
            val switchLine = createSwitchLine(leftContainerWidth / 2, legitLabel, legitStatus, false)
            val legit = switchLine.getChildAt(0) as SwitchCompat
            legitSwitch = legit
            legit.setOnClickListener {
                handleChange(consentSwitch?.isChecked as Boolean, legitSwitch?.isChecked)
            }
            leftContainer.addView(switchLine)
        }

        val margin = context.getIntPixels(2)

        // The cast assumes getIcon gave the icon LinearLayout.LayoutParams and throws otherwise;
        // the 8-unit left margin matches buttonMargin in getLeftWidth.
        expandButton.layoutParams = (expandButton.layoutParams as LinearLayout.LayoutParams).apply {
            val extra = context.getIntPixels(8)
            setMargins(extra, 0, 0, 0)
        }

        expandButton.apply {
            setPadding(margin, margin, margin, margin)
        }

        cardSecondLine.addView(leftContainer)
        cardSecondLine.addView(expandButton)
    }

    /**
     * Both ids must already be set when this runs: the container's in init, and the anchor's in
     * the method that built the row above.
     */
    private fun createExpandableSection(containerId: Int, anchorId: Int) {
        expandableSection.apply {
            // constraint ids: the row above the section and the card container
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topToBottom = anchorId
                bottomToBottom = containerId
            }
        }

        val expandedContent = createExpandableContent()
        expandableSection.addView(expandedContent)

        // Starts collapsed; only the expand listener in setListeners makes it visible.
        expandableSection.visibility = View.GONE
    }

    /**
     * Reuses cardTitle with no padding and leftContainerWidth as its width, so the title and icon
     * share one row that SPACE_BETWEEN pushes to opposite edges.
     */
    private fun createSimpleCard() {
        simpleCardTitle.apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            flexDirection = FlexDirection.ROW
            alignItems = AlignItems.CENTER
            justifyContent = JustifyContent.SPACE_BETWEEN
            id = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                View.generateViewId()
            } else {
                generateViewId()
            }
            setPadding(spacing, spacing, spacing, spacing)
        }

        cardTitle.text = cardLabel
        cardTitle.typeface = Theme.fontBold
        cardTitle.setTextColor(Theme.fontColorPalette.primary)
        cardTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.bodySize.toFloat())
        cardTitle.setPadding(0, 0, 0, 0)
        cardTitle.layoutParams = LinearLayout.LayoutParams(
            leftContainerWidth,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        val margin = context.getIntPixels(2)

        expandButton.layoutParams = (expandButton.layoutParams as LinearLayout.LayoutParams).apply {
            val extra = context.getIntPixels(8)
            setMargins(extra, 0, 0, 0)
        }

        expandButton.apply {
            setPadding(margin, margin, margin, margin)
        }

        simpleCardTitle.addView(cardTitle)
        simpleCardTitle.addView(expandButton)

        container.addView(simpleCardTitle)

        createExpandableSection(container.id, simpleCardTitle.id)
        container.addView(expandableSection)

        setListeners(listOf(simpleCardTitle))
    }

    /**
     * Returns a row holding the switch and then its label; the label's maxWidth makes long text
     * wrap instead of pushing past this line's share of the width.
     */
    private fun createSwitchLine(
        availableWidth: Int,
        label: String,
        isChecked: Boolean,
        hasMarginRight: Boolean
    ): FlexboxLayout {
        val spaceBetweenSwitches = context.getIntPixels(16)
        val switchMargin = context.getIntPixels(8)

        // width where text should break into two lines
        val maxWidth = if (hasMarginRight) availableWidth - spaceBetweenSwitches else availableWidth

        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            if (hasMarginRight) setMargins(0, 0, spaceBetweenSwitches, 0)
        }

        val switchLine = FlexboxLayout(context).apply {
            this.layoutParams = layoutParams
            flexDirection = FlexDirection.ROW
            alignItems = AlignItems.CENTER
        }

        // createSwitch(false) selects the default preset, so minimumWidth is the 50-unit track
        // width.
        val switchComponent = Switch(context).createSwitch(false).apply {
            this.isChecked = isChecked
        }

        val text = TextView(context).apply {
            this.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(switchMargin, 0, 0, 0)
            }
            this.text = label
            this.typeface = Theme.fontRegular
            this.setTextColor(Theme.fontColorPalette.primary)
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.tinySize.toFloat())
            this.maxWidth = maxWidth - switchComponent.minimumWidth - switchMargin
        }

        switchLine.addView(switchComponent)
        switchLine.addView(text)

        return switchLine
    }

    /**
     * Subtracts fixed horizontal spacing and the expand icon with its margin from the full screen
     * width, leaving the space for the title or switches. Example, if getIntPixels scales by 3 on
     * a 1080-pixel screen: 1080 - 96 - 10 - 72 - 48 - 24 = 830; firstBorders is in raw pixels.
     */
    private fun getLeftWidth(): Int {
        val screenWidth = context.resources.displayMetrics.widthPixels
        val padding = context.getIntPixels(16) * 2
        val firstBorders = 10
        val spaceBetween = context.getIntPixels(12) * 2 // padding on cards
        val buttonWidth = iconSize
        val buttonMargin = context.getIntPixels(8)
        return screenWidth - padding - firstBorders - spaceBetween - buttonWidth - buttonMargin
    }

    private fun setListeners(listOf: List<View>) {
        expandButton.setOnClickListener {
            // On API 21 and up, the visibility change below animates across parent; older versions
            // toggle without animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) TransitionManager.beginDelayedTransition(
                parent,
                AutoTransition()
            )

            if (expandableSection.visibility == View.GONE) {
                expandableSection.visibility = View.VISIBLE
                expandButton.setImageResource(getGeneratedImages("collapse").resourceId())
                // Requires parent to sit directly inside a NestedScrollView, otherwise this cast
                // throws on the first expand.
                val nestedScrollView = parent.parent as NestedScrollView
                MainViewController.scrollUtils.fixScrollPosition(context, nestedScrollView, container)
            } else {
                expandableSection.visibility = View.GONE
                expandButton.setImageResource(getGeneratedImages("expand").resourceId())
            }
        }

        listOf.forEach { view ->
            var startTime = 0L
            view.setOnTouchListener { _, motionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    startTime = Calendar.getInstance().timeInMillis
                }

                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    val endTime = Calendar.getInstance().timeInMillis
                    val elapsedTime = endTime - startTime
                    // A press shorter than 200 ms counts as a tap and toggles the section like the
                    // icon does, while a longer press does nothing; an UP with no earlier DOWN
                    // sees startTime 0 and never qualifies.
                    if (elapsedTime < 200) {
                        expandButton.performClick()
                    }
                }
                // Returning true consumes the events these views receive, so their own click
                // handling does not run.
                true
            }
        }
    }

    /**
     * Runs after all property initializers, so the views and leftContainerWidth already exist
     * here.
     */
    init {
        // Card style
        val shape = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 10f
            setColor(Theme.colorPalette.background)

            // Elevation is set only from API 21, so on older versions a 1-unit border outlines the
            // card instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setStroke(context.getIntPixels(1), Theme.fontColorPalette.tertiary)
            }
        }

        // Container for the card
        container.apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // The side and top margins of 5 are raw pixels; the bottom margin uses spacing to
                // separate stacked cards.
                setMargins(5, 5, 5, spacing)
            }
            orientation = LinearLayout.VERTICAL
            minimumHeight = context.getIntPixels(45)
            background = shape
            tag = cardTag
            // The id must be assigned before createCard or createSimpleCard, which pass it to
            // createExpandableSection; below API 17 the project's own generateViewId supplies it.
            id = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                View.generateViewId()
            } else {
                generateViewId()
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                elevation = 8f
            }
        }

        // A null consentStatus means no switches at all, even when legitStatus is set.
        if (consentStatus == null) {
            createSimpleCard()
        } else {
            createCard()
        }
    }
}
