/*
 * InfoFrameLayout is a clickable tutorial panel with a title, an exit icon in the top-right
 * corner, and an instruction row that holds hint text and a next arrow. show() attaches the panel
 * to a parent, or to the dialog fragment's own view, with margins worked out from on-screen
 * positions, and only then builds the child views. The listener setters, the text updates,
 * setInstructionAnchor and the position getters all dereference those children with !!, so they
 * must be called after show(). stop() detaches each child and then the panel itself.
 */
package de.dallera.app.widgets.tutorial.layouts

import android.app.Activity
import android.graphics.Rect
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import de.dallera.app.HermesBaseActivity
import de.dallera.app.R
import de.dallera.app.util.LayoutUtil
import de.dallera.app.widgets.tutorial.util.AnchorPoint

class InfoFrameLayout(private val activity: Activity) : FrameLayout(activity) {

    private var isDialog = false
    private var fragment: Fragment? = null

    /**
     * The cast fails at construction unless the activity is a HermesBaseActivity.
     */
    private val isTabletMode: Boolean = (activity as HermesBaseActivity).isTabletMode

    private var header: TextView? = null
    private var lightBulb: ImageButton? = null
    private var instructionLayout: LinearLayout? = null
    private var instructionText: TextView? = null
    private var nextArrow: ImageButton? = null

    /*
        Constructors
     */

    init {
        // A clickable view consumes the touches it receives, so taps on empty parts of the panel
        // do not reach the views underneath.
        isClickable = true
    }

    constructor(context: Activity, fragment: Fragment) : this(context) {
        this.fragment = fragment
        // isDialog is only set by this constructor, so the one-argument form always treats the
        // panel as a non-dialog with no fragment.
        this.isDialog = fragment is DialogFragment
    }

    /*
        Private methods
     */

    /**
     * Adds and initialize new tutorial components to layout
     */
    private fun addTutorialComponents() {
        // The instruction layout has to exist before the text and the arrow, because both are
        // added into it through !!. The text is added before the arrow, so the arrow ends up on
        // the right.
        createHeadline()
        createLightBulb()
        createInstructionLayout(AnchorPoint.TOP)
        createTutorialText()
        createNextArrow()
    }

    /**
     * Adds a new header tutorial view to the overlay
     */
    private fun createHeadline() {

        // Layout params
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP
        )
        // The header starts the converted 16 below the status bar. In dialogs statusBarHeight is
        // 0, so only the converted 16 applies.
        params.topMargin = pixelToDP(16) + statusBarHeight
        // Without a fragment the left margin is the converted 72. With a fragment it is the
        // converted 16.
        params.leftMargin = pixelToDP(if (fragment == null) 72 else 16)

        header = TextView(activity)
        header!!.text = activity.getText(R.string.fragment_title_tutorial)
        header!!.setTextColor(-0x16acf2)
        header!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        addView(header, params)
    }

    /**
     * Creates a new instruction layout frame which is put above the shapes view
     *
     * @param anchorPoint where frame is anchored (top or bottom)
     */
    private fun createInstructionLayout(anchorPoint: AnchorPoint) {
        val params = getInstructionLayout(anchorPoint)
        instructionLayout = LinearLayout(activity)
        instructionLayout!!.orientation = LinearLayout.HORIZONTAL
        addView(instructionLayout, params)
    }

    /**
     * Adds the lightbulb icon button in the top right corner, which is used
     * to exit the tutorial
     */
    private fun createLightBulb() {
        // Layout params
        val params = FrameLayout.LayoutParams(
            pixelToDP(24),
            pixelToDP(24),
            Gravity.RIGHT
        )
        params.topMargin = pixelToDP(16) + statusBarHeight
        params.rightMargin = pixelToDP(12)

        // Load icon to view
        lightBulb = ImageButton(activity)
        lightBulb!!.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.ic_lightbulb_on
            )
        )
        // Clearing the background leaves only the icon visible instead of the default button
        // frame.
        lightBulb!!.background = null
        addView(lightBulb, params)
    }

    /**
     * Creates a new "next" arrow icon which forces the next tutorial step
     */
    private fun createNextArrow() {
        // Layout params
        val params = LinearLayout.LayoutParams(pixelToDP(46), pixelToDP(30))
        // Bottom gravity keeps the arrow level with the last line when the instruction text wraps.
        params.gravity = Gravity.BOTTOM
        params.leftMargin = pixelToDP(4)

        nextArrow = ImageButton(activity)
        nextArrow!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tutorial_next))
        nextArrow!!.background = null
        instructionLayout!!.addView(nextArrow, params)
    }

    /**
     * Adds a hint text view, which is put inside the instructionLayout
     */
    private fun createTutorialText() {
        // Layout params
        val params = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)

        instructionText = TextView(activity)
        instructionText!!.setTextColor(-0x1)
        instructionText!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        // A width of 0 with weight 1 lets the text fill the row space left after the fixed-size
        // arrow.
        instructionLayout!!.addView(instructionText, params)
    }

    /**
     * Returns the LayoutParams of the frame "holding" the hint text
     *
     * @param anchorPoint alignment of instructionLayout (top or bottom)
     * @return new FrameLayout#LayoutParams
     */
    private fun getInstructionLayout(anchorPoint: AnchorPoint): LayoutParams {
        var params: LayoutParams? = null

        // TOP puts the row 64 below the status bar, which is under the header at 16. Any other
        // anchor pins the row 16 above the bottom edge.
        if (anchorPoint == AnchorPoint.TOP) {
            params = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP
            )
            params.topMargin = pixelToDP(64) + statusBarHeight
        } else {
            params = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            params.bottomMargin = pixelToDP(16)
        }
        params.leftMargin = pixelToDP(16)
        params.rightMargin = pixelToDP(16)

        return params
    }

    private val statusBarHeight: Int
        get() {
            val rect = Rect()
            // The top of the visible display frame is the height of the area covered by the status
            // bar at the top of the window.
            activity.window.decorView.getWindowVisibleDisplayFrame(rect)

            var statusBarHeight = rect.top

            // A dialog is laid out inside the fragment view, which sits below the status bar, so
            // no offset is applied.
            if (isDialog)
                statusBarHeight = 0

            return statusBarHeight
        }

    /*
        Helper methods
     */

    // Convert pixel to dp
    private fun pixelToDP(pixel: Int): Int {
        return LayoutUtil.convertPixelToDP(activity, pixel)
    }

    // Remove all tutorial components from view
    private fun removeViews() {
        (header!!.parent as ViewGroup).removeView(header)
        (lightBulb!!.parent as ViewGroup).removeView(lightBulb)
        (instructionText!!.parent as ViewGroup).removeView(instructionText)
        (nextArrow!!.parent as ViewGroup).removeView(nextArrow)
        (parent as ViewGroup).removeView(this)
    }

    /**
     * The size getters return 0 before show() has created the children. The position getters below
     * throw in that case instead.
     */
    val lightBulbHeight: Int
        get() = if (lightBulb != null) lightBulb!!.height else 0

    val lightBulbPosition: IntArray
        get() {
            val position = IntArray(2)
            lightBulb!!.getLocationOnScreen(position)
            return position
        }

    val lightBulbWidth: Int
        get() = if (lightBulb != null) lightBulb!!.width else 0

    val nextArrowHeight: Int
        get() = if (nextArrow != null) nextArrow!!.height else 0

    val nextArrowPosition: IntArray
        get() {
            val position = IntArray(2)
            nextArrow!!.getLocationOnScreen(position)
            return position
        }

    val nextArrowWidth: Int
        get() = if (nextArrow != null) nextArrow!!.width else 0

    /**
     * The layout is removed and re-added so that the new gravity and margins take effect.
     * Re-adding also places it last among the children.
     */
    fun setInstructionAnchor(instructionAnchor: AnchorPoint) {
        (instructionLayout!!.parent as ViewGroup).removeView(instructionLayout)
        val params = getInstructionLayout(instructionAnchor)
        addView(instructionLayout, params)
    }

    fun setOnExitListener(onExitTutorialListener: View.OnClickListener) {
        lightBulb!!.setOnClickListener(onExitTutorialListener)
    }

    fun setOnNextListener(onNextStepListener: View.OnClickListener) {
        nextArrow!!.setOnClickListener(onNextStepListener)
    }

    /**
     * The parent argument is ignored for dialogs, because the panel then goes into the fragment's
     * view.
     */
    fun show(parent: ViewGroup) {
        val params = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        val view = activity.window.decorView.findViewById<View>(android.R.id.content) as ViewGroup

        val contentPosition = IntArray(2)
        // contentPosition[1] is the content view's distance from the top of the screen, which the
        // non-dialog branch uses as a negative top margin.
        view.getLocationOnScreen(contentPosition)
        // The tablet and dialog layouts need the two-argument constructor and a created fragment
        // view, otherwise they throw.
        val fragmentView: View by lazy { this.fragment!!.view!! }

        // The lazy fragmentView is only read in the tablet and dialog branches. It throws there if
        // the fragment or its view is null.
        if (isDialog)
            params.setMargins(0, 0, 0, 0)
        else if (isTabletMode) {
            // In tablet mode the panel is fitted horizontally to the fragment. For example,
            // content width 1200 with the fragment at x 400 and width 800 gives a left margin of
            // 400 and a right margin of 1200 − 400 − 800 = 0.
            val fragmentPosition = IntArray(2)
            fragmentView.getLocationOnScreen(fragmentPosition)
            params.setMargins(
                fragmentPosition[0],
                -fragmentPosition[1],
                view.width - fragmentPosition[0] - fragmentView.width,
                0
            )
        } else
            params.setMargins(0, -contentPosition[1], 0, 0)

        // The panel is attached before addTutorialComponents runs, so the children are created in
        // a view that is already in the hierarchy.
        if (isDialog)
            (fragmentView as ViewGroup).addView(this, params)
        else
            parent.addView(this, params)

        addTutorialComponents()
    }

    fun stop() {
        // stop() requires a previous show(), because removeViews dereferences every child with !!
        // and also the panel's parent.
        removeViews()
    }

    fun updateInstruction(instruction: String) {
        instructionText!!.text = instruction
    }

    fun updateTitle(instruction: String) {
        // The parameter is named instruction, but it sets the header title.
        header!!.text = instruction
    }
}
