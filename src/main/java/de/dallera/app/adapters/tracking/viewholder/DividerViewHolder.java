/*
 * Holds a divider row's view without binding any data; ShipmentListRecycler skips it when binding,
 * and SwipeToDeleteCallback gives it no swipe.
 */
package de.dallera.app.adapters.tracking.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class DividerViewHolder extends RecyclerView.ViewHolder {
    private final View view;

    public DividerViewHolder(View view) {
        super(view);
        this.view = view;
    }

    public final View getView() {
        return this.view;
    }
}
