/*
 * Adds a tap-to-clear icon at the right edge of a Material text field when the attribute at
 * position 0 of the ClearableEditText styleable is true. The attribute constructors read that flag
 * and only then call init. Init wires a gesture detector for taps and a text watcher that shows
 * the icon while the text is non-empty and the view is enabled. onTouchEvent feeds each touch to
 * the detector before the normal handling. A tap on the icon area empties the text, which in turn
 * makes the watcher hide the icon.
 */
package de.dallera.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.google.android.material.textfield.TextInputEditText;

import de.dallera.app.R;

/**
 * EditText that displays a clear button when text is present.
 */
public class ClearableEditText extends TextInputEditText {

    /**
     * Without attributes the flag cannot be read, so no clear icon or tap handling is set up.
     */
    public ClearableEditText(final Context context) {
        super(context);
    }

    public ClearableEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        if (this.isClearableEnabled(context, attrs)) {
            this.init();
        }
    }

    public ClearableEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        if (this.isClearableEnabled(context, attrs)) {
            this.init();
        }
    }

    private void init() {
        // The left, top and bottom drawables are captured once here and reapplied on every text
        // change, so drawables set on those sides after init are replaced by these.
        final Drawable[] compoundDrawables = this.getCompoundDrawables();
        final Drawable clearDrawable = ContextCompat.getDrawable(this.getContext(), R.drawable.ic_clear);

        this.tabGestureDetector = new GestureDetectorCompat(this.getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(@NonNull final MotionEvent event) {
                // A tap counts only right of the icon's left edge: with width 400, right padding
                // 16 and icon width 48, any x above 336. The vertical position is not checked, and
                // a disabled view ignores the tap.
                if ((clearDrawable != null) && (event.getX() > (ClearableEditText.this.getWidth() - ClearableEditText.this.getPaddingRight() - clearDrawable.getIntrinsicWidth())) && ClearableEditText.this.isEnabled()) {
                    // Clearing triggers onTextChanged, which removes the icon because the text is
                    // now empty.
                    ClearableEditText.this.setText("");

                    if (ClearableEditText.this.onClearListener != null) {
                        ClearableEditText.this.onClearListener.onTextCleared(ClearableEditText.this);
                    }

                    return true;
                } else {
                    return false;
                }
            }

        });

        this.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // Nothing to do here...
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // The icon shows only for non-empty text in an enabled view; otherwise the right
                // slot is set to null.
                final Drawable rightDrawable = (!TextUtils.isEmpty(ClearableEditText.this.getText()) && ClearableEditText.this.isEnabled()) ? clearDrawable : null;

                ClearableEditText.this.setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1], rightDrawable, compoundDrawables[3]);
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Nothing to do here...
            }

        });

        // Layout preview runs no text changes, so the icon is set here to be visible there.
        if (this.isInEditMode()) {
            this.setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1], clearDrawable, compoundDrawables[3]);
        }
    }

    private boolean isClearableEnabled(@Nullable final Context context, @Nullable final AttributeSet attrs) {
        if ((context != null) && (attrs != null)) {
            final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ClearableEditText);
            final int indexCount = attributes.getIndexCount();
            boolean isClearableEnabled = false;

            // Any attribute other than the one at styleable position 0 is ignored; when that one
            // is absent the flag stays false.
            for (int i = 0; i < indexCount; i++) {
                final int attrsId = attributes.getIndex(i);

                if (attrsId == 0) {
                    isClearableEnabled = attributes.getBoolean(attrsId, false);
                }
            }

            // The TypedArray must be recycled once the value is read and cannot be used
            // afterwards.
            attributes.recycle();

            return isClearableEnabled;
        } else {
            return false;
        }
    }

    /**
     * Stays null when the flag is off, which onTouchEvent checks.
     */
    private GestureDetectorCompat tabGestureDetector;

    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent event) {
        if (this.tabGestureDetector != null) {
            // The detector's result is ignored and super always runs, so a tap on the icon also
            // goes through the normal text-field touch handling.
            this.tabGestureDetector.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    public interface OnClearListener {

        /**
         * Called when the text has been cleared from this view.
         *
         * @param view the view that has been cleared
         */
        void onTextCleared(@NonNull final View view);

    }

    /**
     * Checked for null before each call.
     */
    private OnClearListener onClearListener;

}
