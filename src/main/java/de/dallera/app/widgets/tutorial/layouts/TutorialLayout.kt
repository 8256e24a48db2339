/*
 * Hosts a tutorial overlay in the activity's content view: the constructors build an overlay frame
 * and an info frame, and a separate dimmer layer that is shown on the content view right away but
 * kept invisible. show() attaches this layout, then shows both frames inside it. The reveal
 * methods run circular animations centred on the info frame's light-bulb or next-arrow controls.
 * exitReveal and stop end in removeFrames, which stops all three frames and detaches this layout.
 * Reveals run only on Lollipop and newer; on older versions exitReveal removes the frames at once.
 */
package de.dallera.app.widgets.tutorial.layouts

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.os.Build
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import de.dallera.app.widgets.tutorial.shapes.OverlayShape
import de.dallera.app.widgets.tutorial.util.AnchorPoint

class TutorialLayout : FrameLayout {
    private val activity: Activity
    private lateinit var contentView: ViewGroup
    private lateinit var infoFrame: InfoFrameLayout
    private lateinit var overlayFrame: OverlayFrameLayout
    /**
     * Separate layer attached straight to contentView rather than to this layout, and invisible
     * until enterDimmerReveal.
     */
    private lateinit var dimmer: OverlayFrameLayout
    /**
     * Set to true by the first drawOverlays call and never reset.
     */
    private var isFirstDrawing = false

    /**
     * The dimmer is shown on contentView and hidden here, so it exists before show() is ever
     * called.
     */
    constructor(activity: Activity) : super(activity) {
        this.activity = activity
        this.infoFrame = InfoFrameLayout(activity)
        this.overlayFrame = OverlayFrameLayout(activity)
        contentView = activity.window.decorView.findViewById(Window.ID_ANDROID_CONTENT)
        dimmer = OverlayFrameLayout(activity)
        dimmer.show(contentView)
        dimmer.visibility = View.INVISIBLE
    }

    /**
     * Same as the other constructor, except that the info and overlay frames receive the fragment;
     * the dimmer is built without it.
     */
    constructor(activity: Activity, parentFragment: Fragment) : super(activity) {
        this.activity = activity
        this.infoFrame = InfoFrameLayout(activity, parentFragment)
        this.overlayFrame = OverlayFrameLayout(activity, parentFragment)
        contentView = activity.window.decorView.findViewById(Window.ID_ANDROID_CONTENT)
        dimmer = OverlayFrameLayout(activity)
        dimmer.show(contentView)
        dimmer.visibility = View.INVISIBLE
    }

    /**
     * Each access returns a new listener object that unregisters itself on its first global layout
     * pass, so each registration fires once.
     */
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
            get() = object : ViewTreeObserver.OnGlobalLayoutListener{
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }

    /**
     * The cast needs a non-null ViewGroup parent; Kotlin throws on a null cast, which is why
     * stop() checks the parent before calling this.
     */
    private fun removeFrames() {
        overlayFrame.stop()
        infoFrame.stop()
        dimmer.stop()

        (parent as ViewGroup).removeView(this)
    }

    fun drawOverlays(overlays: List<OverlayShape>) {
        overlayFrame.drawOverlays(overlays)
        if (!isFirstDrawing) {
            isFirstDrawing = true
        }
    }

    internal fun enterDimmerReveal() {
        dimmer.visibility = View.VISIBLE
        // The position is shifted by half the arrow's width and height, e.g. (200, 400) with a
        // 40x40 arrow gives a centre of (220, 380).
        val nextArrowPosition = infoFrame.nextArrowPosition
        nextArrowPosition[0] += infoFrame.nextArrowWidth / 2
        nextArrowPosition[1] -= infoFrame.nextArrowHeight / 2
        val cx = nextArrowPosition[0]
        val cy = nextArrowPosition[1]
        val width = width
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The radius grows from 100 to this layout's width over 1000 ms. When it starts, a 500
            // ms fade from 0.8 to 0 alpha runs on the dimmer, and fillAfter keeps it at 0
            // afterwards.
            val reveal = ViewAnimationUtils.createCircularReveal(dimmer, cx, cy, 100f, width.toFloat())
            reveal.duration = 1000
            reveal.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    val alphaAnimation = AlphaAnimation(0.8f, 0f)
                    alphaAnimation.duration = 500
                    alphaAnimation.fillAfter = true
                    dimmer.startAnimation(alphaAnimation)
                }
            })
            reveal.start()
        }

    }

    internal fun enterReveal() {
        val lightBulbPosition = infoFrame.lightBulbPosition
        lightBulbPosition[0] += infoFrame.lightBulbWidth / 2
        lightBulbPosition[1] -= infoFrame.lightBulbHeight / 2
        val cx = lightBulbPosition[0]
        val cy = lightBulbPosition[1]
        // The end radius is the longer side, e.g. 1920 for a 1080x1920 layout.
        val maxWidth = Math.max(width, height)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val reveal = ViewAnimationUtils.createCircularReveal(this, cx, cy, 0f, maxWidth.toFloat())
            reveal.duration = 500
            // The circle starts at radius 0, so this layout appears inside a growing circle over
            // 500 ms.
            setVisibility(View.VISIBLE)
            reveal.start()
        }
    }

    internal fun exitReveal() {
        val lightBulbPosition = infoFrame.lightBulbPosition
        lightBulbPosition[0] += infoFrame.lightBulbWidth / 2
        lightBulbPosition[1] -= infoFrame.lightBulbHeight / 2
        val cx = lightBulbPosition[0]
        val cy = lightBulbPosition[1]
        val width = width
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This shrinks from the layout's width to 0; the frames are only removed in
            // onAnimationEnd, so the layout stays attached while it shrinks.
            val reveal = ViewAnimationUtils.createCircularReveal(this, cx, cy, width.toFloat(), 0f)
            reveal.duration = 500
            reveal.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    removeFrames()
                }
            })
            reveal.start()
        } else {
            // Without the animation API, removal happens immediately.
            removeFrames()
        }
    }

    /**
     * Redraws both frames and this layout; the dimmer is not redrawn here.
     */
    fun invalidateAll() {
        infoFrame.invalidate()
        overlayFrame.invalidate()
        invalidate()
    }

    internal fun nextReveal() {
        val nextArrowPosition = infoFrame.nextArrowPosition
        nextArrowPosition[0] += infoFrame.nextArrowWidth / 2
        nextArrowPosition[1] -= infoFrame.nextArrowHeight / 2
        val cx = nextArrowPosition[0]
        val cy = nextArrowPosition[1]
        val maxWidth = Math.max(width, height)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Unlike enterReveal, this animates only overlayFrame, so the new step's overlays grow
            // out from the next arrow.
            val reveal = ViewAnimationUtils.createCircularReveal(overlayFrame, cx, cy, 0f, maxWidth.toFloat())
            reveal.duration = 500
            setVisibility(View.VISIBLE)
            reveal.start()
        }
    }

    fun setInstructionAnchor(instructionAnchor: AnchorPoint) {
        infoFrame.setInstructionAnchor(instructionAnchor)
    }

    fun setOnExitListener(onExitTutorialListener: View.OnClickListener) {
        infoFrame.setOnExitListener(onExitTutorialListener)
    }

    fun setOnNextListener(onNextStepListener: View.OnClickListener) {
        infoFrame.setOnNextListener(onNextStepListener)
    }

    fun setOnTutorialTouchListener(listener: View.OnTouchListener?) {
        infoFrame.setOnTouchListener(listener)
    }

    fun show() {
        val windowLocation = IntArray(2)
        contentView.getLocationOnScreen(windowLocation)

        val layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.setMargins(0, 0, 0, 0)
        // MATCH_PARENT with zero margins makes this layout cover the whole content view.
        this.contentView.addView(this, layoutParams)

        // This layout must already be attached when the frames are shown inside it.
        this.overlayFrame.show(this)
        this.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

        this.infoFrame.show(this)

    }

    /**
     * The touch listener is cleared first. With no parent (never shown, or already removed), the
     * info frame is not stopped and the parent cast is skipped.
     */
    fun stop() {
        setOnTutorialTouchListener(null)
        if (parent != null) {
            removeFrames()
        } else {
            overlayFrame.stop()
            dimmer.stop()
        }
    }

    /**
     * Text and listener setters only forward to the info frame.
     */
    fun updateInstruction(instruction: String) {
        infoFrame.updateInstruction(instruction)
    }

    fun updateTitle(title: String) {
        infoFrame.updateTitle(title)
    }
}
