/*
 * Paints one filled, closed shape made of three cubic Bézier segments behind its children, picking
 * one of three hard-coded shapes from a layout attribute. Construction runs setDefaults and then
 * parseAttributes, which fill the fields that drawing reads: type, color, aspect ratio and the
 * logo flag. Each dispatchDraw builds a fresh Paint and calls the draw method for the chosen type.
 * That method anchors the shape to a point taken from the canvas size (for two types also from the
 * aspect ratio), scales it around that point and fills it. For the brand type with showLogo set,
 * the first draw also adds one ImageView child.
 */
package de.dallera.app.widgets.splash

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import de.dallera.app.BuildConfig
import de.dallera.app.R

class MenuSpline : FrameLayout {

    companion object {
        const val DEFAULT_SPLINE_COLOR = 0x00FFFFFE
    }

    enum class SplineType {
        BRAND_LAYER, CONTENT_LAYER, BIG_CONTENT_LAYER;
        companion object {
            /**
             * Maps the integer attribute value. 1 and 2 select the content layers, while 0 and
             * every other value fall back to BRAND_LAYER, so an unexpected value never throws.
             */
            internal fun typeByValue(value: Int): SplineType = when (value) {
                1 -> CONTENT_LAYER
                2 -> BIG_CONTENT_LAYER
                else -> BRAND_LAYER
            }
        }
    }

    /**
     * All three constructors go through init, and this one passes null because it has no attribute
     * set.
     */
    constructor (context: Context) : super(context) {
        this.init(null)
    }

    constructor (context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.init(attrs)
    }

    constructor (context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.init(attrs)
    }

    private var splineType: SplineType? = null
    private var splineColor = 0
    /**
     * Guards addLogo so that repeated dispatchDraw passes add the logo view only once.
     */
    private var alreadyAdded = false
    /**
     * Set from a "base:value" attribute. If both stay 0, base/value is 0/0 = NaN, which toInt
     * turns into 0, so the derived x or y offset becomes 0.
     */
    private var aspectRatioBase = 0f
    private var aspectRatioValue = 0f
    private var showLogo = false
    private var customScale = 1f

    private inner class Point(internal var x: Float, internal var y: Float)

    /**
     * Defaults must come first so that attributes present in XML override them.
     */
    private fun init(attrs: AttributeSet?) {
        this.setDefaults()
        this.parseAttributes(attrs)
    }

    private fun setDefaults() {
        this.splineType = MenuSpline.SplineType.BRAND_LAYER
        @Suppress("DEPRECATION")
        this.splineColor = this.context.resources.getColor(R.color.white)
        this.aspectRatioBase = 0f
        this.aspectRatioValue = 0f
        this.showLogo = false
        this.customScale = 1f
    }

    private fun parseAttributes(attrs: AttributeSet?) {
        val typedArray = this.context.obtainStyledAttributes(attrs, R.styleable.SplashSpline)
        val numberOfAttributes = typedArray.indexCount
        // getIndex over indexCount visits only attributes actually given, so unset ones keep their
        // defaults.
        for (i in 0 until numberOfAttributes) {
            val attribute = typedArray.getIndex(i)
            when (attribute) {
                R.styleable.SplashSpline_aspectRatio -> {
                    val aspectRatioString = typedArray.getString(attribute)
                    aspectRatioString?.let {
                        // "16:9" splits into ["16","9"], giving base 16 and value 9. dropLastWhile
                        // strips trailing empty pieces, so "16:9:" still gives two parts. Any
                        // other part count leaves the defaults, and a non-numeric part makes
                        // toFloat throw.
                        val aspectRatio =
                            aspectRatioString.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        if (aspectRatio.size == 2) {
                            this.aspectRatioBase = aspectRatio[0].toFloat()
                            this.aspectRatioValue = aspectRatio[1].toFloat()
                        }
                    }
                }
                R.styleable.SplashSpline_splineType -> {
                    this.splineType = SplineType.typeByValue(typedArray.getInt(attribute, 0))
                }
                R.styleable.SplashSpline_splineColor -> {
                    this.splineColor = typedArray.getColor(attribute, DEFAULT_SPLINE_COLOR)
                    // An explicit -1 (0xFFFFFFFF) is replaced by the white color resource.
                    if (this.splineColor == -0x1) {
                        @Suppress("DEPRECATION")
                        this.splineColor = this.context.resources.getColor(R.color.white)
                    }
                }
                R.styleable.SplashSpline_customScale -> {
                    this.customScale = typedArray.getFloat(attribute, 1f)
                }
                R.styleable.SplashSpline_showLogo -> {
                    this.showLogo = typedArray.getBoolean(attribute, false)
                }
            }
        }
        // Recycle returns the TypedArray for reuse, so it must come after all reads.
        typedArray.recycle()
    }

    private fun addLogo() {
        // Runs during drawing, so width and height are already laid out. Measuring with EXACTLY
        // makes measuredWidth and measuredHeight equal the current size.
        this.measure(
            View.MeasureSpec.makeMeasureSpec(this.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(this.height, View.MeasureSpec.EXACTLY)
        )

        val width: Int = this.measuredWidth
        val height: Int = this.measuredHeight
        // Example: width 1000 with "1:4" gives 250. The logo is then 487 wide (0.65 × 750), with a
        // left margin of 400 (250 + 150), a right margin of 112 and a top margin of 5% of height.
        val wantedWidth = (width * (aspectRatioBase / aspectRatioValue)).toInt()
        // The development flavor picks the dev logo drawable.
        val isDebugBuild = BuildConfig.FLAVOR == "development"

        val img: ImageView = ImageView(this.context)
        img.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        img.setImageResource(if (isDebugBuild) R.drawable.splash_logo_dev else R.drawable.splash_logo)
        val imgLP = LayoutParams(
            (.65 * (width - wantedWidth)).toInt(),
            (height * .2).toInt()
        )
        imgLP.setMargins(
            (wantedWidth + (width - wantedWidth) * .20).toInt(),
            (height * .05).toInt(),
            ((width - wantedWidth) * .15).toInt(),
            0
        )
        img.layoutParams = imgLP

        // Setting the flag makes later dispatchDraw passes skip addLogo. Index 0 places the logo
        // first in child drawing order, beneath any other children.
        this.alreadyAdded = true
        this.addView(img, 0)
    }

    /**
     * The anchor sits at 56% of width and 6.7% of height. Offsets are in unscaled units, and scale
     * maps the 25.549 gap between alpha and gamma to 1.1 × canvas width: width 1000 gives 1000 /
     * 25.549 × 1.1 ≈ 43.05.
     */
    private fun drawBigContentLayer(canvas: Canvas, paint: Paint) {
        // canvas dimensions
        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()

        // base point
        val baseX = width * 0.56f
        val baseY = height * 0.067f
        val initialPoint = Point(baseX, baseY)

        // simple spline
        val initialLowerEndPoint = Point(baseX - 17.875f, baseY + 30.965f)
        val initialUpperEndPoint = Point(baseX - 25.549f, baseY - 0.224f)

        // alpha, beta and gamma alias the same objects as the initial points. The copies fix the
        // handle origins independently of them.
        val alpha: Point = initialPoint
        val initialAlpha: Point = Point(alpha.x, alpha.y)
        val beta: Point = initialLowerEndPoint
        val initialBeta: Point = Point(beta.x, beta.y)
        val gamma: Point = initialUpperEndPoint
        val initialGamma: Point = Point(gamma.x, gamma.y)

        val alphaRight = Point(initialAlpha.x + 0.901f  , initialAlpha.y + 3.661f)
        val alphaLeft = Point(initialAlpha.x - 0.658f, initialAlpha.y - 2.674f)

        val betaRight = Point(initialBeta.x + 2.960f, initialBeta.y + 1.792f)
        val betaLeft = Point(initialBeta.x - 1.8729999f, initialBeta.y - 1.135f)

        val gammaRight = Point(initialGamma.x - 1.077f, initialGamma.y - 1.330f)
        val gammaLeft = Point(initialGamma.x + 1.196f, initialGamma.y - 1.9729999f)

        val linePath = Path()
        linePath.moveTo(alpha.x, alpha.y)
        // The path runs alpha→beta→gamma→alpha. Each cubic uses a handle near its start point and
        // one near its end point.
        linePath.cubicTo(alphaRight.x, alphaRight.y, betaRight.x, betaRight.y, initialBeta.x, initialBeta.y)
        linePath.cubicTo(betaLeft.x, betaLeft.y, gammaRight.x, gammaRight.y, initialGamma.x, initialGamma.y)
        linePath.cubicTo(gammaLeft.x, gammaLeft.y, alphaLeft.x, alphaLeft.y, alpha.x, alpha.y)
        linePath.close()

        val scale = (width / 25.549f) * 1.1f
        val matrix = Matrix()
        // Scaling about alpha keeps the anchor fixed on screen while the shape grows away from it.
        matrix.setScale(scale, scale, alpha.x, alpha.y)
        linePath.transform(matrix)

        canvas.drawPath(linePath, paint)
    }

    /**
     * The anchor x comes from width × base/value, and y sits at 7% of height. Scale maps the
     * 106.30334 horizontal offset from alpha to beta to 1.1 × width: width 1080 gives 1080 /
     * 106.30334 × 1.1 ≈ 11.18.
     */
    private fun drawBrandLayer(canvas: Canvas, paint: Paint) {
        // canvas dimensions
        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()

        // base point
        val baseX = (width * (aspectRatioBase / aspectRatioValue)).toInt()
        val baseY = height * .07f
        val initialPoint = Point(0f + baseX, baseY)

        // simple spline
        val initialLowerEndPoint = Point(initialPoint.x + 106.30334f, initialPoint.y - 12.72f)
        val initialUpperEndPoint = Point(initialPoint.x + 95.18333f, initialPoint.y + 71.71667f)

        val alpha: Point = initialPoint
        val initialAlpha: Point = Point(alpha.x, alpha.y)
        val beta: Point = initialLowerEndPoint
        val initialBeta: Point = Point(beta.x, beta.y)
        val gamma: Point = initialUpperEndPoint
        val initialGamma: Point = Point(gamma.x, gamma.y)

        val alphaRight = Point(
            initialAlpha.x + 4.5133333f,
            initialAlpha.y - 5.736666f
        )
        val alphaLeft = Point(
            initialAlpha.x - 7.133333f,
            initialAlpha.y + 9.0633335f
        )

        val betaRight = Point(
            initialBeta.x + 6.043333f,
            initialBeta.y + 4.7599998f
        )
        val betaLeft = Point(
            initialBeta.x - 5.443333f,
            initialBeta.y - 4.2866664f
        )

        val gammaRight = Point(
            initialGamma.x - 12.476666f,
            initialGamma.y + 1.4933333f
        )
        val gammaLeft = Point(
            initialGamma.x + 9.113334f,
            initialGamma.y - 1.09f
        )

        val linePath = Path()
        linePath.moveTo(alpha.x, alpha.y)
        // Here the incoming handle at beta is betaLeft and the outgoing one is betaRight, the
        // reverse of drawBigContentLayer's pairing.
        linePath.cubicTo(
            alphaRight.x,
            alphaRight.y,
            betaLeft.x,
            betaLeft.y,
            initialBeta.x,
            initialBeta.y
        )
        linePath.cubicTo(
            betaRight.x,
            betaRight.y,
            gammaLeft.x,
            gammaLeft.y,
            initialGamma.x,
            initialGamma.y
        )
        linePath.cubicTo(
            gammaRight.x,
            gammaRight.y,
            alphaLeft.x,
            alphaLeft.y,
            alpha.x,
            alpha.y
        )
        linePath.close()

        val scale = (width / 106.30334f) * 1.1f
        val matrix = Matrix()
        matrix.setScale(scale, scale, alpha.x, alpha.y)
        linePath.transform(matrix)

        canvas.drawPath(linePath, paint)
    }

    /**
     * The anchor sits at 10% of width, and y is height × base/value. Scale maps the 35.21 vertical
     * offset from alpha to beta to 1.1 × height: height 800 gives 800 / 35.21 × 1.1 ≈ 25.0.
     */
    private fun drawContentLayer(canvas: Canvas, paint: Paint) {
        // canvas dimensions
        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()

        // base point
        val baseX = width * 0.1f
        val baseY = (height * (aspectRatioBase / aspectRatioValue)).toInt()
        val initialPoint = Point(baseX, baseY.toFloat())

        // simple spline
        val initialLowerEndPoint = Point(initialPoint.x - 6.21f, initialPoint.y - 35.21f)
        val initialUpperEndPoint = Point(initialPoint.x + 19.716f, initialPoint.y - 16.251f)

        val alpha: Point = initialPoint
        val initialAlpha: Point = Point(alpha.x, alpha.y)
        val beta: Point = initialLowerEndPoint
        val initialBeta: Point = Point(beta.x, beta.y)
        val gamma: Point = initialUpperEndPoint
        val initialGamma: Point = Point(gamma.x, gamma.y)

        val alphaRight = Point(initialAlpha.x - 3.043f, initialAlpha.y - 2.225f)
        val alphaLeft = Point(initialAlpha.x + 2.223f, initialAlpha.y + 1.626f)

        val betaRight = Point(
            initialBeta.x + 2.164f,
            initialBeta.y - 0.33499998f
        )
        val betaLeft = Point(initialBeta.x - 3.42f, initialBeta.y + 0.53000003f)

        val gammaRight = Point(
            initialGamma.x - 0.31800002f,
            initialGamma.y - 2.0549998f
        )
        val gammaLeft = Point(initialGamma.x + .352f, initialGamma.y + 2.281f)

        val linePath = Path()
        linePath.moveTo(alpha.x, alpha.y)
        linePath.cubicTo(
            alphaRight.x,
            alphaRight.y,
            betaLeft.x,
            betaLeft.y,
            initialBeta.x,
            initialBeta.y
        )
        linePath.cubicTo(
            betaRight.x,
            betaRight.y,
            gammaRight.x,
            gammaRight.y,
            initialGamma.x,
            initialGamma.y
        )
        linePath.cubicTo(
            gammaLeft.x,
            gammaLeft.y,
            alphaLeft.x,
            alphaLeft.y,
            alpha.x,
            alpha.y
        )
        linePath.close()

        // The scale uses height rather than width, so this shape's size follows the view's height.
        val scale = (height / 35.21f) * 1.1f
        val matrix = Matrix()
        matrix.setScale(scale, scale, alpha.x, alpha.y)
        linePath.transform(matrix)

        canvas.drawPath(linePath, paint)
    }

    /**
     * Overrides dispatchDraw instead of onDraw because a ViewGroup skips onDraw by default, while
     * dispatchDraw always runs when children are drawn.
     */
    override fun dispatchDraw(canvas: Canvas) {
        // The Paint is built per frame and keeps the default FILL style, so the closed path is
        // painted solid in splineColor with anti-aliasing.
        val paint = Paint()
        paint.color = this.splineColor
        paint.flags = Paint.ANTI_ALIAS_FLAG
        this.splineType?.let {
            when (it) {
                SplineType.BRAND_LAYER -> {
                    this.drawBrandLayer(canvas, paint)
                    // The logo is only added for the brand layer and only on the first pass where
                    // showLogo is set.
                    if (this.showLogo && !this.alreadyAdded) {
                        this.addLogo()
                    }
                }
                SplineType.CONTENT_LAYER -> {
                    this.drawContentLayer(canvas, paint)
                }
                SplineType.BIG_CONTENT_LAYER -> {
                    this.drawBigContentLayer(canvas, paint)
                }
            }
        }
        // Calling super last draws the children over the spline.
        super.dispatchDraw(canvas)
    }
}
