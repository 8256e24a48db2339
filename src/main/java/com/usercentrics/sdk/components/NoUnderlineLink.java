package com.usercentrics.sdk.components;

import android.text.SpannableString;

import com.usercentrics.sdk.helpers.URLSpanNoUnderline;

public final class NoUnderlineLink {
    private final SpannableString link;

    /**
     * Constructor
     *
     * @param label String, the text to be linked
     * @param url String, the URL of the link
     * @param start Int, the point at which the span should begin
     * @param end Int, the point at which the span should end
     */
    public NoUnderlineLink(String label, String url, int start, int end) {
        this.link = new SpannableString(label);
        // start and end must lie within label with start <= end, or setSpan throws
        // IndexOutOfBoundsException.
        this.link.setSpan(new URLSpanNoUnderline(url), start, end, 0);
    }

    /**
     * Returns the Spannable String
     *
     * @return SpannableString, the linked text
     */
    public final SpannableString getLink() {
        return this.link;
    }
}
