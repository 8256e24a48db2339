/*
 * Reapplies the button's own bounds whenever its size changes, so the image is fitted again to the
 * new size.
 */
package de.dallera.app.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Subclass of {@link AppCompatImageButton} that resets its frame whenever its size changes.
 */
public final class ResizableImageButton extends AppCompatImageButton {

    public ResizableImageButton(final Context context) {
        super(context);
    }

    public ResizableImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Passes the unchanged edges; setFrame on the image view reconfigures the drawable for the
        // current size.
        this.setFrame(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
    }

}
