/*
 * A FrameLayout that fills one of three closed curved shapes in a single color behind its
 * children, with the shape chosen by a styled attribute. Each constructor sets the defaults and
 * then reads XML attributes, so only the attributes that are present replace defaults.
 * dispatchDraw builds a paint, draws the chosen shape and then lets the children draw on top. For
 * the brand layer with showLogo set, the first draw also measures the view and inserts a logo
 * ImageView. The logo is placed using the same aspect-ratio offset the shape uses, and
 * alreadyAdded stops a second insertion.
 */
package de.dallera.app.widgets.splash

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import de.dallera.app.R

class SplashSpline : FrameLayout {

    companion object {
        const val DEFAULT_SPLINE_COLOR = 0xFFFFFE
    }

    private var splineType: SplineType? = null

    //region Enumerates

    enum class SplineType {
        BRAND_LAYER, CONTENT_LAYER, BIG_CONTENT_LAYER;

        companion object {
            /**
             * 1 maps to CONTENT_LAYER and 2 to BIG_CONTENT_LAYER; 0 and every other value,
             * negatives included, fall back to BRAND_LAYER.
             */
            internal fun typeByValue(value: Int): SplineType {
                return when (value) {
                    1 -> CONTENT_LAYER
                    2 -> BIG_CONTENT_LAYER
                    else -> BRAND_LAYER
                }
            }
        }
    }

    //endregion

    private var splineColor: Int = 0
    /**
     * Together with aspectRatioValue this forms a ratio base/value that scales a view dimension
     * into an offset. For example, "1:4" on a 400 px wide brand layer gives 100.
     */
    private var aspectRatioBase: Float = 0.toFloat()
    private var aspectRatioValue: Float = 0.toFloat()
    private var showLogo: Boolean = false
    /**
     * This factor multiplies the scale of every shape, so values above 1 grow the curve beyond its
     * reference size.
     */
    private var customScale = 1.1f
    /**
     * This flag is set by addLogo so later draws do not insert another logo view.
     */
    private var alreadyAdded: Boolean = false

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    //region Init views

    private fun init(attrs: AttributeSet?) {
        // Defaults must come first because parseAttributes only assigns fields whose attributes
        // appear in XML.
        setDefaults()
        parseAttributes(attrs)
    }

    private fun setDefaults() {
        splineType = SplineType.BRAND_LAYER
        splineColor = context.resources.getColor(R.color.white)
        aspectRatioBase = 0f
        aspectRatioValue = 0f
        showLogo = false
        customScale = 1.1f
    }

    private fun parseAttributes(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SplashSpline)
        // indexCount covers only the attributes that were set. getIndex returns positions in
        // R.styleable.SplashSpline, so the numeric cases below depend on that array's order.
        for (i in 0 until typedArray.indexCount) {
            val index = typedArray.getIndex(i)
            when (index) {
                0 -> customScale = typedArray.getFloat(index, 1.1f)
                1 -> showLogo = typedArray.getBoolean(index, false)
                // The string is split on ':' with trailing empty parts dropped, and only exactly
                // two parts are used. "3:4" sets base 3 and value 4, while "3" or "3:4:5" leaves
                // the previous values.
                2 ->
                    typedArray.getString(index)?.split(Regex(":"))?.dropLastWhile { it.isEmpty() }?.toTypedArray()?.let {
                        if (it.size == 2) {
                            aspectRatioBase = it[0].toFloat()
                            aspectRatioValue = it[1].toFloat()
                        }
                    }
                3 -> {
                    splineColor = typedArray.getColor(index, DEFAULT_SPLINE_COLOR)
                    // A value of -1 is replaced by the R.color.white resource.
                    if (splineColor == -1) splineColor = context.resources.getColor(R.color.white)
                }
                4 -> splineType = SplineType.typeByValue(typedArray.getInt(index, 0))
            }
        }
        // The typed array goes back to the system pool here, so it must not be read after this
        // call.
        typedArray.recycle()
    }

    private fun addLogo() {
        // Measuring with the current size as EXACTLY makes measuredWidth and measuredHeight equal
        // the laid-out width and height.
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        val parentWidth = measuredWidth
        val parentHeight = measuredHeight
        val xAns = (parentWidth * (aspectRatioBase / aspectRatioValue)).toInt()
        val logoView = ImageView(context)
        logoView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        logoView.setImageResource(R.drawable.splash_logo)
        // The logo is 65% of the width to the right of xAns and 20% of the height. With width 1000
        // and xAns 200, it is 520 wide, with a left margin of 360 and a right margin of 120, which
        // sum to 1000.
        val params = FrameLayout.LayoutParams(
            (0.65 * (parentWidth - xAns)).toInt(),
            (parentHeight.toDouble() * 0.2).toInt()
        )
        // The top margin is 76% of the height on tablets and 81% otherwise, just above the brand
        // curve's start at 80% or 87%.
        params.setMargins((xAns + 0.2 * (parentWidth - xAns)).toInt(), (parentHeight.toDouble() * (if (isTabletMode) 0.76 else .81)).toInt(), (0.15 * (parentWidth - xAns)).toInt(), 0)
        logoView.layoutParams = params
        alreadyAdded = true
        // Index 0 puts the logo first among the children, and children are drawn after the shape,
        // so the logo sits over it.
        this.addView(logoView, 0)
    }

    private val isTabletMode: Boolean
        get() = context.resources.getBoolean(R.bool.tablet)

    //endregion

    //region Draw splines

    private fun drawBrandLayer(canvas: Canvas, paint: Paint) {
        val parentWidth = canvas.width
        val parentHeight = canvas.height
        val xAns = (aspectRatioBase / aspectRatioValue * parentWidth).toInt()
        // x is the aspect-ratio offset of the width; y is a fixed fraction of the height.
        val start = Point(xAns + 0f, parentHeight * if (isTabletMode) 0.8f else 0.87f)

        val c1 = Point(start.x + 106.30334f, start.y - 12.72f)
        val c2 = Point(start.x + 95.18333f, start.y + 71.71667f)
        // end equals start, so the three cubic segments leave the anchor, pass through c1 and c2,
        // and return to close the loop.
        val end = Point(start.x + 0f, start.y + 0f)

        val p1 = Point(end.x + 4.5133333f, end.y - 5.736666f)
        val p1x = Point(c1.x - 5.443333f, c1.y - 4.2866664f)
        val p2 = Point(c1.x + 6.043333f, c1.y + 4.7599998f)
        val p3 = Point(c2.x + 9.113334f, c2.y - 1.09f)
        val p3x = Point(c2.x - 12.476666f, c2.y + 1.4933333f)
        val p4 = Point(end.x + -7.133333f, end.y + 9.0633335f)

        val path = Path()
        path.moveTo(end.x, end.y)
        path.cubicTo(p1.x, p1.y, p1x.x, p1x.y, c1.x, c1.y)
        path.cubicTo(p2.x, p2.y, p3.x, p3.y, c2.x, c2.y)
        path.cubicTo(p3x.x, p3x.y, p4.x, p4.y, end.x, end.y)
        path.close()

        // 106.30334 is c1's horizontal distance from the anchor in path units. Off tablets, width
        // 1000 and customScale 1.1 give a scale of about 10.35.
        val scaleX = if (isTabletMode) (parentWidth - xAns) / 106.30334f * customScale else parentWidth / 106.30334f * customScale
        val matrix = Matrix()
        // Using the anchor as the pivot keeps the start point fixed while the shape grows around
        // it.
        matrix.setScale(scaleX, scaleX, end.x, end.y)
        path.transform(matrix)
        canvas.drawPath(path, paint)
    }

    private fun drawContentLayer(canvas: Canvas, paint: Paint) {
        val parentWidth = canvas.width
        val parentHeight = canvas.height
        // Here the ratio scales the height and becomes the anchor's y, unlike the brand layer,
        // where it becomes x.
        val xAns = (aspectRatioBase / aspectRatioValue * parentHeight).toInt()
        val start = Point(parentWidth * 0.1f, xAns.toFloat())

        val c1 = Point(start.x + -6.21f, start.y - 35.21f)
        val c2 = Point(start.x + 19.716f, start.y - 16.251f)
        val end = Point(start.x + 0f, start.y + 0f)

        val p1 = Point(end.x + -3.043f, end.y - 2.225f)
        val p1x = Point(c1.x - 3.42f, c1.y + 0.53000003f)
        val p2 = Point(c1.x + 2.164f, c1.y - 0.33499998f)
        val p3 = Point(c2.x + -0.31800002f, c2.y - 2.0549998f)
        val p3x = Point(c2.x + 0.352f, c2.y + 2.281f)
        val p4 = Point(end.x + 2.223f, end.y + 1.626f)

        val path = Path()
        path.moveTo(end.x, end.y)
        path.cubicTo(p1.x, p1.y, p1x.x, p1x.y, c1.x, c1.y)
        path.cubicTo(p2.x, p2.y, p3.x, p3.y, c2.x, c2.y)
        path.cubicTo(p3x.x, p3x.y, p4.x, p4.y, end.x, end.y)
        path.close()

        // 35.21 is c1's height above the anchor, so the curve's vertical reach tracks the view
        // height.
        val scaleX = parentHeight / 35.21f * customScale
        val matrix = Matrix()
        matrix.setScale(scaleX, scaleX, end.x, end.y)
        path.transform(matrix)
        canvas.drawPath(path, paint)
    }

    private fun drawBigContentLayer(canvas: Canvas, paint: Paint) {
        val parentWidth = canvas.width
        val parentHeight = canvas.height
        // The anchor is fixed at 56% of the width and 6.7% of the height; the aspect ratio is not
        // used.
        val start = Point(parentWidth * 0.56f, parentHeight * 0.067f)

        val c1 = Point(start.x + -17.875f, start.y + 30.965f)
        val c2 = Point(start.x + -25.549f, start.y + -0.224f)
        val end = Point(start.x + 0f, start.y + 0f)

        val p1 = Point(c1.x + 2.96f, c1.y + 1.792f)
        val p1x = Point(c1.x - 1.8729999f, c1.y - 1.135f)
        val p2 = Point(c2.x + -1.077f, c2.y + -1.33f)
        val p2x = Point(c2.x + 1.196f, c2.y - 1.9729999f)
        val p3 = Point(end.x + 0.901f, end.y + 3.661f)
        val p3x = Point(end.x + -0.658f, end.y + -2.674f)

        val path = Path()
        path.moveTo(end.x, end.y)
        // The control points are taken in a different order from the other shapes: the first
        // segment runs from the anchor to c1 through p3 and p1.
        path.cubicTo(p3.x, p3.y, p1.x, p1.y, c1.x, c1.y)
        path.cubicTo(p1x.x, p1x.y, p2.x, p2.y, c2.x, c2.y)
        path.cubicTo(p2x.x, p2x.y, p3x.x, p3x.y, end.x, end.y)
        path.close()

        // 25.549 is c2's horizontal distance left of the anchor, scaled against the view width.
        val scaleX = parentWidth / 25.549f * customScale
        val matrix = Matrix()
        matrix.setScale(scaleX, scaleX, end.x, end.y)
        path.transform(matrix)
        canvas.drawPath(path, paint)
    }

    //endregion

    //region Other & dispatch draw

    override fun dispatchDraw(canvas: Canvas) {
        // A new anti-aliased paint with the default fill style is created on each draw.
        val paint = Paint()
        paint.color = splineColor
        paint.flags = Paint.ANTI_ALIAS_FLAG
        splineType?.let { splinerType ->
            when (splinerType) {
                SplineType.BRAND_LAYER -> {
                    drawBrandLayer(canvas, paint)
                    if (showLogo && !alreadyAdded) addLogo()
                }
                SplineType.CONTENT_LAYER -> drawContentLayer(canvas, paint)
                SplineType.BIG_CONTENT_LAYER -> drawBigContentLayer(canvas, paint)
            }
        }
        // The superclass runs last so children paint over the shape.
        super.dispatchDraw(canvas)
    }

    //endregion

    //region Inner classes

    private class Point(internal var x: Float, internal var y: Float)

    //endregion
}
