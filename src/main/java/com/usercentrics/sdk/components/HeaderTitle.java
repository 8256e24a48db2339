package com.usercentrics.sdk.components;

import android.content.Context;
import android.widget.TextView;

import com.usercentrics.sdk.Theme;
import com.usercentrics.sdk.utils.UIUtilsKt;

public final class HeaderTitle {
    private Context context;
    private String text;
    private TextView titleView;
    private final int layoutPadding;

    /**
     * Constructor
     *
     * @param context Context the context
     * @param text String the text to be displayed on the view
     */
    public HeaderTitle(Context context, String text) {
        this.context = context;
        this.text = text;
        this.titleView = new TextView(context);
        // This gives 16 units of padding on the left, top and right, and 8 below.
        this.layoutPadding = UIUtilsKt.getIntPixels(context, 16);
        this.titleView.setText(this.text);
        this.titleView.setTypeface(Theme.INSTANCE.getFontBold());
        this.titleView.setTextColor(Theme.INSTANCE.getFontColorPalette().getPrimary());
        // Unit 2 is sp.
        this.titleView.setTextSize(2, Theme.INSTANCE.getTitleSize());
        this.titleView.setPadding(this.layoutPadding, this.layoutPadding, this.layoutPadding, UIUtilsKt.getIntPixels(context, 8));
    }

    /**
     * Get the TextView used for rendering the title be put in the view
     *
     * @return TextView, the title TextView
     */
    public final TextView getTitleView() {
        return this.titleView;
    }

    /**
     * Set a new value for the View's TextView
     *
     * @param textView TextView, The new view
     */
    public final void setTitleView(TextView textView) {
        // A replacement view gets none of the styling above. updateText then writes to the new
        // view.
        this.titleView = textView;
    }

    /**
     * Update the text of the title
     *
     * @param text String the new title text
     */
    public final void updateText(String text) {
        // This changes only the current view. The text field keeps its constructor value.
        this.titleView.setText(text);
    }
}
