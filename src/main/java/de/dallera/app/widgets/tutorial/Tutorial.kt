/*
 * Runs a step-by-step overlay tutorial over an activity by taking TutorialStep objects off the
 * front of a list one at a time. start optionally wraps the scroll view's only child in a vertical
 * LinearLayout with extra bottom space and registers a scroll listener, then shows the first step.
 * Each later step comes from a tap, a short touch or scrolling and goes through showNextStep,
 * which notifies listeners and updates the lazily created TutorialLayout. When the list runs out
 * or exit is tapped, stop puts the original scroll content back after a 250 ms delay and reports
 * FINISHED or CANCELED.
 */
package de.dallera.app.widgets.tutorial

import android.app.Activity
import android.graphics.Rect
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import de.dallera.app.HermesBaseActivity
import de.dallera.app.util.LayoutUtil
import de.dallera.app.widgets.tutorial.layouts.TutorialLayout

/**
 * Steps are consumed as they are shown, so the list must be mutable; a null list makes addStep
 * fail on its !! and makes showNextStep finish at once.
 */
class Tutorial @JvmOverloads constructor(
        private val activity: Activity,
        private val tutorialSteps: MutableList<TutorialStep>? = ArrayList()) {

    /**
     * Set before start: when present, it turns on content wrapping, scroll-driven redraws, touch
     * forwarding and scrolling of highlighted views into range.
     */
    var scrollView: ScrollView? = null
    /**
     * Decides which TutorialLayout constructor is used, so it only has an effect if set before the
     * layout is first created.
     */
    var parentFragment: Fragment? = null

    private val tutorialListeners = ArrayList<TutorialListener>()
    /**
     * Shared by the exit listener and the empty-list path in showNextStep, so only the first of
     * them calls stop.
     */
    private var alreadyInAction = false
    /**
     * Read once in init; the cast throws if the activity is not a HermesBaseActivity.
     */
    private val isTabletMode: Boolean

    /**
     * The scroll view's child taken out in start and put back in stop.
     */
    private var originalContent: View? = null
    private var tempContent: LinearLayout? = null
    private var currentStep: TutorialStep? = null
    private var tutorialLayout: TutorialLayout? = null
    private var onScrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    init {
        isTabletMode = (activity as HermesBaseActivity).isTabletMode
    }

    /**
     * Only called when scrollView is set, because isViewVisible dereferences it; overlays without
     * a view are skipped.
     */
    private fun checkVisibilityOfCurrentStep() {
        for (shape in currentStep!!.overlays) {
            val viewToHighlight = shape.viewToHighlight
            viewToHighlight?.let {
                isViewVisible(it)
            }
        }
    }

    private fun drawOverlays() {
        if (tutorialLayout == null) {
            initTutorialLayout()
        }
        tutorialLayout!!.drawOverlays(currentStep!!.overlays)
    }

    private fun getOnExitTutorialListener(): View.OnClickListener {
        return View.OnClickListener {
            if (alreadyInAction) {
                return@OnClickListener
            }

            alreadyInAction = true
            stop(TutorialEvent.CANCELED)
        }
    }

    private fun getOnNextStepListener(): View.OnClickListener {
        return View.OnClickListener { showNextStep() }
    }

    private fun getOnScrollListener(): ViewTreeObserver.OnScrollChangedListener {
        return ViewTreeObserver.OnScrollChangedListener { redrawCurrentStep() }
    }

    private fun getOnTouchListener(): View.OnTouchListener {
        return object : View.OnTouchListener {
            /**
             * Both axes must move at most 100 px between down and up for the touch to count as a
             * tap.
             */
            private val CLICK_ACTION_THRESHOLD = 100
            var startX = 0f
            var startY = 0f

            private fun isAClick(startX: Float, endX: Float, startY: Float, endY: Float): Boolean {
                val differenceX = Math.abs(startX - endX)
                val differenceY = Math.abs(startY - endY)
                return !(differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD)
            }

            /**
             * Down records the start point, and an up near it advances the tutorial.
             */
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = event.x
                        startY = event.y
                    }
                    MotionEvent.ACTION_UP -> {
                        val endX = event.x
                        val endY = event.y
                        if (isAClick(startX, endX, startY, endY)) {
                            showNextStep()
                        }
                    }
                }
                // Every event is also passed to the scroll view, so dragging over the overlay
                // still scrolls the content underneath.
                scrollView!!.onTouchEvent(event)
                return false
            }
        }
    }

    /**
     * The touch listener is only attached when a scroll view exists, because it forwards events to
     * it.
     */
    private fun initTutorialLayout() {
        tutorialLayout = if (parentFragment != null) {
            TutorialLayout(activity, parentFragment!!)
        } else {
            TutorialLayout(activity)
        }
        tutorialLayout!!.show()
        tutorialLayout!!.setOnNextListener(getOnNextStepListener())
        tutorialLayout!!.setOnExitListener(getOnExitTutorialListener())
        if (scrollView != null) {
            tutorialLayout!!.setOnTutorialTouchListener(getOnTouchListener())
        }
    }

    private fun isViewVisible(view: View): Boolean {
        val scrollBounds = Rect()
        val scrollLocation = IntArray(2)
        scrollView!!.getLocationInWindow(scrollLocation)
        scrollBounds.set(scrollLocation[0], scrollLocation[1],
                scrollLocation[0] + scrollView!!.width, scrollLocation[1] + scrollView!!.height)

        val viewLocation = IntArray(2)
        view.getLocationInWindow(viewLocation)
        val rect = Rect(viewLocation[0], viewLocation[1],
                viewLocation[0] + view.width, viewLocation[1] + view.height)

        // Example: scroll bottom 1000, view bottom 900, offset 256 gives bottom 100; 100 <= 256,
        // so it scrolls by 156, leaving the view's bottom 256 above the scroll view's bottom.
        val bottom = scrollBounds.bottom - rect.bottom
        val top = scrollBounds.top - rect.top
        val additionalOffset = 256
        val additionalOffsetTop = 16
        val offset = LayoutUtil.convertPixelToDP(activity, additionalOffset)
        val offsetTop = LayoutUtil.convertPixelToDP(activity, additionalOffsetTop)

        // The lower edge is checked first, so a view that is close to both edges is moved up. A
        // view above the top is scrolled back by top + offsetTop, for example top 50 with
        // offsetTop 16 scrolls by -66.
        if (bottom <= offset) {
            // Scrolling is posted with a 250 ms delay instead of being run at once.
            Handler().postDelayed({ scrollView!!.smoothScrollBy(0, (bottom - offset) * -1) }, 250)
            return false
        } else if (scrollBounds.top > rect.top) {
            // Hier UP mit Offset nach oben
            Handler().postDelayed({ scrollView!!.smoothScrollBy(0, (top + offsetTop) * -1) }, 250)
            return false
        }
        return true
    }

    /**
     * Runs on every scroll change, so the overlays follow the moved content.
     */
    private fun redrawCurrentStep() {
        updateTutorialText()
        tutorialLayout!!.invalidateAll()
    }

    /**
     * NEXT_STEP and CANCELED dereference currentStep, so they need a step to have been shown;
     * FINISHED does not.
     */
    private fun sendTutorialEvent(event: TutorialEvent) {
        for (listener in tutorialListeners) {
            when (event) {
                TutorialEvent.NEXT_STEP -> listener.onNextStep(currentStep!!)
                TutorialEvent.CANCELED -> listener.wasCanceled(currentStep!!)
                TutorialEvent.FINISHED -> listener.hasFinished()
            }
        }
    }

    private fun showNextStep() {
        if (tutorialSteps.isNullOrEmpty()) {
            if (alreadyInAction) {
                return
            }
            alreadyInAction = true
            stop(TutorialEvent.FINISHED)
            return
        }
        // Steps are removed, not indexed, so the same list cannot replay the tutorial.
        currentStep = tutorialSteps!!.removeAt(0)
        if (scrollView != null) {
            checkVisibilityOfCurrentStep()
        }

        sendTutorialEvent(TutorialEvent.NEXT_STEP)
        updateTutorialText()
        drawOverlays()
    }

    /**
     * The title is optional, but a step with a null instruction or anchor throws here.
     */
    private fun updateTutorialText() {
        if (tutorialLayout == null) {
            initTutorialLayout()
        }
        if (currentStep!!.title != null) {
            tutorialLayout!!.updateTitle(currentStep!!.title!!)
        }
        tutorialLayout!!.updateInstruction(currentStep!!.instruction!!)
        tutorialLayout!!.setInstructionAnchor(currentStep!!.instructionAnchor!!)
    }

    /**
     * Returns this so calls can be chained.
     */
    fun addStep(step: TutorialStep): Tutorial {
        tutorialSteps!!.add(step)
        return this
    }

    fun addTutorialListener(listener: TutorialListener): Boolean {
        return tutorialListeners.add(listener)
    }

    fun start() {
        if (scrollView != null) {
            val listener = getOnScrollListener()
            onScrollListener = listener
            scrollView!!.viewTreeObserver.addOnScrollChangedListener(listener)
            // A view can only have one parent, so the child is removed from the scroll view before
            // it is added to tempContent.
            originalContent = scrollView!!.getChildAt(0)
            scrollView!!.removeViewAt(0)
            tempContent = LinearLayout(activity)
            val layoutParamsMatchParent = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            tempContent!!.orientation = LinearLayout.VERTICAL
            tempContent!!.layoutParams = layoutParamsMatchParent
            val additionalSpaceView = LinearLayout(activity)
            additionalSpaceView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    LayoutUtil.convertPixelToDP(activity, 64))
            tempContent!!.addView(originalContent)
            tempContent!!.addView(additionalSpaceView)
            scrollView!!.addView(tempContent)
        }
        showNextStep()
    }

    /**
     * Both branches dismiss the layout and notify listeners. With a scroll view this is delayed by
     * 250 ms while the content is put back.
     */
    fun stop(event: TutorialEvent) {
        if (scrollView != null) {
            onScrollListener?.let { scrollView!!.viewTreeObserver.removeOnScrollChangedListener(it) }
            onScrollListener = null
            Handler().postDelayed({
                tutorialLayout?.stop()
                tempContent!!.removeAllViews()
                scrollView!!.removeViewAt(0)
                // Detaches originalContent from whatever parent it still has before it goes back
                // into the scroll view.
                if (originalContent!!.parent != null) {
                    if (originalContent!!.parent is ViewGroup) {
                        (originalContent!!.parent as ViewGroup).removeView(originalContent as View?)
                    }
                }
                scrollView!!.addView(originalContent)
                sendTutorialEvent(event)
            }, 250)
        } else {
            tutorialLayout?.stop()
            sendTutorialEvent(event)
        }
    }

    enum class TutorialEvent {
        NEXT_STEP,
        CANCELED,
        FINISHED
    }
}
