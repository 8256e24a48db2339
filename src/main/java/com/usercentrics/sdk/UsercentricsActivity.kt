/*
 * Shows the SDK's built-in consent UI in its own Activity. start puts the settings id, user
 * options and optional font asset paths into an Intent. onCreate builds a full-screen FrameLayout
 * with a centered spinner, reads those extras, creates a Usercentrics instance that logs to
 * Logcat, and calls initialize. On success the spinner is replaced by the predefined UI, which
 * finishes the activity when dismissed. On failure the activity finishes. Back presses go to that
 * UI.
 */
package com.usercentrics.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.usercentrics.sdk.components.Loading
import com.usercentrics.sdk.controllers.MainViewController
import com.usercentrics.sdk.models.common.CustomAssets
import com.usercentrics.sdk.models.common.UserOptions

class UsercentricsActivity : Activity() {

    /**
     * Stays empty if the SETTINGS_ID extra is missing.
     */
    private var settingsID = ""
    private var userOptions: UserOptions? = null
    /**
     * Extra keys for the font asset paths. They match the literal keys that start writes.
     */
    private val FONT_REGULAR = "FONT_REGULAR"
    private val FONT_BOLD = "FONT_BOLD"

    @JvmSynthetic
    internal lateinit var loading: ProgressBar

    @JvmSynthetic
    internal lateinit var layout: FrameLayout

    @JvmSynthetic
    internal var ucInstance: Usercentrics? = null

    @JvmSynthetic
    internal var predefinedUI: MainViewController? = null

    @JvmSynthetic
    internal var customAssets: CustomAssets? = null

    private var isDebugMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layout = FrameLayout(this)
        loading = Loading(this)
        setupSimpleView()
        setContentView(layout)
        // This must run before the Usercentrics constructor, which uses the settingsID and
        // userOptions read from the intent.
        getCustomAssetsFromIntent()
        ucInstance = Usercentrics(settingsID, userOptions, this)
        val delegate = UsercentricsLoggerDelegate(
            { message, throwable -> Log.d("UsercentricsActivity", message, throwable) },
            { message, throwable -> Log.w("UsercentricsActivity", message, throwable) },
            { message, throwable -> Log.e("UsercentricsActivity", message, throwable) }
        )
        ucInstance?.setLoggerDelegate(delegate)
        showLoading()
        initializeSdk()
    }

    /**
     * There is no super call, so Back never closes the activity on its own. While predefinedUI is
     * still null, Back does nothing.
     */
    override fun onBackPressed() {
        this.predefinedUI?.onBackButtonPress()
    }

    companion object {

        fun start(
            context: Context,
            settingsID: String,
            userOptions: UserOptions,
            fontRegular: String? = null,
            fontBold: String? = null
        ) {
            val intent = Intent(context, UsercentricsActivity::class.java)
            intent.putExtra("SETTINGS_ID", settingsID)
            intent.putExtra("USER_OPTIONS", userOptions)
            // Fonts are passed only as a pair, and a single font is dropped.
            if (fontRegular != null && fontBold != null) {
                intent.putExtra("FONT_REGULAR", fontRegular)
                intent.putExtra("FONT_BOLD", fontBold)
            }
            context.startActivity(intent)
        }
    }

    private fun getCustomAssetsFromIntent() {
        settingsID = intent.getStringExtra("SETTINGS_ID") ?: ""
        intent.extras?.getParcelable<UserOptions>("USER_OPTIONS")?.let { userOptions = it }

        val fontFileRegular = intent.getStringExtra(FONT_REGULAR)
        val fontFileBold = intent.getStringExtra(FONT_BOLD)
        // Both paths must be non-blank, or customAssets stays null. createFromAsset loads the
        // files from the app's assets.
        if (!fontFileRegular.isNullOrBlank() && !fontFileBold.isNullOrBlank()) {
            val typeface = Typeface.createFromAsset(assets, fontFileRegular)
            val typefaceBold = Typeface.createFromAsset(assets, fontFileBold)
            this.customAssets = CustomAssets(typeface, typefaceBold)
        }
        // debugPrint output follows the options' debugMode flag. Missing options mean debug output
        // is off.
        isDebugMode = userOptions?.debugMode == true
    }

    @JvmSynthetic
    internal fun debugPrint(message: String) {
        if (isDebugMode) {
            println("[DEBUG]: $message")
        }
    }

    private fun initializeSdk() {
        this.ucInstance?.initialize({
            // Success
            Log.d("UsercentricsActivity", "ControllerId: ${this.ucInstance?.getControllerId()}")
            Log.d("UsercentricsActivity", "Initial Layer: ${it.initialLayer}")
            Log.d("UsercentricsActivity", "Variant: ${it.variant}")
            debugPrint("State: Initialized")

            this.predefinedUI = this.ucInstance?.getPredefinedUI(customAssets, dismissView = {
                finish()
            })
            // Replace the spinner with the predefined UI. Its dismissView callback finishes the
            // activity.
            layout.removeView(loading)
            layout.addView(predefinedUI)

        }, {
            // Failure
            Log.d("UsercentricsActivity", "Initialize Error: ${it.message}")
            debugPrint("State: Initialize Error")
            debugPrint("Error: ${it.message}")

            // On failure the activity closes without showing any consent UI.
            finish()
        })
    }

    private fun setupSimpleView() {
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.CENTER
        layout.layoutParams = params
        layout.fitsSystemWindows = true
    }

    private fun showLoading() {
        layout.addView(loading)
        // addView has already given the spinner FrameLayout params, so the cast holds. The spinner
        // is then centered.
        val params = loading.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.CENTER
        loading.layoutParams = params
    }
}
