package com.usercentrics.sdk.components;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.usercentrics.sdk.Theme;
import com.usercentrics.sdk.utils.UIUtilsKt;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Vertical list of titled sections, each followed by its views, with a divider after the title and
 * after every view.
 */
public final class ListView {
    private final Context context;
    private LinearLayout container;

    /**
     * Constructor
     *
     * @param context Context, the context
     * @param sections Map of String to List of View objects
     */
    public ListView(Context context, Map<String, ? extends List<? extends View>> sections) {
        this.context = context;
        this.container = new LinearLayout(context);
        this.container.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        // 1 is VERTICAL.
        this.container.setOrientation(1);
        addSections(sections);
    }

    private final void addSections(Map<String, ? extends List<? extends View>> map) {
        // Sections appear in the map's iteration order. Pass an ordered map such as LinkedHashMap
        // if the order matters.
        Iterator entryIterator = map.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIterator.next();
            String key = (String) entry.getKey();
            List<? extends View> views = (List) entry.getValue();
            String message = key + " = " + views;
            System.out.println(message);
            // Section title followed by a divider, then each view followed by a divider
            TextView title = createTitle(key);
            Divider divider = new Divider(this.context, 0);
            this.container.addView(title);
            this.container.addView(divider.getContainer());
            // An empty list still shows the title and one divider.
            Iterator viewIterator = views.iterator();
            while (viewIterator.hasNext()) {
                View view = (View) viewIterator.next();
                Divider divider2 = new Divider(this.context, 0);
                // addView throws IllegalStateException if the view already has a parent.
                this.container.addView(view);
                this.container.addView(divider2.getContainer());
            }
        }
    }

    private final TextView createTitle(String text) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        // Each title gets 16 units of space above and 8 below.
        layoutParams.setMargins(0, UIUtilsKt.getIntPixels(this.context, 16), 0, UIUtilsKt.getIntPixels(this.context, 8));
        TextView textView = new TextView(this.context);
        textView.setLayoutParams(layoutParams);
        textView.setText(text);
        textView.setTypeface(Theme.INSTANCE.getFontBold());
        textView.setTextColor(Theme.INSTANCE.getFontColorPalette().getPrimary());
        textView.setTextSize(2, Theme.INSTANCE.getBodySize());
        return textView;
    }

    /**
     * Get the container view
     *
     * @return LinearLayout, the container
     */
    public final LinearLayout getContainer() {
        return this.container;
    }

    /**
     * Set the container for the view
     *
     * @param linearLayout LinearLayout the container
     */
    public final void setContainer(LinearLayout linearLayout) {
        // Later updateItems calls clear and fill this new container, not the old one.
        this.container = linearLayout;
    }

    /**
     * Update the list sections
     *
     * @param sections Map of section titles to the views in each section
     */
    public final void updateItems(Map<String, ? extends List<? extends View>> sections) {
        // Clearing first detaches the previous views, so the same View instances can be passed
        // again without the parent exception and old rows do not remain.
        this.container.removeAllViews();
        addSections(sections);
    }
}
