/*
 * Builds a single-row flexbox holding a one-line, ellipsized text and an 18-unit copy icon pushed
 * to the opposite ends; tapping the icon puts the text on the clipboard and shows a short toast.
 */
package com.usercentrics.sdk.components;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.usercentrics.sdk.Theme;
import com.usercentrics.sdk.utils.CommonUtilsKt;
import com.usercentrics.sdk.utils.UIUtilsKt;

public final class CopyView {
    private final Context context;
    private final FlexboxLayout container;

    /**
     * Constructor
     *
     * @param context Context, the context
     * @param text String, the text to be displayed in the view
     * @param topMargin Int, the top margin to be applied to the view
     */
    public CopyView(Context context, final String text, int topMargin) {
        this.context = context;
        this.container = new FlexboxLayout(context);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the row spans the parent's width and
        // wraps its content's height.
        FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(-1, -2);
        layoutParams.setMargins(0, topMargin, 0, 0);
        this.container.setLayoutParams(layoutParams);
        // 0 is a row direction, 3 places the two children at opposite ends with space between, and
        // 2 centers them vertically.
        this.container.setFlexDirection(0);
        this.container.setJustifyContent(3);
        this.container.setAlignItems(2);
        // The fixed text width comes from getTextWidth, which reads this.context, so the context
        // must be assigned before this line.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(getTextWidth(), -2);
        final TextView textView = new TextView(context);
        textView.setLayoutParams(layoutParams2);
        textView.setIncludeFontPadding(false);
        textView.setText(text);
        textView.setTypeface(Theme.INSTANCE.getFontRegular());
        textView.setTextColor(Theme.INSTANCE.getFontColorPalette().getPrimary());
        // Unit 2 means the body size is taken in scaled pixels.
        textView.setTextSize(2, Theme.INSTANCE.getBodySize());
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // One line, no wrapping and end ellipsizing together cut long text to a single line ending
        // in an ellipsis instead of growing the row.
        textView.setMaxLines(1);
        textView.setHorizontallyScrolling(true);
        ImageView icon = CommonUtilsKt.getIcon(context, UIUtilsKt.getIntPixels(context, 18), "copy");
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The text is read from the view at click time, so it copies whatever the view
                // shows then; a null clipboard service skips the copy but the toast still appears.
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService("clipboard");
                ClipData newPlainText = ClipData.newPlainText("text", textView.getText().toString());
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(newPlainText);
                }
                // Duration 0 is the short toast length.
                Toast.makeText(context, "Successfully copied to clipboard", 0).show();
            }
        });
        this.container.addView(textView);
        this.container.addView(icon);
    }

    /**
     * Calculate and get the text width considering margins and icon size
     *
     * @return Int the width of the text
     */
    private final int getTextWidth() {
        Resources resources = this.context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Screen width minus twice 16, then 18 and 35, all via getIntPixels; if these return 48,
        // 54 and 105 on a 1080-pixel screen, the result is 1080 - 96 - 54 - 105 = 825.
        return (displayMetrics.widthPixels - 
                        (UIUtilsKt.getIntPixels(this.context, 16) * 2)) - 
                        UIUtilsKt.getIntPixels(this.context, 18) - 
                        UIUtilsKt.getIntPixels(this.context, 35);
    }

    /**
     * Return the container for the main flexbox layout
     *
     * @return FlexboxLayout the container
     */
    public final FlexboxLayout getContainer() {
        return this.container;
    }
}
