/*
 * Builds one row with a logo image at the start and, at the end, a group holding an optional
 * language spinner and an optional close icon. Everything is built in the constructor through
 * initialize, which is what sets the lateinit container and rightContainer. Language codes are
 * uppercased for display and lowercased again before being passed to updateLanguage. The
 * isDefaultSelection flag swallows the spinner's first selection callback, so setting the initial
 * language does not report a change.
 */
package com.usercentrics.sdk.containers

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner

import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.components.NDSpinner
import com.usercentrics.sdk.helpers.DownloadImageTask
import com.usercentrics.sdk.models.settings.UISettingsInterface
import com.usercentrics.sdk.utils.getIcon
import com.usercentrics.sdk.utils.getIntPixels

import android.graphics.drawable.GradientDrawable

internal class LogoLanguageContainer(
    appContext: Context,
    settings: UISettingsInterface,
    var closeIconHandler: (() -> Unit)?,
    var updateLanguage: (lang: String) -> Unit
) {
    lateinit var container: FlexboxLayout
    lateinit var rightContainer: LinearLayout
    var context: Context = appContext

    /**
     * True until the first onItemSelected call; while true, a selection is not forwarded to
     * updateLanguage.
     */
    private var isDefaultSelection =  true
    private val logoUrl: String? = settings.customization.logoUrl
    private val languagesList: List<String> = settings.language.available.map { it.toUpperCase() }
    /**
     * Uppercased like languagesList so getPosition can match it; if it is missing from the list,
     * getPosition returns -1.
     */
    private val selectedLanguage: String = settings.language.selected.toUpperCase()
    /**
     * A null setting counts as enabled, so the selector is shown.
     */
    private val shouldShowLanguage = settings.language.isSelectorEnabled ?: true

    // ---------------------------- INIT ------------------------------//

    init {
        this.initialize()
    }

    // ---------------------------- PRIVATE METHODS ------------------------------//

    // region ---------------------------- PRIVATE METHODS -- VIEWS CREATION ---------------------------- //

    private fun addCloseIcon(backToFirstLayer: () -> Unit) {
        val padding = context.getIntPixels(2)
        // Clicking the icon runs the handler passed in, which is closeIconHandler from initialize;
        // the 12 left margin spaces it from the language selector.
        val closeImage = getIcon(context, context.getIntPixels(24), "cross").also {
            it.layoutParams = (it.layoutParams as LinearLayout.LayoutParams).apply {
                setMargins(context.getIntPixels(12), 0, 0, 0)
            }
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    backToFirstLayer()
                }
            })
            it.setPadding(padding, padding, padding, padding)
        }
        rightContainer.addView(closeImage)
    }

    @SuppressLint("PrivateResource")
    private fun initialize() {
        val sidePadding = context.getIntPixels(16)

        // CONTAINER
        this.container = FlexboxLayout(context).also {
            it.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            it.flexDirection = FlexDirection.ROW
            it.justifyContent = JustifyContent.SPACE_BETWEEN
            it.alignItems = AlignItems.CENTER
            // This 16 on each side is the same amount getLogoMaxWidth subtracts from the screen
            // width.
            it.setPadding(sidePadding, 0, sidePadding, 0)
        }

        // RIGHT CONTAINER
        this.rightContainer = LinearLayout(context).also {
            it.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            it.orientation = LinearLayout.HORIZONTAL
        }

        // LOGO
        val logoParams = LinearLayout.LayoutParams(WRAP_CONTENT, context.getIntPixels(32)).also {
            it.gravity = Gravity.LEFT
        }
        val companyLogo = ImageView(context).also {
            it.layoutParams = logoParams
            it.scaleType = ImageView.ScaleType.FIT_START
            it.adjustViewBounds = true
            it.maxWidth = getLogoMaxWidth()
        }
        // With a null or blank url the ImageView stays empty but keeps its 32 height; otherwise
        // loading is handed to DownloadImageTask with the url.
        if (!logoUrl.isNullOrBlank()) {
            DownloadImageTask(companyLogo).execute(logoUrl)
        }

        // LANGUAGE SELECTOR
        if (shouldShowLanguage) {
            val languageBackground = GradientDrawable().also { background ->
                background.shape = GradientDrawable.RECTANGLE
                background.setColor(Theme.colorPalette.background)
                background.setStroke(context.getIntPixels(1), Theme.fontColorPalette.tertiary)
            }
            // Devices below Lollipop get 40 instead of 24.
            val languageHeight =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) context.getIntPixels(40)
                else context.getIntPixels(24)
            val languageLayout = LinearLayout(context).also {
                it.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, languageHeight)
                it.background = languageBackground
            }
            val dataAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, languagesList)
            val languageSelectorPosition = dataAdapter.getPosition(selectedLanguage)
            val languageSpinner = NDSpinner(context, Spinner.MODE_DIALOG).also {
                it.adapter = dataAdapter
                it.setSelection(languageSelectorPosition)
            }
            languageLayout.addView(languageSpinner)
            // Reset just before the listener is set, because the spinner reports the selection
            // made by setSelection above through this listener; without the flag that first report
            // would call updateLanguage with no user action.
            isDefaultSelection = true
            languageSpinner.onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    if (!isDefaultSelection) {
                        // Items are the uppercased codes, so a code is lowercased before it is
                        // passed on, and blank entries are ignored.
                        val language = dataAdapter.getItem(position)
                        language?.let {
                            if (it.isNotBlank()) {
                                updateLanguage(it.toLowerCase())
                            }
                        }
                    } else {
                        isDefaultSelection = false
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
            rightContainer.addView(languageLayout)
        }
        // CLOSE ICON
        closeIconHandler?.let {
            addCloseIcon(it)
        }

        // The logo goes first and rightContainer second; with SPACE_BETWEEN the logo sits at the
        // start and the group at the end.
        this.container.addView(companyLogo)
        this.container.addView(rightContainer)
    }

    /**
     * Limits the logo to half of the padded row, minus an 8 gap. Example: with widthPixels 1080,
     * getIntPixels(16) 48 and getIntPixels(8) 24, width is 1080 - 96 = 984 and the result is 492 -
     * 24 = 468.
     */
    private fun getLogoMaxWidth(): Int {
        val displayMetrics = context.resources.displayMetrics
        val width = displayMetrics.widthPixels - context.getIntPixels(16) * 2
        val rightMargin = context.getIntPixels(8)
        return (width/2) - rightMargin
    }

    // endregion
}
