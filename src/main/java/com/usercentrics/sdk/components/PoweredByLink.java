/*
 * Builds a centered, small TextView reading the label, a space, then the URL label, with the part
 * after the label as a tappable link without underline; updateLabels rebuilds that text on the
 * same view from new settings, leaving the style alone.
 */
package com.usercentrics.sdk.components;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.usercentrics.sdk.Theme;
import com.usercentrics.sdk.models.settings.PoweredBy;
import com.usercentrics.sdk.utils.UIUtilsKt;

public final class PoweredByLink {
    private final TextView container;

    /**
     * Constructor
     *
     * @param context Context the context
     * @param pbSettings PoweredBy the powered by settings
     */
    public PoweredByLink(Context context, PoweredBy pbSettings) {
        this.container = new TextView(context);
        String label = pbSettings.getLabel();
        String urlLabel = pbSettings.getUrlLabel();
        String url = pbSettings.getUrl();
        // With label "Powered by" and urlLabel "X", text is "Powered by X" and the span runs from
        // 10 to 12, so it covers " X", including the joining space.
        String text = label + " " + urlLabel;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.setMargins(0, UIUtilsKt.getIntPixels(context, 10), 0, 0);
        this.container.setLayoutParams(layoutParams);
        // Gravity 17 is center, both horizontally and vertically.
        this.container.setGravity(17);
        // The link movement method is what lets taps on the span open the link; without it the
        // span would only be styled text.
        this.container.setMovementMethod(LinkMovementMethod.getInstance());
        this.container.setText(new NoUnderlineLink(text, url, label.length(), text.length()).getLink());
        this.container.setTypeface(Theme.INSTANCE.getFontRegular());
        this.container.setTextColor(Theme.INSTANCE.getFontColorPalette().getSecondary());
        // The link color equals the plain text color, so the link stands out only by being
        // tappable.
        this.container.setLinkTextColor(Theme.INSTANCE.getFontColorPalette().getSecondary());
        this.container.setTextSize(2, Theme.INSTANCE.getTinySize());
    }

    /**
     * Get the link container view
     *
     * @return TextView the container
     */
    public final TextView getContainer() {
        return this.container;
    }

    /**
     * Update the link label and url
     *
     * @param newSettings PoweredBy the new powered by settings
     */
    public final void updateLabels(PoweredBy newSettings) {
        String label = newSettings.getLabel();
        String urlLabel = newSettings.getUrlLabel();
        String url = newSettings.getUrl();
        String text = label + " " + urlLabel;
        // Rebuilds the whole spannable from the new values; span bounds again come from the new
        // label's length.
        this.container.setText(new NoUnderlineLink(text, url, label.length(), text.length()).getLink());
    }
}
