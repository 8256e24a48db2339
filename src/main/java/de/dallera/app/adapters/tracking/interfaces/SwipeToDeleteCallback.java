/*
 * Swipe-only ItemTouchHelper callback that paints a red background, a top shadow and a delete icon
 * behind a row as it is swiped left, leaving onSwiped to subclasses. Dragging is refused through
 * onMove, and divider rows cannot be swiped because the row's view type is compared with the
 * divider layout id, matching ShipmentListRecycler's use of layout ids as view types. onChildDraw
 * paints first and then calls the superclass, which moves the row by dX.
 */
package de.dallera.app.adapters.tracking.interfaces;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.R;
import de.dallera.app.util.KotlinUtilKt;

public abstract class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
    /**
     * The red fill is parsed once; background is a single ColorDrawable whose bounds are reset on
     * every draw.
     */
    private final int backgroundColor;
    private final ColorDrawable background;
    private final Paint clearPaint;
    /**
     * Its intrinsic size is read once and used to place the icon on every draw.
     */
    private final Drawable deleteIcon;
    private final int intrinsicHeight;
    private final int intrinsicWidth;

    public SwipeToDeleteCallback(Context context) {
        // no drag directions, swipe to the left only
        super(0, 4);
        this.deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete);
        this.intrinsicWidth = this.deleteIcon.getIntrinsicWidth();
        this.intrinsicHeight = this.deleteIcon.getIntrinsicHeight();
        this.background = new ColorDrawable();
        this.backgroundColor = Color.parseColor("#f44336");
        Paint paint = new Paint();
        // The CLEAR transfer mode makes drawRect erase pixels instead of painting them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.clearPaint = paint;
    }

    private final void clearCanvas(Canvas c, float left, float top, float right, float bottom) {
        if (c != null) {
            c.drawRect(left, top, right, bottom, this.clearPaint);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Zero flags mean ItemTouchHelper neither swipes nor drags the row; every other row gets
        // the left-swipe flags from the constructor.
        return viewHolder.getItemViewType() == R.layout.list_item_shipment_divider ? 0 : super.getMovementFlags(recyclerView, viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getBottom() - itemView.getTop();
        // When the row rests at dX 0 and no gesture is active, the area is erased instead of
        // painted, so no red is left over after a cancelled swipe.
        if (dX == 0.0f && (isCurrentlyActive ^ true)) {
            clearCanvas(c, ((float) itemView.getRight()) + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
        } else {
            this.background.setColor(this.backgroundColor);
            // dX is negative on a left swipe, so the fill spans from right + dX to the right edge
            // and widens as the row moves; e.g. dX = -120 on a row ending at 1080 fills 960 to
            // 1080.
            this.background.setBounds(itemView.getRight() + ((int) dX), itemView.getTop(), itemView.getRight(), itemView.getBottom());
            this.background.draw(c);
            View view = viewHolder.itemView;
            Drawable shadow = ContextCompat.getDrawable(view.getContext(), R.drawable.bg_list_shadow);
            if (shadow != null) {
                // The shadow covers only a top strip of that area, as tall as toPx(6) returns.
                shadow.setBounds(itemView.getRight() + ((int) dX), itemView.getTop(), itemView.getRight(), itemView.getTop() + KotlinUtilKt.toPx(6));
            }
            if (shadow != null) {
                shadow.draw(c);
            }
            // Centers the icon vertically: a 72-pixel row with a 24-pixel icon puts the icon's top
            // 24 pixels below the row's top.
            int deleteIconTop = itemView.getTop() + ((itemHeight - this.intrinsicHeight) / 2);
            int deleteIconMargin = KotlinUtilKt.toPx(16);
            // The icon's bounds do not depend on dX, so it stays at a fixed margin from the right
            // edge while the fill grows around it.
            int deleteIconLeft = (itemView.getRight() - deleteIconMargin) - this.intrinsicWidth;
            int deleteIconRight = itemView.getRight() - deleteIconMargin;
            int deleteIconBottom = deleteIconTop + this.intrinsicHeight;
            Drawable drawable = this.deleteIcon;
            drawable.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
            this.deleteIcon.draw(c);
        }
        // Called last so that the superclass applies the swipe translation after the background
        // has been painted.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
