/*
 * Shows a launch screen that, when the version name stored in SharedPreferences differs from the
 * one this code writes, walks the user through onboarding pages not yet marked as seen; otherwise
 * it finishes at once. onCreate fills activePages from the seen-flags and wires the radio-button
 * indicator, the ViewPager and the abort button. onResume then either paints a radial gradient and
 * runs the intro, outro and feature-in animation chain, or calls finishSplashScreen. Swipes mark
 * pages as seen, crossfade two stacked ImageViews and move the indicator. onDestroy stores the
 * current version so later launches skip the pages.
 */
package de.dallera.app

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import de.dallera.app.fragments.tracking.TrackingListFragment
import de.dallera.app.util.LayoutUtil
import de.dallera.app.util.ResultCode
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Random

class SplashScreenActivity : AppCompatActivity() {
    private var pagerAdapter: PagerAdapter? = null
    /**
     * Maps a zero-based pager position to its page; setupActivePages fills keys 0..n-1 in order,
     * and the adapter, the indicator and the image crossfade all look pages up by position.
     */
    private var activePages: MutableMap<Int, FeatureScreenPages>? = HashMap()
    /**
     * Flips on each setImageForPosition call and decides which of the two stacked image views is
     * on top.
     */
    private var areFeaturesImagesInProperOrder: Boolean = false
    /**
     * Set as a side effect of every needToShowFeatureScreens call; true while no version name has
     * been stored yet.
     */
    private var wasFirstUse: Boolean = false
    private var gradientFeatureBackground: View? = null
    /**
     * Safe top inset of a display cutout; stays 0 below API 28 or when the screen has no cutout.
     */
    private var saveAreaTopInset: Int = 0

    /**
     * Reads the display size through getSize, i.e. the area available to the app, and recomputes
     * it on each read.
     */
    private val appSize: Point
        get() {
            val display = windowManager!!.defaultDisplay
            val sizeOfApp = Point()
            display.getSize(sizeOfApp)
            return sizeOfApp
        }

    /**
     * Weighted splash choices with an image and gradient colours. The weights of the undated
     * entries add up to 100 (50+18+14+10+5+3+0). Each dated entry weighs 100, so while its window
     * is open it gets about half of the total of 200.
     */
    private enum class SplashScreen constructor(internal var image: Int, internal var startColor: String, internal var endColor: String, internal var weight: Int, startDateText: String? = null, endDateText: String? = null) {
        TEDDY(R.drawable.splash_teddy, "#E66301", "#9F2A06", 50),
        GIFT(R.drawable.splash_gift, "#6CC25F", "#1B6818", 18),
        PAINTING(R.drawable.splash_painting, "#B03D9A", "#6A1E5B", 14),
        VASE(R.drawable.splash_vase, "#E27C94", "#6A1626", 10),
        JELLY(R.drawable.splash_jelly, "#C7163B", "#630611", 5),
        SHIRTS(R.drawable.splash_shirts, "#F98B2A", "#B12703", 3),
        EASTERN(R.drawable.splash_eastern, "#5ADA5D", "#0F731B", 100, "12.03.2018 00:00:00", "01.04.2018 00:00:00"),
        CHRISTMAS(R.drawable.splash_christmas, "#D40527", "#77071D", 100, "04.12.2017 00:00:00", "26.12.2017 00:00:00"),
        FEATURE(R.drawable.feature_phone, "#0099DA", "#004785", 0);

        internal var startDate: Date? = null
        internal var endDate: Date? = null
        internal var isPromo: Boolean = false

        /**
         * Uses strict before/after checks against the current time; both callers test isPromo
         * first, so the non-null assertions only run on entries whose two dates parsed.
         */
        private val isPromoRunning: Boolean
            get() {
                val now = Date()
                return startDate!!.before(now) && endDate!!.after(now)
            }

        /**
         * Entries without date texts get null dates and isPromo false, so they are always
         * eligible.
         */
        init {
            this.startDate = parseDate(startDateText)
            this.endDate = parseDate(endDateText)
            this.isPromo = this.startDate != null && this.endDate != null
        }

        /**
         * Parses with a German-locale pattern; on a ParseException it prints the stack trace and
         * returns null, and the entry is then treated as having no date window.
         */
        private fun parseDate(dateText: String?): Date? {
            if (dateText == null) {
                return null
            }
            val sdf = SimpleDateFormat("dd.MM.yyyy hh:mm:ss", Locale.GERMANY)
            var date: Date? = null
            try {
                date = sdf.parse(dateText)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return date
        }

        companion object {
            private val VALUES = Collections.unmodifiableList(Arrays.asList(*SplashScreen.values()))
            /**
             * Computed once when the companion initialises, while getRandomScreen re-checks each
             * promo window on every call.
             */
            private val SIZE: Int = SplashScreen.sumWeights()
            private val RANDOM = Random()

            private fun sumWeights(): Int {
                return VALUES
                        .filter { !it.isPromo || it.isPromoRunning }
                        .sumBy { it.weight }
            }

            /**
             * Draws rand in [0, SIZE) and walks the eligible entries, adding up weights and
             * picking the entry whose range (acc, acc+weight] contains rand. With no promo running
             * and rand 60, TEDDY covers 1..50, so acc becomes 50 and GIFT (51..68) is returned.
             * FEATURE's weight of 0 gives an empty range. A rand that matches no range, such as 0,
             * returns the TEDDY default.
             */
            internal fun getRandomScreen(): SplashScreen {
                val rand = RANDOM.nextInt(SIZE)
                var acc = 0
                var result = TEDDY
                for (splashScreen in VALUES) {
                    if (!splashScreen.isPromo || splashScreen.isPromoRunning) {
                        if (rand > acc && rand <= acc + splashScreen.weight) {
                            result = splashScreen
                            break
                        }
                        acc += splashScreen.weight
                    }
                }
                return result
            }
        }
    }

    
    /**
     * The order matters: activePages must be filled before the indicator and the pager read it,
     * and setImageForPosition(0) loads the first page's drawable.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.splash_main)
        hideSoftKeys()
        gradientFeatureBackground = findViewById<FrameLayout>(R.id.contentView)

        HermesApplication.forceOrientation(this)
        if (needToShowFeatureScreens()) {
            setupActivePages()
            if (hasActivePages()) {
                setupPageIndicator()
                setupSlidePager()
                setupOnAbortAction()
                setImageForPosition(0)
            }
        }
    }

    /**
     * rootWindowInsets is only available once the view is attached, so the pager's top padding is
     * set here on API 28 and above.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (Build.VERSION.SDK_INT >= 28) {
            val cutout = window.decorView.rootWindowInsets.displayCutout
            saveAreaTopInset = cutout?.safeInsetTop ?: 0
            findViewById<ViewPager>(R.id.featurePager).setPadding(0, saveAreaTopInset, 0, 0)
        }
    }

    /**
     * Runs on every destroy, so the next launch sees a matching version and skips the pages even
     * if they were not all viewed.
     */
    override fun onDestroy() {
        super.onDestroy()
        saveCurrentVersion()
    }

    private fun setFeatureScreenGradient() {
        setGradient(gradientFeatureBackground!!, SplashScreen.FEATURE.startColor, SplashScreen.FEATURE.endColor)
    }

    /**
     * The radial radius is half the width in tablet mode and half the height otherwise, with 100dp
     * as the fallback when the height is not positive. On a 1080x1920 phone this gives a radius of
     * 960 px, centred at 50% across and 60% down.
     */
    private fun setGradient(view: View, color1: String, color2: String) {

        val colors = intArrayOf(
                Color.parseColor(color1),
                Color.parseColor(color2)
        )
        val gd = GradientDrawable()
        gd.gradientType = GradientDrawable.RADIAL_GRADIENT
        gd.colors = colors
        val appSize = appSize
        val radius = if (appSize.y > 0)
            (if (isTabletMode) appSize.x else appSize.y) / 2
        else
            LayoutUtil.convertDPToPixel(this, 100)
        gd.gradientRadius = radius.toFloat() //it's the radius, with units.
        gd.setGradientCenter(0.5f, 0.6f)
        gd.shape = GradientDrawable.RECTANGLE
        // Before layout, the background view can still report a width and height of 0.
        gd.setSize(gradientFeatureBackground?.width ?: 0, gradientFeatureBackground?.height ?: 0)
        view.background = gd
    }

    private val isTabletMode: Boolean
        get() = resources.getBoolean(R.bool.tablet)

    /**
     * pageID is the suffix of the seen-flag key in SharedPreferences, and each page's resources
     * feed the pager fragment and the image views.
     */
    private enum class FeatureScreenPages constructor(val pageID: Int, val titleResID: Int, val textResID: Int, val drawableResID: Int) {
        PAGE_QR(0,
                R.string.onboarding_title_qr,
                R.string.onboarding_message_qr,
                R.drawable.ic_onboarding_qr
        ),
        PAGE_SHOP(1,
                R.string.onboarding_title_shop,
                R.string.onboarding_message_shop,
                R.drawable.ic_onboarding_shop
        ),
        PAGE_EDL(2,
                R.string.onboarding_title_edl,
                R.string.onboarding_message_edl,
                R.drawable.ic_onboarding_edl
        );

        companion object {
            fun count(): Int {
                return FeatureScreenPages.values().size
            }
        }
    }

    /**
     * Behaviour flag 1 resumes only the current fragment; each page gets a new fragment built from
     * the title and text strings of activePages at that position.
     */
    private inner class ScreenSlidePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, 1) {

        override fun getCount(): Int {
            return activePages?.size ?: 0
        }

        override fun getItem(position: Int): Fragment {
            return FeatureInfoPageFragment.getInstance(
                    getString(activePages?.get(position)?.titleResID ?: 0),
                    getString(activePages?.get(position)?.textResID ?: 0)
                    )
        }
    }

    /**
     * The check runs on every resume, so the gradient and the intro animation restart each time
     * the activity comes back while pages are still pending.
     */
    override fun onResume() {
        super.onResume()
        if (needToShowFeatureScreens()) {
            setFeatureScreenGradient()
            startSplashAnimation()
        } else {
            finishSplashScreen()
        }
    }

    /**
     * The result reports whether this was the first start, then the activity closes with an alpha
     * fade.
     */
    fun finishSplashScreen() {
        setResult(ResultCode.firstAppStart(wasFirstUse))
        finish()
        overridePendingTransition(R.animator.animation_alpha_in, R.animator.animation_alpha_out)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus)
            hideSoftKeys()
    }

    /**
     * The navigation bar is hidden only while feature screens are pending; the fullscreen,
     * stable-layout and immersive-sticky flags are always set, so bars swiped into view hide again
     * on their own.
     */
    private fun hideSoftKeys() {
        window.decorView.systemUiVisibility =
                (if (needToShowFeatureScreens())
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                else
                    0) or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    /**
     * Writes the version name asynchronously with apply; needToShowFeatureScreens compares against
     * this value.
     */
    private fun saveCurrentVersion() {
        val prefs = getSharedPreferences("appData", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        val versionName = "7.0.2"
        editor.putString("dalleRa_old_version_name_key", versionName)
        editor.apply()
    }

    /**
     * A null stored version means nothing has been recorded yet, which sets wasFirstUse; any other
     * mismatch still shows the pages.
     */
    internal fun needToShowFeatureScreens(): Boolean {
        val prefs = getSharedPreferences("appData", Context.MODE_PRIVATE)
        val oldVersion = prefs.getString("dalleRa_old_version_name_key", null)
        wasFirstUse = oldVersion == null
        return "7.0.2" != oldVersion
    }

    private fun startSplashAnimation() {
        val display = windowManager!!.defaultDisplay
        val size = Point()
        display.getSize(size)
        startIntroAnimation(size)
    }



    /**
     * True only when at least one page is pending and position 0 is not the home page ID.
     */
    private fun hasActivePages(): Boolean {
        val activePageCount = activePages?.size ?: 0
        return activePageCount > 0
                && activePages?.get(0)?.pageID != HOME_PAGE_ID
    }

    private fun isPageSeenByUser(pageID: Int): Boolean {
        return isPageSeenByUser(this, pageID)
    }

    /**
     * Packs the unseen pages into consecutive keys. If QR is already seen, the result is {0: SHOP,
     * 1: EDL}. Existing keys are overwritten, not cleared.
     */
    private fun setupActivePages(): Boolean {
        if (activePages == null) {
            activePages = HashMap()
        }
        val pages = FeatureScreenPages.values()
        var screenNumber = 0
        for (page in pages) {
            if (!isPageSeenByUser(page.pageID)) {
                activePages!![screenNumber] = page
                screenNumber++
            }
        }
        return hasActivePages()
    }

    /**
     * Adds one RadioButton per active page with an 8dp left margin, using the home drawable for
     * the home page ID, then checks the first button.
     */
    private fun setupPageIndicator() {
        val pageCount = activePages?.size ?: 0
        for (pageNumber in 0 until pageCount) {
            findViewById<RadioGroup>(R.id.featureRadioButtonGroup).addView(RadioButton(this), pageNumber)
            (findViewById<RadioGroup>(R.id.featureRadioButtonGroup).getChildAt(pageNumber) as RadioButton).setButtonDrawable(
                    if (activePages!![pageNumber]?.pageID == HOME_PAGE_ID)
                        R.drawable.shape_small_radio_button_home
                    else
                        R.drawable.shape_small_radio_button)
            (findViewById<RadioGroup>(R.id.featureRadioButtonGroup).getChildAt(pageNumber).layoutParams as ViewGroup.MarginLayoutParams).leftMargin = LayoutUtil.convertDPToPixel(this, 8)
        }
        setPageIndicatorChecked(0)
    }

    private fun setupSlidePager() {
        // The pager stays invisible until startFeatureInAnimation slides it in.
        val pager = findViewById<ViewPager>(R.id.featurePager)
        pager.visibility = View.INVISIBLE
        pagerAdapter = ScreenSlidePagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.featurePager).adapter = pagerAdapter
        findViewById<ViewPager>(R.id.featurePager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // A zero offset means the page has settled fully in view; this fires repeatedly
                // while the page rests, rewriting the same flag.
                if (isScreenLockedInFullPosition(positionOffset, positionOffsetPixels)) {
                    val pageID = activePages?.get(position)?.pageID ?: -1
                    markPageAsSeen(pageID)
                }
            }

            // Crossfades to the new page's image and moves the indicator to it.
            override fun onPageSelected(position: Int) {
                setImageForPosition(position)
                setPageIndicatorChecked(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            private fun isScreenLockedInFullPosition(positionOffset: Float, positionOffsetPixels: Int): Boolean {
                return positionOffset == 0f && positionOffsetPixels == 0
            }
        })
    }

    /**
     * The abort button flags the tracking list as updated before closing the splash screen.
     */
    private fun setupOnAbortAction() {
        if (findViewById<ImageButton>(R.id.abortFeatureButton) != null) {
            findViewById<ImageButton>(R.id.abortFeatureButton).setOnClickListener {
                setAppUpdateFlagForTrackingList()
                closeFeatureScreen()
            }
        }
    }

    private fun closeFeatureScreen() {
        finishSplashScreen()
    }

    /**
     * The home ID closes the screen after one second. Any other ID stores a true flag, for example
     * under "FeatureInfoScreenActivity.page.v2.1" for the shop page.
     */
    private fun markPageAsSeen(pageID: Int) {
        if (pageID == HOME_PAGE_ID) {
            Handler().postDelayed({ closeFeatureScreen() }, 1000)
        } else {
            val prefs = getSharedPreferences("appData", Context.MODE_PRIVATE)
            prefs.edit()
                    .putBoolean(PAGE_INFO_KEY + pageID, true)
                    .apply()
        }
    }

    /**
     * The new drawable goes into the view that is not on top. The top view fades to 0 over 750 ms,
     * while the other is set to 0 at once and then fades to 1 over 750 ms. The zero-delay posts
     * run on the next pass of the message loop, and flipping the flag swaps the roles for the next
     * call.
     */
    private fun setImageForPosition(position: Int) {
        val topImage: ImageView
        val temporaryImage: ImageView

        if (areFeaturesImagesInProperOrder) {
            topImage = findViewById(R.id.tempFeatureImage)
            temporaryImage = findViewById(R.id.featureImage)
        } else {
            topImage = findViewById(R.id.featureImage)
            temporaryImage = findViewById(R.id.tempFeatureImage)
        }
        temporaryImage.setImageResource(activePages?.get(position)?.drawableResID ?: 0)

        val alphaDisappear = topImage.animate().alpha(0f)
        alphaDisappear.duration = 750L

        val postDelayInMS = 0L
        topImage.postDelayed({
            temporaryImage.animate()
                    .alpha(0f)
                    .setDuration(0L)

            temporaryImage.postDelayed({
                temporaryImage.animate()
                        .alpha(1f)
                        .setDuration(750L)
            }, 0L)
        }, postDelayInMS)
        areFeaturesImagesInProperOrder = !areFeaturesImagesInProperOrder
    }

    /**
     * Checks only the button at the given position; RadioGroup unchecks its other buttons itself.
     * Returns early if the layout has no such group.
     */
    private fun setPageIndicatorChecked(position: Int) {
        if (findViewById<RadioGroup>(R.id.featureRadioButtonGroup) == null) {
            return
        }
        if (findViewById<RadioGroup>(R.id.featureRadioButtonGroup).childCount > 0) {
            for (descender in 0 until findViewById<RadioGroup>(R.id.featureRadioButtonGroup).childCount) {
                if (descender == position
                        && findViewById<RadioGroup>(R.id.featureRadioButtonGroup).getChildAt(descender) is RadioButton) {
                    (findViewById<RadioGroup>(R.id.featureRadioButtonGroup).getChildAt(descender) as RadioButton)
                            .isChecked = true
                }
            }
        }
    }

    /**
     * Moves the images 1.5 screen widths right, the pager one width right, the indicator two
     * heights down and the abort button one height up. All five run together with the default
     * duration, pushing the views off screen.
     */
    private fun startIntroAnimation(point: Point) {
        val featureFadeInAnimation = ObjectAnimator.ofFloat(findViewById<View>(R.id.featureImage), "x", point.x * 1.5f)

        val twinFadeInAnimation = ObjectAnimator.ofFloat(findViewById<View>(R.id.tempFeatureImage), "x", point.x * 1.5f)
        val pagerFromRightAnimation = ObjectAnimator.ofFloat(findViewById<View>(R.id.featurePager), "x", point.x.toFloat())
        val radioButtonsAnimation = ObjectAnimator.ofFloat(findViewById<View>(R.id.featureRadioButtonGroup), "y", (point.y * 2).toFloat())

        val abortFeatureButtonAnimation = ObjectAnimator.ofFloat(findViewById<View>(R.id.abortFeatureButton), "y", (-point.y).toFloat())

        val introAnimatorSet = AnimatorSet()

        introAnimatorSet.play(featureFadeInAnimation).with(twinFadeInAnimation).with(pagerFromRightAnimation).with(radioButtonsAnimation).with(abortFeatureButtonAnimation)

        introAnimatorSet.addListener(getIntroAnimationListener(point))
        introAnimatorSet.start()
    }

    /**
     * Re-checks the version when the intro ends, then waits 250 ms before the outro.
     */
    private fun getIntroAnimationListener(point: Point): Animator.AnimatorListener {
        return object : Animator.AnimatorListener {
            override fun onAnimationEnd(animator: Animator) {
                if (!needToShowFeatureScreens()) {
                    finishSplashScreen()
                    return
                }
                Handler().postDelayed({
                    startOutroAnimation(point)
                }, 250L)
            }

            override fun onAnimationStart(animator: Animator) {
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }
        }
    }

    /**
     * Starts a set with no child animators; its end listener moves the chain on to the next step.
     */
    internal fun startOutroAnimation(point: Point) {
        val outroAnimatorSet = AnimatorSet()

        outroAnimatorSet.addListener(getOutroAnimationListener())
        outroAnimatorSet.start()
    }

    /**
     * Finishes when nothing is pending; otherwise it slides the feature views in.
     */
    private fun getOutroAnimationListener(): Animator.AnimatorListener {
        return object : Animator.AnimatorListener {
            override fun onAnimationEnd(animator: Animator) {
                if (!needToShowFeatureScreens() || !hasActivePages()) {
                    finishSplashScreen()
                } else {
                    startFeatureInAnimation()
                }
            }

            override fun onAnimationStart(animator: Animator) {
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }
        }
    }

    /**
     * Brings the images and the pager back to x=0 over 500 ms, and the indicator to
     * getRadioGroupHeight and the abort button to y=24 px over 750 ms. Because neither play chain
     * has before/after links, all five animations start together.
     */
    private fun startFeatureInAnimation() {
        val featureFadeOutAnimation = ObjectAnimator.ofFloat(findViewById<View>(R.id.featureImage), "x", 0f)
                .setDuration(500)
        val tempFeatureFadeOutAnimation = ObjectAnimator.ofFloat(findViewById<View>(R.id.tempFeatureImage), "x", 0f)
                .setDuration(500)
        val pagerFadeOutAnimation = ObjectAnimator.ofFloat(findViewById<View>(R.id.featurePager), "x", 0f)
                .setDuration(500)
        val radioButtonsAnimation = ObjectAnimator.ofFloat(findViewById<View>(R.id.featureRadioButtonGroup), "y", getRadioGroupHeight().toFloat())
                .setDuration(750)
        val abortFeatureButtonAnimation = ObjectAnimator.ofFloat(findViewById<View>(R.id.abortFeatureButton), "y", 24f)
                .setDuration(750)

        findViewById<ViewPager>(R.id.featurePager).visibility = View.VISIBLE

        val animationSet = AnimatorSet()
        animationSet.play(featureFadeOutAnimation).with(tempFeatureFadeOutAnimation)
        animationSet.play(pagerFadeOutAnimation).with(radioButtonsAnimation).with(abortFeatureButtonAnimation)
        animationSet.start()
    }

    /**
     * Uses the app height if it exceeds the real display height; otherwise it uses the real height
     * minus the group height minus 16dp. With a real height of 2220, a group height of 40 and
     * density 3, the result is 2220-40-48 = 2132.
     */
    private fun getRadioGroupHeight(): Int {
        val displaySize = Point()
        val appSize = Point()

        val display = windowManager!!.defaultDisplay
        display.getSize(appSize)
        display.getRealSize(displaySize)
        val result: Int
        result = if (appSize.y > displaySize.y) appSize.y else displaySize.y - findViewById<RadioGroup>(R.id.featureRadioButtonGroup).height - LayoutUtil.convertDPToPixel(this, 16)
        return result
    }

    /**
     * On the first page, back flags the tracking list and leaves through the default handler; on
     * later pages it steps the pager back one page.
     */
    override fun onBackPressed() {
        if (findViewById<ViewPager>(R.id.featurePager).currentItem == 0) {
            setAppUpdateFlagForTrackingList()
            super.onBackPressed()
        } else {
            findViewById<ViewPager>(R.id.featurePager).currentItem = findViewById<ViewPager>(R.id.featurePager).currentItem - 1
        }
    }

    /**
     * Writes into a preferences file named after the TrackingListFragment class.
     */
    private fun setAppUpdateFlagForTrackingList() {
        val preferences = getSharedPreferences(TrackingListFragment::class.java.name, Context.MODE_PRIVATE)
        preferences.edit().putBoolean("TrackingListFragment.app.updated", true).apply()
    }

    companion object {
        /**
         * Prefix of the per-page seen flags; the pageID is appended to it.
         */
        private const val PAGE_INFO_KEY = "FeatureInfoScreenActivity.page.v2."
        private const val HOME_PAGE_ID = 9689

        /**
         * A missing flag reads as false, so pages count as unseen until markPageAsSeen stores
         * them.
         */
        private fun isPageSeenByUser(activity: Activity, pageID: Int): Boolean {
            return activity.getSharedPreferences("appData", Context.MODE_PRIVATE)
                    .getBoolean(PAGE_INFO_KEY + pageID, false)
        }
    }
}
