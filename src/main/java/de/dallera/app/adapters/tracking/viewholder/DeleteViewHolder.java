/*
 * Holds a row with a remove button whose taps are forwarded to the listener's onDeleteShipment.
 * The listener may be null, and then taps do nothing.
 */
package de.dallera.app.adapters.tracking.viewholder;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.R;
import de.dallera.app.adapters.tracking.interfaces.OnShipmentDetailActionListener;

public final class DeleteViewHolder extends RecyclerView.ViewHolder {
    private final OnShipmentDetailActionListener listener;
    private final View view;

    public DeleteViewHolder(View view, OnShipmentDetailActionListener listener) {
        super(view);
        this.view = view;
        this.listener = listener;
    }

    public final View getView() {
        return this.view;
    }

    public final OnShipmentDetailActionListener getListener() {
        return this.listener;
    }

    /**
     * Setting the click listener replaces any earlier one on removeBtn, so repeated binds leave a
     * single listener.
     */
    public final void bind() {
        ((Button) this.view.findViewById(R.id.removeBtn)).setOnClickListener(v -> {
            // The listener is read through the getter at tap time; a null listener makes the tap a
            // no-op.
            OnShipmentDetailActionListener actionListener = getListener();
            if (actionListener != null) {
                actionListener.onDeleteShipment();
            }
        });
    }
}
