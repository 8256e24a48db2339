/*
 * Shows a shipment's progress as five step buttons and five done markers, driven by the tracking
 * item's new-state number. bind first gives each button a click listener that opens a dialog with
 * that step's text, then setupState colors each button blue or grey and sets each marker by
 * comparing the state with the step number. The State enum pairs each step with its blue and grey
 * drawables.
 */
package de.dallera.app.adapters.tracking.viewholder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.R;
import de.dallera.app.models.TrackingItem;
import de.dallera.app.util.KotlinUtilKt;

public final class StateInfoViewHolder extends RecyclerView.ViewHolder {
    private final View view;

    /**
     * Steps in display order; STATE_n belongs to the button with id staten.
     */
    public enum State {
        STATE_1(R.drawable.ic_tracking_state_handover, R.drawable.ic_tracking_state_handover_grey),
        STATE_2(R.drawable.ic_tracking_state_transport, R.drawable.ic_tracking_state_transport_grey),
        STATE_3(R.drawable.ic_tracking_state_distribution, R.drawable.ic_tracking_state_distribution_grey),
        STATE_4(R.drawable.ic_tracking_state_delivery, R.drawable.ic_tracking_state_delivery_grey),
        STATE_5(R.drawable.ic_tracking_state_done, R.drawable.ic_tracking_state_done_grey);
        
        private final int blueImg;
        private final int greyImg;

        private State(int blueImg, int greyImg) {
            this.blueImg = blueImg;
            this.greyImg = greyImg;
        }

        public final int getBlueImg() {
            return this.blueImg;
        }

        public final int getGreyImg() {
            return this.greyImg;
        }
    }

    public StateInfoViewHolder(View view) {
        super(view);
        this.view = view;
    }

    public final View getView() {
        return this.view;
    }

    /**
     * Listeners are set again on every bind, replacing those from an earlier item when the holder
     * is recycled.
     */
    public final void bind(TrackingItem shipment) {
        ((ImageButton) this.view.findViewById(R.id.state1)).setOnClickListener(v -> showStateMessage(R.string.tracking_state_1));
        ((ImageButton) this.view.findViewById(R.id.state2)).setOnClickListener(v -> showStateMessage(R.string.tracking_state_2));
        ((ImageButton) this.view.findViewById(R.id.state3)).setOnClickListener(v -> showStateMessage(R.string.tracking_state_3));
        ((ImageButton) this.view.findViewById(R.id.state4)).setOnClickListener(v -> showStateMessage(R.string.tracking_state_4));
        ((ImageButton) this.view.findViewById(R.id.state5)).setOnClickListener(v -> showStateMessage(R.string.tracking_state_5));
        setupState(shipment.getNewState());
    }

    /**
     * Sets whichever drawable it is passed, grey ones included.
     */
    private final void setBlueImage(ImageButton button, int img) {
        button.setImageResource(img);
    }

    private final void setupState(int newState) {
        // For steps 1 to 4 the flag passed to hidden is true while newState is at most that step;
        // step 5 uses newState < 5, so all five flags are false only at 5. Example: newState 3
        // gives false for markers 1 and 2 and true for markers 3, 4 and 5.
        ImageView imageView = (ImageView) this.view.findViewById(R.id.state1Done);
        KotlinUtilKt.hidden(imageView, newState <= 1);
        ImageView imageView2 = (ImageView) this.view.findViewById(R.id.state2Done);
        KotlinUtilKt.hidden(imageView2, newState <= 2);
        ImageView imageView3 = (ImageView) this.view.findViewById(R.id.state3Done);
        KotlinUtilKt.hidden(imageView3, newState <= 3);
        ImageView imageView4 = (ImageView) this.view.findViewById(R.id.state4Done);
        KotlinUtilKt.hidden(imageView4, newState <= 4);
        ImageView imageView5 = (ImageView) this.view.findViewById(R.id.state5Done);
        KotlinUtilKt.hidden(imageView5, newState < 5);
        // Steps 1 to 4 turn blue once newState reaches them, but step 5 only at exactly 5; with
        // newState 3, buttons 1 to 3 are blue and 4 and 5 grey, and a value of 0 or less leaves
        // every button grey.
        int state1 = newState >= 1 ? State.STATE_1.getBlueImg() : State.STATE_1.getGreyImg();
        int state2 = newState >= 2 ? State.STATE_2.getBlueImg() : State.STATE_2.getGreyImg();
        int state3 = newState >= 3 ? State.STATE_3.getBlueImg() : State.STATE_3.getGreyImg();
        int state4 = newState >= 4 ? State.STATE_4.getBlueImg() : State.STATE_4.getGreyImg();
        int state5 = newState == 5 ? State.STATE_5.getBlueImg() : State.STATE_5.getGreyImg();
        ImageButton imageButton = (ImageButton) this.view.findViewById(R.id.state1);
        setBlueImage(imageButton, state1);
        ImageButton imageButton2 = (ImageButton) this.view.findViewById(R.id.state2);
        setBlueImage(imageButton2, state2);
        ImageButton imageButton3 = (ImageButton) this.view.findViewById(R.id.state3);
        setBlueImage(imageButton3, state3);
        ImageButton imageButton4 = (ImageButton) this.view.findViewById(R.id.state4);
        setBlueImage(imageButton4, state4);
        ImageButton imageButton5 = (ImageButton) this.view.findViewById(R.id.state5);
        setBlueImage(imageButton5, state5);
    }

    /**
     * Opens a modal dialog titled "Status" with the step's text; back presses and outside taps do
     * not close it, only the OK button, whose null listener just dismisses it.
     */
    private final void showStateMessage(int stringId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.view.getContext());
        builder.setTitle("Status");
        builder.setMessage(stringId);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.show();
    }
}
