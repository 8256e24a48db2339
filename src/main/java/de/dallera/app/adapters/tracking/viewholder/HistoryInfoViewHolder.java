/*
 * Shows one shipment status as a time line and a message line, or a default hint when no status is
 * given. bind chooses between the two and writes into the historyTime and historyMessage text
 * views.
 */
package de.dallera.app.adapters.tracking.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.R;
import de.dallera.app.models.gson.shipments.ShipmentStatus;

public final class HistoryInfoViewHolder extends RecyclerView.ViewHolder {
    private final View view;

    public HistoryInfoViewHolder(View view) {
        super(view);
        this.view = view;
    }

    public final View getView() {
        return this.view;
    }

    /**
     * Fills both fields from string resources: the hint title goes into the time field and the
     * no-tracking-items warning into the message field.
     */
    private final void showDefaultHistoryText() {
        TextView textView = (TextView) this.view.findViewById(R.id.historyTime);
        textView.setText(this.view.getResources().getString(R.string.title_hint));
        TextView textView2 = (TextView) this.view.findViewById(R.id.historyMessage);
        textView2.setText(this.view.getResources().getString(R.string.tracking_no_tracking_items_warning));
    }

    public final void bind(ShipmentStatus status) {
        // A present status fills both fields and returns early; a null status falls through to the
        // default texts.
        if (status != null) {
            TextView textView = (TextView) this.view.findViewById(R.id.historyTime);
            textView.setText(status.formattedDate());
            TextView textView2 = (TextView) this.view.findViewById(R.id.historyMessage);
            textView2.setText(status.getMessage());
            return;
        }
        showDefaultHistoryText();
    }
}
