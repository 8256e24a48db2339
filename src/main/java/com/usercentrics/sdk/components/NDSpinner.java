/*
 * The four constructors only forward to the matching Spinner constructors; both setSelection
 * overloads share the same repeat-selection logic.
 */
package com.usercentrics.sdk.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Spinner that notifies its listener even when the already selected position is selected again.
 */
public final class NDSpinner extends Spinner {
    public NDSpinner(Context context) {
        super(context);
    }

    public NDSpinner(Context context, int mode) {
        super(context, mode);
    }

    public NDSpinner(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public NDSpinner(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public void setSelection(int position) {
        // The comparison has to run before super.setSelection, because afterwards the selected
        // position always equals the new one and every call would look like a repeat.
        boolean sameSelection = position == getSelectedItemPosition();
        super.setSelection(position);
        if (!sameSelection || getOnItemSelectedListener() == null) {
            return;
        }
        AdapterView.OnItemSelectedListener onItemSelectedListener = getOnItemSelectedListener();
        // For a repeated position the listener is called here, synchronously, with the current
        // selected view and id; a changed position is left to the listener notification that
        // Spinner performs itself.
        onItemSelectedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelection = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (!sameSelection || getOnItemSelectedListener() == null) {
            return;
        }
        AdapterView.OnItemSelectedListener onItemSelectedListener = getOnItemSelectedListener();
        onItemSelectedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
    }
}
