/*
 * Builds the Android views for a two-column table, styled from the shared Theme singleton: row
 * containers with drawn backgrounds, bold header cells, regular text cells, and a "decision" cell
 * that pairs a colored ring dot with a label. Every cell is as wide as half of getTableWidth,
 * which is the screen width minus fixed margins and paddings. Each cell is padded by
 * setColumnPadding according to whether it is column 1 or 2. The row and cell factories return
 * views that are not attached to each other, so putting cells into rows is left to whoever calls
 * them.
 */
package com.usercentrics.sdk.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.usercentrics.sdk.Theme;
import com.usercentrics.sdk.utils.UIUtilsKt;

import kotlin.jvm.internal.Intrinsics;

public final class TableKt {

    /**
     * Returns a regular-weight body text cell that is half the table width wide and wrap_content
     * (-2) high; gravity 16 is CENTER_VERTICAL and text-size unit 2 is sp, so the size scales with
     * the user's font setting.
     */
    public static final TextView getColumn(Context context, int column, String colText) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(colText, "colText");
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(getTableWidth(context) / 2, -2);
        TextView textView = new TextView(context);
        textView.setLayoutParams(layoutParams);
        textView.setGravity(16);
        textView.setText(colText);
        Theme theme = Theme.INSTANCE;
        textView.setTypeface(theme.getFontRegular());
        textView.setTextColor(theme.getFontColorPalette().getPrimary());
        textView.setTextSize(2, theme.getBodySize());
        setColumnPadding(context, column, textView);
        return textView;
    }

    /**
     * Always padded as column 1, whatever the text; the horizontal layout (orientation 0) holds
     * the dot first and the label second.
     */
    public static final LinearLayout getDecisionColumn(Context context, boolean accepted, String colText) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(colText, "colText");
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(getTableWidth(context) / 2, -2);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(0);
        linearLayout.setLayoutParams(layoutParams);
        setColumnPadding(context, 1, linearLayout);
        int intPixels = UIUtilsKt.getIntPixels(context, 12);
        int strokeWidth = UIUtilsKt.getIntPixels(context, 2);
        GradientDrawable gradientDrawable = new GradientDrawable();
        // Shape 1 is OVAL: a 12-unit circle filled with the background color and ringed by a
        // 2-unit stroke, using the accept color when accepted is true and the deny color
        // otherwise.
        gradientDrawable.setShape(1);
        gradientDrawable.setSize(intPixels, intPixels);
        Theme theme = Theme.INSTANCE;
        gradientDrawable.setColor(theme.getColorPalette().getBackground());
        gradientDrawable.setStroke(strokeWidth, accepted ? theme.getColorPalette().getConsentsAccept() : theme.getColorPalette().getConsentsDeny());
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(-2, -2);
        // The top offset of 7 is passed as raw pixels, while the right gap is converted through
        // getIntPixels like the other sizes.
        dotParams.setMargins(0, 7, UIUtilsKt.getIntPixels(context, 8), 0);
        TextView dotView = new TextView(context);
        dotView.setText(" ");
        // Fixing height and width to the same value as the drawable size keeps the background a
        // circle rather than stretching it to the text bounds.
        dotView.setHeight(intPixels);
        dotView.setWidth(intPixels);
        dotView.setBackground(gradientDrawable);
        dotView.setLayoutParams(dotParams);
        TextView labelView = new TextView(context);
        labelView.setGravity(16);
        labelView.setText(colText);
        labelView.setTypeface(theme.getFontRegular());
        labelView.setTextColor(theme.getFontColorPalette().getPrimary());
        labelView.setTextSize(2, theme.getBodySize());
        linearLayout.addView(dotView);
        linearLayout.addView(labelView);
        return linearLayout;
    }

    /**
     * Same sizing, gravity and padding as getColumn; the only difference is the bold font.
     */
    public static final TextView getHeaderColumn(Context context, int column, String headerText) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(headerText, "headerText");
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(getTableWidth(context) / 2, -2);
        TextView textView = new TextView(context);
        textView.setLayoutParams(layoutParams);
        textView.setGravity(16);
        textView.setText(headerText);
        Theme theme = Theme.INSTANCE;
        textView.setTypeface(theme.getFontBold());
        textView.setTextColor(theme.getFontColorPalette().getPrimary());
        textView.setTextSize(2, theme.getBodySize());
        setColumnPadding(context, column, textView);
        return textView;
    }

    /**
     * Shape 0 is RECTANGLE, filled and stroked with the same tertiary color, so the header row
     * shows as one solid band across its match_parent width.
     */
    public static final TableRow getHeaderRow(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(0);
        Theme theme = Theme.INSTANCE;
        gradientDrawable.setColor(theme.getFontColorPalette().getTertiary());
        gradientDrawable.setStroke(UIUtilsKt.getIntPixels(context, 1), theme.getFontColorPalette().getTertiary());
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(-1, -2);
        TableRow tableRow = new TableRow(context);
        tableRow.setLayoutParams(layoutParams);
        tableRow.setBackground(gradientDrawable);
        return tableRow;
    }

    /**
     * Later layers paint over earlier ones, and the insets are raw pixels (left, top, right,
     * bottom).
     */
    public static final TableRow getTableRow(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(-1, -2);
        Theme theme = Theme.INSTANCE;
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{new ColorDrawable(theme.getFontColorPalette().getTertiary()), new ColorDrawable(theme.getColorPalette().getBackground()), new ColorDrawable(theme.getFontColorPalette().getTertiary()), new ColorDrawable(theme.getFontColorPalette().getTertiary()), new ColorDrawable(theme.getColorPalette().getBackground())});
        // Traced through all five layers, the visible result is a 4-pixel tertiary border on the
        // left, right and bottom edges, no top border, and the background color inside; layer 4
        // paints the interior over the tertiary layers beneath it.
        layerDrawable.setLayerInset(0, 0, 0, 4, 0);
        layerDrawable.setLayerInset(1, 4, 0, 0, 4);
        layerDrawable.setLayerInset(2, 4, 0, 0, 0);
        layerDrawable.setLayerInset(3, 4, 0, 4, 0);
        layerDrawable.setLayerInset(4, 4, 0, 4, 4);
        TableRow tableRow = new TableRow(context);
        tableRow.setLayoutParams(layoutParams);
        tableRow.setBackground(layerDrawable);
        return tableRow;
    }

    /**
     * Width left for the two columns: screen pixels minus two 16-unit margins, minus a fixed 10
     * pixels, minus two 12-unit paddings. For example, if getIntPixels gives 48 for 16 and 36 for
     * 12, a 1080-pixel screen yields 1080 − 96 − 10 − 72 = 902, so each cell is 451 wide.
     */
    private static final int getTableWidth(Context context) {
        Resources resources = context.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "context.resources");
        return (resources.getDisplayMetrics().widthPixels - (UIUtilsKt.getIntPixels(context, 16) * 2)) - 10
                - (UIUtilsKt.getIntPixels(context, 12) * 2);
    }

    // Column 1 gets half padding on its right side, column 2 on its left side.
    private static final void setColumnPadding(Context context, int column, View view) {
        int intPixels = UIUtilsKt.getIntPixels(context, 12);
        // A column other than 1 or 2 leaves the view's padding unchanged; top and bottom always
        // get the full amount, and the halving truncates, e.g. 35 becomes 17.
        if (column == 1) {
            view.setPadding(intPixels, intPixels, intPixels / 2, intPixels);
        } else if (column == 2) {
            view.setPadding(intPixels / 2, intPixels, intPixels, intPixels);
        }
    }
}
