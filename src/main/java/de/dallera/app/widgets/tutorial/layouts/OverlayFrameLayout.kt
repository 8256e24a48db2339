package de.dallera.app.widgets.tutorial.layouts

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import de.dallera.app.HermesBaseActivity
import de.dallera.app.widgets.tutorial.shapes.OverlayShape

class OverlayFrameLayout(private val activity: Activity) : FrameLayout(activity) {

    private var overlayCanvas: Canvas? = null
    private var overlayBitmap: Bitmap? = null
    private var overlayEraser: Paint? = null
    private var overlayShapes: List<OverlayShape> = ArrayList()

    private var fragment: Fragment? = null

    private val isTabletMode: Boolean = (activity as HermesBaseActivity).isTabletMode
    private var isDialog = false

    private var marginLeft = 0
    private var marginRight = 0
    private var marginTop = 0
    private var marginBottom = 0

    private var dialogDimmer: OverlayFrameLayout? = null


    /*
        Constructors
     */

    init {
        // Allocates a display-sized ARGB_8888 bitmap on every instance, at 4 bytes per pixel. For
        // example, 1080x1920 needs about 8.3 MB.
        initDrawingComponents()
    }

    constructor(context: Activity, fragment: Fragment) : this(context) {
        this.fragment = fragment
        this.isDialog = fragment is DialogFragment

        if (isDialog) {
            // This overlay sits inside the dialog's window, so a second, fragment-less overlay
            // dims the activity content behind the dialog. It is removed in onDetachedFromWindow.
            this.dialogDimmer = OverlayFrameLayout(activity)
            dialogDimmer!!.show(activity.window.decorView.findViewById(android.R.id.content))
        }
    }


    /*
        Private methods
     */

    private fun calculateMargins(view: ViewGroup, contentPosition: IntArray) {

        val fragmentPosition = IntArray(2)

        if (fragment != null && fragment!!.view != null) {
            val fragmentView: View? = fragment!!.view
            fragmentView!!.getLocationOnScreen(fragmentPosition)

            marginLeft = fragmentPosition[0]
            // The margins are the fragment's distance to each content edge. For example, content
            // at (0,72) sized 1080x1848 with the fragment filling it gives right 0, bottom 0 and
            // top 72 before the status bar is subtracted.
            marginRight = contentPosition[0] + view.width - (fragmentPosition[0] + fragmentView.width)
            marginTop = fragmentPosition[1]
            marginBottom = contentPosition[1] + view.height - (fragmentPosition[1] + fragmentView.height)

            // On Lollipop and above, phones subtract the status bar height from the top margin
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isTabletMode) {
                marginTop -= statusBarHeight
            }
        }
    }

    private val displaySize: Point
        /**
         * Returns size of device display in pixel
         *
         * @return new Point containing width and height of display in pixels
         */
        get() {
            val displaySize = Point()

            val resources = activity.resources
            displaySize.x = resources.displayMetrics.widthPixels
            displaySize.y = resources.displayMetrics.heightPixels
            return displaySize
        }

    private val statusBarHeight: Int
        get() {
            val res = resources
            // If the system dimen is not found, the height stays 0.
            val resourceId = res.getIdentifier("status_bar_height", "dimen", "android")
            var statusBarHeight = 0
            if (resourceId > 0) {
                statusBarHeight = res.getDimensionPixelSize(resourceId)
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !isTabletMode)
                // Before Lollipop, phones use twice the dimen.
                statusBarHeight *= 2
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && isTabletMode) {
                // Tablets keep the plain status bar height
            }

            return statusBarHeight
        }

    /**
     * Init paint objects needed for Canvas instance to work
     */
    private fun initDrawingComponents() {
        // Create overlay bitmap with screen size
        val displaySize = displaySize
        overlayBitmap = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888)
        overlayCanvas = Canvas(overlayBitmap!!)

        // Intialize overlayEraser (Creates an cutout within overlay)
        initEraser()
    }

    private fun initEraser() {
        overlayEraser = Paint()
        overlayEraser!!.color = COLOR_WHITE
        // CLEAR turns every pixel a shape covers transparent, cutting a hole in the dim layer. The
        // paint colour has no effect on the result.
        overlayEraser!!.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        overlayEraser!!.flags = Paint.ANTI_ALIAS_FLAG
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children are drawn first, so the dim layer ends up on top of them.
        super.dispatchDraw(canvas)

        // Clear bitmap for next drawing pass
        overlayBitmap!!.eraseColor(Color.TRANSPARENT)
        // 75% transparent background for overlay
        overlayCanvas!!.drawColor(COLOR_TRANSPARENT_BLACK_75)

        // Draw each shape to view
        for (overlayShape in overlayShapes) {
            // Each pass hands the current settings to every shape before it cuts its hole.
            overlayShape.isDialog = isDialog
            overlayShape.isTabletMode = isTabletMode
            overlayShape.statusBarHeight = statusBarHeight

            overlayShape.marginLeft = marginLeft
            overlayShape.marginTop = marginTop
            overlayShape.marginRight = marginRight
            overlayShape.marginBottom = marginBottom

            overlayShape.viewToHighlight(overlayShape.viewToHighlight)
            overlayShape.drawOnCanvas(overlayCanvas!!, overlayEraser!!)
        }

        canvas.drawBitmap(overlayBitmap!!, 0f, 0f, null)
    }


    /*
        Public methods
     */

    /**
     * Forces the View instance to draw the passed shape objects
     *
     * @param overlays overlay path objects to draw to view
     */
    fun drawOverlays(overlays: List<OverlayShape>?) {
        // A null or empty list leaves only the dim layer. The given list is stored as is.
        overlayShapes = if (overlays == null || overlays.isEmpty()) ArrayList() else overlays
        invalidate()
    }

    /*
        SuperClass events
     */

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        if (dialogDimmer != null) {
            dialogDimmer!!.stop()
        }
    }

    fun show(parent: ViewGroup) {
        val contentPosition = IntArray(2)
        val content = activity.window.decorView.findViewById<View>(android.R.id.content) as ViewGroup
        content.getLocationOnScreen(contentPosition)

        val params = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        params.setMargins(0, -contentPosition[1], 0, 0)

        // Margins are taken before attaching, and stay 0 if the fragment view does not exist yet.
        calculateMargins(content, contentPosition)

        if (isDialog) {
            // Index 1 puts the overlay above the fragment view's first child. Without a fragment
            // view the overlay is not attached at all.
            if (fragment != null && fragment!!.view != null)
                (fragment!!.view as ViewGroup).addView(this, 1, params)
        } else
            parent.addView(this, params)
    }

    /**
     * Resets the Overlay View and stops all drawings
     */
    fun stop() {
        // An overlay that was never attached gets no onDetachedFromWindow, so its dimmer goes here.
        if (parent == null) dialogDimmer?.stop()
        (parent as? ViewGroup)?.removeView(this)
        overlayCanvas = null
        // After this, dispatchDraw would fail, so the view must not be drawn again. stop() must
        // run only once.
        overlayBitmap!!.recycle()
    }

    companion object {
        private const val COLOR_WHITE = -0x1
        /**
         * Alpha 0xBF, which is 191 of 255, or about 75% opaque black.
         */
        private const val COLOR_TRANSPARENT_BLACK_75 = -0x41000000
    }
}
