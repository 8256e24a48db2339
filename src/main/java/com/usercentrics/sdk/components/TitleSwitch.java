/*
 * Builds one horizontal row with a title on the left and, optionally, a switch at the far end, and
 * exposes it through getContainer. The title's width is fixed from the screen width minus the room
 * reserved for the switch, so showSwitch has to be assigned before that width is computed. A user
 * tap on the switch passes the row's id and the switch's new checked state to switchHandler. A
 * locked row shows a switch that is forced on and disabled.
 */
package com.usercentrics.sdk.components;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.usercentrics.sdk.Theme;
import com.usercentrics.sdk.utils.UIUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class TitleSwitch {
    private final Context context;
    private FlexboxLayout container;
    /**
     * Read by getTextWidth to decide whether to reserve space for the switch.
     */
    private final boolean showSwitch;

    public TitleSwitch(Context context, final String id, String title, boolean checked, boolean locked, boolean showSwitch, final Function2<? super String, ? super Boolean, Unit> switchHandler) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(switchHandler, "switchHandler");
        this.context = context;
        // Must be assigned before getTextWidth is called a few lines below; otherwise the title
        // would be sized as if no switch were present.
        this.showSwitch = showSwitch;
        this.container = new FlexboxLayout(context);
        int intPixels = UIUtilsKt.getIntPixels(context, 10);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.setMargins(0, intPixels, 0, intPixels);
        this.container.setLayoutParams(layoutParams);
        // FlexboxLayout constants: direction 0 is ROW, align 2 is CENTER, and justify 3 is
        // SPACE_BETWEEN, which pushes the switch to the right edge.
        this.container.setFlexDirection(0);
        this.container.setAlignItems(2);
        this.container.setJustifyContent(3);
        TextView textView = new TextView(context);
        textView.setText(title);
        textView.setWidth(getTextWidth());
        Theme theme = Theme.INSTANCE;
        textView.setTypeface(theme.getFontRegular());
        textView.setTextColor(theme.getFontColorPalette().getPrimary());
        textView.setTextSize(2, theme.getBodySize());
        this.container.addView(textView);
        if (showSwitch) {
            final SwitchCompat createSwitch = new Switch(context).createSwitch(Boolean.FALSE);
            // Locked overrides the checked argument, so the switch always reads on, and because it
            // is disabled the user cannot change it.
            if (locked) {
                createSwitch.setChecked(true);
                createSwitch.setEnabled(false);
            } else {
                createSwitch.setChecked(checked);
            }
            // CompoundButton toggles itself before calling the click listener, so isChecked
            // already holds the new state; programmatic setChecked calls do not reach this
            // listener.
            createSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    switchHandler.invoke(id, Boolean.valueOf(createSwitch.isChecked()));
                }
            });
            this.container.addView(createSwitch);
        }
    }

    /**
     * Screen width minus two 16-unit margins, and, when the switch is shown, minus 50 units for
     * the switch and 12 for the gap. For example, with a 1080-pixel screen and getIntPixels giving
     * 48, 150 and 36, the result is 1080 − 96 − 150 − 36 = 798, or 984 without a switch.
     */
    private final int getTextWidth() {
        Resources resources = this.context.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "context.resources");
        return ((((resources.getDisplayMetrics().widthPixels - (UIUtilsKt.getIntPixels(this.context, 16) * 2)) - (this.showSwitch ? UIUtilsKt.getIntPixels(this.context, 50) : 0)) - (this.showSwitch ? UIUtilsKt.getIntPixels(this.context, 12) : 0)));
    }

    public final FlexboxLayout getContainer() {
        return this.container;
    }

    /**
     * Replaces only the field; the title and switch built in the constructor stay inside the
     * previous container.
     */
    public final void setContainer(FlexboxLayout container) {
        Intrinsics.checkNotNullParameter(container, "<set-?>");
        this.container = container;
    }
}
