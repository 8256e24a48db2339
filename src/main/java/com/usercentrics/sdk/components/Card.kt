/*
 * Builds a collapsible card: a vertical container holds a title row with a switch and an expand
 * icon, then a description, then a hidden section whose content comes from the
 * createExpandableContent callback. The init block styles the container and then builds the title,
 * the description and the expandable section in that order, because the section's layout params
 * use the description's id. Switch clicks report the new state through handleChange, while the
 * expand icon and short taps on the card both toggle the section with an animated transition. Card
 * never adds container to parent itself; parent is used for transitions and to reach the enclosing
 * NestedScrollView.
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
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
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

class Card(
    private val context: Context,
    private val parent: LinearLayout,
    topMargin: Int?,
    bottomMargin: Int?,
    cardTag: String,
    private var cardLabel: String,
    private var cardDescription: String,
    private var cardStatus: Boolean,
    private var isEssential: Boolean,
    private var handleChange: (status: Boolean) -> Unit,
    private val createExpandableContent: () -> LinearLayout
) {
    /**
     * The 12dp spacing is used both as the card's padding and as the default bottom margin.
     */
    private val spacing = getIntPixels(context, 12)
    private val iconSize = getIntPixels(context, 16)
    val container = LinearLayout(context)
    private val cardTopLine = FlexboxLayout(context)
    private val cardSubtitle = TextView(context)
    private var expandableSection = ConstraintLayout(context)
    private val expandButton = getIcon(context, iconSize, "expand")

    init {
        val cardBackground = GradientDrawable()
        cardBackground.apply {
            shape = GradientDrawable.RECTANGLE
            // This radius is in raw pixels, not dp, so the visible rounding changes with screen
            // density.
            cornerRadius = 10F
            setColor(Theme.colorPalette.background)
            // Below Lollipop there is no elevation shadow, so a 1dp stroke in the tertiary font
            // colour outlines the card instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setStroke(getIntPixels(context, 1), Theme.fontColorPalette.tertiary)
            }
        }

        val cardLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // The side margins are 5 raw pixels. A given top or bottom margin is treated as dp, so
        // topMargin = 8 becomes getIntPixels(8). A null top margin falls back to 5 px and a null
        // bottom margin to the 12dp spacing.
        cardLayoutParams.setMargins(
            5,
            if (topMargin != null) getIntPixels(context, topMargin) else 5,
            5,
            if (bottomMargin != null) getIntPixels(context, bottomMargin) else spacing
        )
        container.apply {
            layoutParams = cardLayoutParams
            orientation = LinearLayout.VERTICAL
            minimumHeight = getIntPixels(context, 58)
            background = cardBackground
            tag = cardTag
            setPadding(spacing, spacing, spacing, spacing)
            id = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) View.generateViewId() else generateViewId()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                elevation = 8F
            }
        }

        createCardTitle()
        createCardDescription()
        createExpandableSection()
    }

    private fun createCardDescription() {
        cardSubtitle.apply {
            text = cardDescription
            typeface = Theme.fontRegular
            setTextColor(Theme.fontColorPalette.primary)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.smallSize)
            // The description needs an id because createExpandableSection refers to it as the
            // section's topToBottom anchor.
            id = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                View.generateViewId()
            } else {
                generateViewId()
            }
        }
        container.addView(cardSubtitle)
    }

    private fun createCardTitle() {
        val lineLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lineLayoutParams.setMargins(
            0,
            0,
            0,
            getIntPixels(context, 4)
        )
        cardTopLine.apply {
            layoutParams = lineLayoutParams
            flexDirection = FlexDirection.ROW
            justifyContent = JustifyContent.SPACE_BETWEEN
            alignItems = AlignItems.CENTER
        }

        val titleTextView = TextView(context)
        titleTextView.apply {
            text = cardLabel
            // A fixed width, computed from the screen, makes long labels wrap instead of pushing
            // the switch and icon off the row.
            width = getTitleWidth()
            typeface = Theme.fontBold
            setTextColor(Theme.fontColorPalette.primary)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.bodySize)
        }

        val buttonsLayout = FlexboxLayout(context)
        buttonsLayout.apply {
            flexDirection = FlexDirection.ROW
            justifyContent = JustifyContent.FLEX_END
            alignItems = AlignItems.CENTER
            // The 82dp width of the switch-and-icon group is the same switch_width that
            // getTitleWidth subtracts, so the title and the group fit on one line.
            layoutParams = ViewGroup.LayoutParams(
                getIntPixels(context, 82),
                FlexboxLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val cardSwitch = Switch(context).createSwitch(false)
        cardSwitch.contentDescription = "${cardLabel}Radio"

        // Essential cards are always shown checked and disabled, whatever cardStatus says, so the
        // user cannot switch them off.
        if (isEssential) {
            cardSwitch.apply {
                isChecked = true
                isEnabled = false
            }
        } else {
            cardSwitch.isChecked = cardStatus
        }

        // handleChange receives the checked state after the switch has toggled. A disabled
        // essential switch does not deliver clicks, so the callback is not called for it.
        cardSwitch.setOnClickListener { view ->
            val isChecked = cardSwitch.isChecked
            handleChange(isChecked)
        }

        val buttonsPadding = getIntPixels(context, 2)
        // Only the icon's left margin is changed, to 8dp, which spaces it from the switch. The
        // cast requires getIcon to return a view that carries LinearLayout.LayoutParams.
        val buttonLayoutParams = expandButton.layoutParams as LinearLayout.LayoutParams
        buttonLayoutParams.setMargins(getIntPixels(context, 8), 0, 0, 0)
        expandButton.apply {
            layoutParams = buttonLayoutParams
            setPadding(buttonsPadding, buttonsPadding, buttonsPadding, buttonsPadding)
        }
        buttonsLayout.addView(cardSwitch)
        buttonsLayout.addView(expandButton)

        cardTopLine.addView(titleTextView)
        cardTopLine.addView(buttonsLayout)

        container.addView(cardTopLine)
    }

    private fun createExpandableSection() {
        val expandableLayoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        expandableLayoutParams.topToBottom = cardSubtitle.id
        expandableLayoutParams.bottomToBottom = container.id

        expandableSection.let {
            it.layoutParams = expandableLayoutParams
        }

        // The callback runs once, during construction, so the content is built right away even
        // though it starts hidden.
        val section = createExpandableContent()
        expandableSection.addView(section)
        expandableSection.visibility = ConstraintLayout.GONE
        container.addView(expandableSection)

        // The listeners are attached only after expandableSection holds its content, because both
        // toggles act on it.
        setListeners()
    }

    // device_width - margin_root_layout(16dp * 2) - margin_card(5px * 2) - padding_card(12dp * 2) - switch_width(82dp)
    private fun getTitleWidth(): Int {
        // Worked example on a 1080 px wide screen at density 2: 1080 − 64 − 10 − 48 − 164 = 794 px
        // for the title.
        val device_width = this.context.resources.displayMetrics.widthPixels
        val margin_root_layout = getIntPixels(this.context, 16) * 2
        val margin_card = 5 * 2
        val padding_card = getIntPixels(this.context, 12) * 2
        val switch_width = getIntPixels(this.context, 82)

        return device_width - margin_root_layout - margin_card - padding_card - switch_width
    }

    private fun setListeners() {
        expandButton.setOnClickListener {
            val sdkVersion = Build.VERSION.SDK_INT

            // The delayed transition on parent animates the other cards as they move when this
            // section opens or closes.
            if (expandableSection.visibility == ConstraintLayout.GONE) {
                if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    TransitionManager.beginDelayedTransition(parent, AutoTransition())
                }
                expandableSection.visibility = ConstraintLayout.VISIBLE
                expandButton.setImageResource(getGeneratedImages("collapse").resourceId())
                // This cast requires the card list to sit directly inside a NestedScrollView, or
                // it throws ClassCastException. After expanding, the scroll position is adjusted
                // through MainViewController.scrollUtils using this card's container.
                val scrollView = parent.parent as NestedScrollView
                MainViewController.scrollUtils.fixScrollPosition(context, scrollView, container)
            } else {
                if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    TransitionManager.beginDelayedTransition(parent, AutoTransition())
                }
                expandableSection.visibility = ConstraintLayout.GONE
                expandButton.setImageResource(getGeneratedImages("expand").resourceId())
            }
        }

        // A short tap on the card toggles the expandable section
        container.setOnTouchListener(object : View.OnTouchListener {
            // startTime belongs to this listener object, so it carries the time of ACTION_DOWN
            // over to the next ACTION_UP.
            private var startTime = 0L

            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    startTime = Calendar.getInstance().timeInMillis
                }

                if (event.action == MotionEvent.ACTION_UP) {
                    val timeDiff =
                        Calendar.getInstance().timeInMillis - startTime

                    // A press shorter than 200 ms counts as a tap. For example, down at 1000 ms
                    // and up at 1150 ms gives 150, which toggles the section, while a 400 ms press
                    // is ignored.
                    if (timeDiff < 200) {
                        expandButton.performClick()
                    }
                }
                // Consuming every event is needed for the container to receive ACTION_UP at all;
                // returning false on ACTION_DOWN would stop the rest of the gesture from arriving.
                return true
            }
        })
    }
}
