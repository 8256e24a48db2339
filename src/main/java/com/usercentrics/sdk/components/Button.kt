/*
 * Builds an Android Button with a rounded solid background, the theme's bold font and a layout
 * weight of 1, so buttons placed side by side in a horizontal LinearLayout share its width
 * equally. A touch listener darkens the background while the button is held and restores the
 * original colour when the touch ends. The Context extension at the end only forwards to the
 * top-level function.
 */
package com.usercentrics.sdk.components

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.utils.getFloatPixels
import com.usercentrics.sdk.utils.getIntPixels

fun createButton(context: Context, text: String, textColor: Int, buttonColor: Int): Button {
    val currentButtonColor = buttonColor
    val margin = getIntPixels(context, 4)
    val buttonLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
    )
    buttonLayoutParams.apply {
        // Weight 1 lets several buttons in one horizontal LinearLayout each take an equal share of
        // the row.
        weight = 1.0F
        gravity = Gravity.FILL_VERTICAL
        setMargins(
                margin, margin,
                margin, margin
        )
    }

    val buttonShape = GradientDrawable()
    buttonShape.apply {
        shape = GradientDrawable.RECTANGLE
        setColor(currentButtonColor)
        cornerRadius = getFloatPixels(context, 4)
    }

    val button = Button(context)
    button.apply {
        layoutParams = buttonLayoutParams
        setText(text)
        isAllCaps = false
        background = buttonShape
        typeface = Theme.fontBold
        setTextColor(textColor)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.bodySize)
    }

    // Darkens the button background while it is pressed
    button.setOnTouchListener(object : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            var hsv = FloatArray(3)
            Color.colorToHSV(currentButtonColor, hsv)
            // Only the HSV value (brightness) is scaled, so hue and saturation stay the same; for
            // example a value of 1.0 becomes 0.8.
            hsv[2] *= 0.8f // value component
            val darkerColor = Color.HSVToColor(hsv)

            // The cast holds because the background was set to buttonShape above; giving the
            // button another kind of background would make this line throw ClassCastException.
            val buttonDrawable = button.background as GradientDrawable
            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
                // Darker when pressed
                buttonDrawable.setColor(darkerColor)
            }
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                // Normal
                buttonDrawable.setColor(currentButtonColor)
            }
            // Returning false leaves the event unconsumed, so the button's normal press and click
            // handling still runs after the recolouring.
            return false
        }
    })

    return button
}

// createButton in the form CommonUtils calls it: context.createButton(text, textColor, buttonColor).
@JvmName("createButtonOf") fun Context.createButton(text: String, textColor: Int, buttonColor: Int): Button = createButton(this, text, textColor, buttonColor)
