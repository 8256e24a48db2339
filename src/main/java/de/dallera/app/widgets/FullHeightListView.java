package de.dallera.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A {@link ListView} instance that grows to the size of its content.
 */
public final class FullHeightListView extends ListView {

    public FullHeightListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Calculates if necessary the height needed to accommodate the child items of the list view and
     * sets these values for the view.
     *
     * @param widthMeasureSpec  width measure spec
     * @param heightMeasureSpec height measure spec
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Without an adapter, the measurement from super stands.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final ListAdapter listAdapter = this.getAdapter();

        if (listAdapter != null) {
            int totalHeight = 0;
            final int childCount = listAdapter.getCount();

            for (int i = 0; i < childCount; i++) {
                // Each row is built fresh, with no recycled view, and measured with unconstrained
                // height. Heights add up, so rows of 48, 48 and 60 px give 156. Every item is
                // inflated on each measure pass, so cost grows with the item count.
                final View listItem = listAdapter.getView(i, null, this);

                listItem.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }

            this.setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));
        }
    }
}
