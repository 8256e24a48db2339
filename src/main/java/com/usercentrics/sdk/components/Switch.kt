/*
 * Builds a styled SwitchCompat whose thumb and track are state-list drawables drawn from Theme
 * colors, in one of two size presets. createSwitch asks makeTrack and makeThumb for drawables of
 * the chosen size, then sizes the widget to the track width and a container height taller than the
 * track. The dimensions are converted once when the object is created, while Theme colors are read
 * again on each createSwitch call.
 */
package com.usercentrics.sdk.components

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.utils.getFloatPixels
import com.usercentrics.sdk.utils.getIntPixels

/**
 * Each instance holds pixel dimensions for its context; the small preset is used only when isSmall
 * is exactly true, and a null or false isSmall gives the default preset.
 */
class Switch(private val context: Context) {
    private val defaultRadius = context.getFloatPixels(19)
    private val defaultTrackWidth = context.getIntPixels(50)
    private val defaultTrackHeight = context.getIntPixels(25)
    private val defaultThumbSize = context.getIntPixels(24)
    private val defaultThumbStroke = context.getIntPixels(3)
    /**
     * Height of the whole widget, taller than the 25-unit track, so the widget box is larger than
     * the track it draws.
     */
    private val defaultContainerHeight = context.getIntPixels(32)

    private val smallRadius = context.getFloatPixels(18)
    private val smallTrackWidth = context.getIntPixels(48)
    private val smallTrackHeight = context.getIntPixels(24)
    private val smallThumbSize = context.getIntPixels(23)
    private val smallThumbStroke = context.getIntPixels(3)
    private val smallContainerHeight = context.getIntPixels(30)

    /**
     * All three thumb states share the fill color and the square size; only the stroke color tells
     * them apart.
     */
    private fun makeThumb(isSmall: Boolean?): StateListDrawable {
        val radius: Float = (if (isSmall == true) smallRadius else defaultRadius).toFloat()
        val size: Int = if (isSmall == true) smallThumbSize else defaultThumbSize
        val stroke: Int = if (isSmall == true) smallThumbStroke else defaultThumbStroke

        // Disabled state
        val disabled = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setSize(size, size)
            setColor(Theme.colorPalette.background)
            setStroke(stroke, Theme.fontColorPalette.tertiary)
        }

        // Enabled and checked state
        val checked = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setSize(size, size)
            setColor(Theme.colorPalette.background)
            setStroke(stroke, Theme.colorPalette.secondary)
        }

        // Enabled and unchecked state
        val unchecked = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setSize(size, size)
            setColor(Theme.colorPalette.background)
            setStroke(stroke, Theme.fontColorPalette.secondary)
        }

        // StateListDrawable picks the first entry whose state spec matches, so the disabled entry
        // must come first to win over checked or unchecked; for example, a disabled checked switch
        // draws the tertiary stroke, not the secondary one.
        val states = StateListDrawable()
        states.addState(intArrayOf(-android.R.attr.state_enabled), disabled)
        states.addState(intArrayOf(android.R.attr.state_checked), checked)
        states.addState(intArrayOf(-android.R.attr.state_checked), unchecked)

        return states
    }

    /**
     * The track has no stroke and differs between states by fill color only; it uses the track
     * width and height rather than a square.
     */
    private fun makeTrack(isSmall: Boolean?): StateListDrawable {
        val radius: Float = (if (isSmall == true) smallRadius else defaultRadius).toFloat()
        val width: Int = if (isSmall == true) smallTrackWidth else defaultTrackWidth
        val height: Int = if (isSmall == true) smallTrackHeight else defaultTrackHeight

        // Disabled state
        val disabled = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setSize(width, height)
            setColor(Theme.fontColorPalette.tertiary)
        }

        // Enabled and checked state
        val checked = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setSize(width, height)
            setColor(Theme.colorPalette.secondary)
        }

        // Enabled and unchecked state
        val unchecked = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setSize(width, height)
            setColor(Theme.fontColorPalette.secondary)
        }

        // Same entry order as the thumb, so thumb and track change state together.
        val states = StateListDrawable()
        states.addState(intArrayOf(-android.R.attr.state_enabled), disabled)
        states.addState(intArrayOf(android.R.attr.state_checked), checked)
        states.addState(intArrayOf(-android.R.attr.state_checked), unchecked)

        return states
    }

    /**
     * Example: createSwitch(true) gives a 48-by-24 track inside a 48-by-30 widget, while
     * createSwitch() or createSwitch(false) gives a 50-by-25 track inside a 50-by-32 widget, all
     * in getIntPixels units.
     */
    fun createSwitch(isSmall: Boolean? = null): SwitchCompat {
        val track = makeTrack(isSmall)
        val thumb = makeThumb(isSmall)
        val width: Int = if (isSmall == true) smallTrackWidth else defaultTrackWidth
        val height: Int = if (isSmall == true) smallContainerHeight else defaultContainerHeight

        val switchComponent = SwitchCompat(context).apply {
            layoutParams = LinearLayout.LayoutParams(width, height)
            // Padding is in raw pixels, unlike the other dimensions, which pass through
            // getIntPixels.
            setPadding(5, 5, 5, 5)
            // minimumWidth equals the track width; TCFCard reads it back to size the label beside
            // the switch.
            minimumWidth = width
            thumbDrawable = thumb
            trackDrawable = track
        }

        return switchComponent
    }
}
