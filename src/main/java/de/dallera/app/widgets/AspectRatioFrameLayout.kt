package de.dallera.app.widgets

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.FrameLayout

import de.dallera.app.R

/**
 * Implementation of a layout that keeps its aspect ratio and measures itself according to the
 * ratio and size constraints, e.g. height mode EXACTLY, even though the height was not set in
 * layout.
 * Further, measure calculate the dimension and measure the children accordingly.
 */
class AspectRatioFrameLayout : FrameLayout {

    /**
     * Stays 0 when the context-only constructor is used, because init is not run. Any derived
     * height is then 0.
     */
    private var aspectRatio = 0f

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet) {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.AspectRatioFrameLayout, 0, 0)
        try {
            // Aspect Ratio string of w:h, whereas w and h as positive integer, significant digit whatsoever.
            var aspectRatioString = typedArray.getString(0)
            if (TextUtils.isEmpty(aspectRatioString)) {
                aspectRatioString = "1:1"
            }
            // Trailing empty parts are dropped, so "4:3:" still yields two parts.
            val aspectRatios = aspectRatioString!!
                .split(":".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
            // The ratio is height over width. For example, "16:9" gives 9 / 16 = 0.5625. A part
            // that is not a number makes toFloat throw.
            aspectRatio = if (aspectRatios.size != 2) 1f else
                aspectRatios[1].toFloat() / aspectRatios[0].toFloat()
        } finally {
            // Runs in finally so the TypedArray is returned even if parsing throws.
            typedArray.recycle()
        }
    }

    /**
     * Implement measure based on the set aspect ratio [aspectRatio].
     * This considers both height and width constraints.
     * In case of undefined, i.e. free allowed size, width must be defined in layout as EXACT size! Even if height
     * has to be constraint to width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        var height: Int
        var width: Int
        var widthMeasureSpec = widthMeasureSpec
        var heightMeasureSpec = heightMeasureSpec
        // Height is derived whenever it is not EXACTLY, even if width is not exact either. Width
        // is derived only for an exact height.
        if (heightMode != MeasureSpec.EXACTLY) {
            // A width of 400 with ratio 0.5625 gives a height of 225.
            height = (widthSize * aspectRatio).toInt()

            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(heightSize, height)
            }

            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        } else if (widthMode != MeasureSpec.EXACTLY) {
            // A height of 225 with ratio 0.5625 gives a width of 400.
            width = (heightSize / aspectRatio).toInt()

            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(widthSize, width)
            }

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
