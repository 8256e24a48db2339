/*
 * Wraps a TextInputLayout child in an inner frame and overlays a clear button on its edit text.
 * The constructor builds the frame first, then the addView override sends any TextInputLayout
 * child into that frame and picks up its edit text. If that edit text exists and does not use a
 * password transformation, a clear button is created once and a text watcher shows or hides it. A
 * click empties the text and notifies the optional OnClearListener.
 */
package de.dallera.app.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.content.res.AppCompatResources

import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout

import de.dallera.app.R
import de.dallera.app.util.LayoutUtil

/**
 * Implementation of a text input layout that wraps a [TextInputLayout] and overlays a button that erases
 * the text of its [editText].
 * Useful for EditText fields with a visible text content, not to be used with password fields!
 */
class ErasableTextInputLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private lateinit var textInputLayout: TextInputLayout
    private lateinit var inputFrame: FrameLayout
    private lateinit var clearImageButton: CheckableImageButton
    private var editText: EditText? = null
    private var clearDrawable: Drawable? = null
    private var onClearListener: OnClearListener? = null

    init {
        // Runs in the constructor, so inputFrame exists before inflation adds children through the
        // addView override that uses it.
        onCreateOverlayView(context)
    }

    /**
     * Sets up the frame that holds the text input and the clear button.
     * @param context current View context.
     */
    private fun onCreateOverlayView(context: Context) {
        orientation = VERTICAL
        setWillNotDraw(false)
        // The layout's drawable state follows its children, for example the inner edit text's
        // focus.
        setAddStatesFromChildren(true)
        clearDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_clear)
        inputFrame = FrameLayout(context)
        inputFrame.setAddStatesFromChildren(true)
        addView(inputFrame)
    }

    /**
     * Returns false when no edit text has been found yet.
     */
    private fun hasPasswordTransformation(): Boolean {
        editText?.let {
            return it.transformationMethod is PasswordTransformationMethod
        }
        return false
    }

    /**
     * Initializes the overlay button.
     */
    private fun init() {
        // Guards against adding a second button to inputFrame if another TextInputLayout child
        // arrives, but the text watcher is still attached each time.
        if (!::clearImageButton.isInitialized) {
            createClearButton()
        }
        setEditTextChangeAction()
    }

    /**
     * Creates the clear button if applicable. Passes the [EditText.setText] ("") configuration to the edit text .
     * Sets the clear button to be invisible.
     */
    private fun createClearButton() {
        clearImageButton = LayoutInflater.from(context).inflate(
                R.layout.button_text_input_password_icon,
                inputFrame,
                false
        ) as CheckableImageButton
        clearImageButton.setImageDrawable(clearDrawable)
        val icSize    = LayoutUtil.convertPixelToDP(context, 24)
        val rightSize = LayoutUtil.convertPixelToDP(context, 2)
        val topSize   = LayoutUtil.convertPixelToDP(context, 22)
        val paramsCIB = FrameLayout.LayoutParams(
                icSize, icSize,
                Gravity.RIGHT)
        // The gravity set here replaces the Gravity.RIGHT given to the constructor, pinning the
        // button to the top-right corner with the converted margins.
        with(paramsCIB) {
            gravity = Gravity.TOP or Gravity.RIGHT
            topMargin = topSize
            rightMargin = rightSize
        }
        inputFrame.addView(clearImageButton, paramsCIB)

        clearImageButton.setOnClickListener {
            // init only runs once editText is non-null, so this cannot be null. Setting ""
            // triggers onTextChanged, which hides the button again.
            editText!!.setText("")
            onClearListener?.let { listener ->
                listener.onTextCleared(this)
            }
        }
        // The button starts hidden even if the edit text already holds text; it appears only after
        // the first text change.
        clearImageButton.visibility = View.GONE
    }

    private fun setEditTextChangeAction() {
        editText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Shows the button only for non-empty text in an enabled, clickable field; for
                // example, a disabled field with text keeps it hidden.
                if(!TextUtils.isEmpty(editText!!.text) && editText!!.isEnabled && editText!!.isClickable)
                    clearImageButton.visibility = View.VISIBLE
                else
                    clearImageButton.visibility = View.GONE
            }
            override fun afterTextChanged(s: Editable) {}
        })
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        if (child is TextInputLayout) {
            textInputLayout = child
            inputFrame.addView(textInputLayout)
            // The frame takes the layout params declared for the TextInputLayout, and the
            // requested index is ignored.
            inputFrame.layoutParams = params
            editText = textInputLayout.editText
            if (!hasPasswordTransformation() && editText != null)
                init()
        } else {
            // Carry on adding the View...
            super.addView(child, index, params)
        }
    }

    /**
     * Called after the text is cleared, with this layout as the view.
     */
    interface OnClearListener {
        fun onTextCleared(view: View)
    }
}
