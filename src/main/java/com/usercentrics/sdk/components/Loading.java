/*
 * A progress bar sized to wrap its content, offset downward by top padding computed once through
 * getIntPixels at construction.
 */
package com.usercentrics.sdk.components;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.usercentrics.sdk.utils.UIUtilsKt;

public final class Loading extends ProgressBar {
    private final int topMargin;

    /**
     * Constructor
     *
     * @param context Context, the context
     */
    public Loading(Context context) {
        super(context);
        this.topMargin = UIUtilsKt.getIntPixels(context, 10);
        setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        // Padding rather than a margin, so the offset sits inside the bar's own bounds and needs
        // no parent layout params.
        setPadding(0, this.topMargin, 0, 0);
    }
}
