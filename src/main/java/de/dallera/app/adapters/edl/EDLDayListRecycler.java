/*
 * Builds a RecyclerView list for picking a delivery day: a headline, a days heading, one row per
 * day, a spacer, a book button and a service info text, with dividers in the gaps. The constructor
 * fixes every row position from the size of the days list. getItemViewType returns each row's
 * layout resource id as its view type, which onCreateViewHolder maps back to a holder and
 * onBindViewHolder fills, day rows by index. Tapping a day selects every day equal to it, clears
 * the rest and redraws the list; the book button passes the first selected day, or null, to the
 * book listener.
 */
package de.dallera.app.adapters.edl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.R;
import de.dallera.app.adapters.edl.interfaces.OnBookClickListener;
import de.dallera.app.adapters.edl.interfaces.OnDayClickListener;
import de.dallera.app.adapters.edl.viewholder.BaseHeadingViewHolder;
import de.dallera.app.adapters.edl.viewholder.BookButtonViewHolder;
import de.dallera.app.adapters.edl.viewholder.DeliveryDayViewHolder;
import de.dallera.app.adapters.edl.viewholder.ListHeadingViewHolder;
import de.dallera.app.adapters.edl.viewholder.ServiceInfoTextViewHolder;
import de.dallera.app.adapters.tracking.viewholder.DividerViewHolder;
import de.dallera.app.models.DesiredDay;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class EDLDayListRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemCount reads this list's size live, while the row positions are fixed from its size at
     * construction. Its size must therefore not change while the adapter is in use.
     */
    private final List<DesiredDay> days;
    private final OnBookClickListener bookListener;
    private final OnDayClickListener listener;
    private final View.OnClickListener onBookListener;
    /**
     * Never assigned, so the headline always sits at position 0.
     */
    private int baseHeading;
    private final int numberOfDays;
    private final int daysHeading;
    private final int firstDay;
    private final int lastDayPadding;
    private final int commissionButton;
    private final int infoText;

    /**
     * Each kind's layout id is also its view type. onCreateViewHolder tells kinds apart by these
     * ids, so they must stay distinct.
     */
    public enum Layout {
        BASE_HEADING(R.layout.list_item_headline),
        DAY_HEADING(R.layout.list_item_header),
        DAY_INFO(R.layout.list_item_edl_day),
        BOOK_DAY(R.layout.list_item_edl_action_field),
        DIVIDER(R.layout.list_item_shipment_detail_divider),
        INFO_TEXT(R.layout.list_item_edl_service_info),
        SPACER(R.layout.list_item_spacer_8_dp);

        private final int layoutId;

        Layout(int id) {
            layoutId = id;
        }

        public final int getLayoutId() {
            return this.layoutId;
        }
    }

    /**
     * Throws when either argument is null.
     */
    public EDLDayListRecycler(List<DesiredDay> days, OnBookClickListener bookListener) {
        Intrinsics.checkNotNullParameter(days, "days");
        Intrinsics.checkNotNullParameter(bookListener, "bookListener");
        this.days = days;
        this.bookListener = bookListener;
        // Given to every day-row holder. Compares each day with the tapped one through equals
        // (areEqual), selecting matches and clearing all others.
        this.listener = new OnDayClickListener() {
            @Override
            public void onClick(DesiredDay day) {
                Intrinsics.checkNotNullParameter(day, "day");
                Iterator it = EDLDayListRecycler.this.days.iterator();
                int index = 0;
                while (it.hasNext()) {
                    Object next = it.next();
                    int i = index + 1;
                    if (index < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    DesiredDay desiredDay = (DesiredDay) next;
                    desiredDay.setSelected(Intrinsics.areEqual(desiredDay, day));
                    index = i;
                }
                // Rebinds every row so the highlight moves, then also flags the book-button row at
                // commissionButton.
                EDLDayListRecycler.this.notifyDataSetChanged();
                EDLDayListRecycler.this.notifyItemChanged(EDLDayListRecycler.this.commissionButton);
            }
        };
        this.onBookListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Passes null to the listener when no day has been selected.
                EDLDayListRecycler.this.bookListener.onBook(EDLDayListRecycler.this.selectedDay());
            }
        };
        // With n = days.size() - 1, the last day's index, day rows span 3 to 3 + n, the spacer
        // sits at n + 4, the book button at n + 6 and the info text at n + 8, with dividers
        // elsewhere. Three days give n = 2: days 3-5, spacer 6, button 8, info 10, dividers 1, 7
        // and 9. An empty list gives n = -1: no day rows, spacer 3, button 5, info 7.
        this.numberOfDays = days.size() - 1;
        this.daysHeading = 2;
        this.firstDay = 3;
        this.lastDayPadding = this.numberOfDays + 4;
        this.commissionButton = this.numberOfDays + 6;
        this.infoText = this.numberOfDays + 8;
    }

    private final int getDaysSize() {
        return this.days.size();
    }

    /**
     * Skips unselected days and returns true at the first selected one. Returns false once the
     * iterator is exhausted, so an empty list gives false.
     */
    private final boolean hasSelectedDay() {
        Iterator<DesiredDay> it = this.days.iterator();
        while (true) {
            Object next;
            if (it.hasNext()) {
                next = it.next();
                if (!((DesiredDay) next).isSelected()) {
                    continue;
                }
            } else {
                next = null;
            }
            return next != null;
        }
    }

    /**
     * Resolves the headline string through the holder's view context.
     */
    private final String headlineName(RecyclerView.ViewHolder holder) {
        String string = holder.itemView.getContext().getString(R.string.edl_headline_day);
        Intrinsics.checkNotNullExpressionValue(string, "holder.itemView.context.\u2026.string.edl_headline_day)");
        return string;
    }

    /**
     * Returns the first selected day in list order, or null when none is selected or the list is
     * empty.
     */
    private final DesiredDay selectedDay() {
        Iterator<DesiredDay> it = this.days.iterator();
        int index = 0;
        while (it.hasNext()) {
            Object next = it.next();
            int i = index + 1;
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            DesiredDay desiredDay = (DesiredDay) next;
            if (desiredDay.isSelected()) {
                return desiredDay;
            }
            index = i;
        }
        return null;
    }

    /**
     * Inflates without attaching to parent, because RecyclerView adds the returned view to its
     * parent itself.
     */
    private final View viewForHolder(ViewGroup parent, Layout type) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(
                type.getLayoutId(), parent, false
        );

        Intrinsics.checkNotNullExpressionValue(inflate, "LayoutInflater\n         \u2026.layoutId, parent, false)");
        return inflate;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        // One above infoText (size + 7), so the info text is the last row.
        return getDaysSize() + 8;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int i) {
        Layout type;
        if (i == this.baseHeading) {
            type = Layout.BASE_HEADING;
        } else if (i == this.daysHeading) {
            type = Layout.DAY_HEADING;
        } else {
            int firstDay = this.firstDay;
            // Day rows cover firstDay through firstDay + numberOfDays inclusive. For an empty list
            // that range is 3 through 2, which matches nothing.
            if (firstDay > i || firstDay + this.numberOfDays < i) {
                // The remaining fixed rows are checked next, and any other position, such as 1,
                // becomes a divider.
                type = i == this.lastDayPadding ? Layout.SPACER : i == this.commissionButton ? Layout.BOOK_DAY : i == this.infoText ? Layout.INFO_TEXT : Layout.DIVIDER;
            } else {
                type = Layout.DAY_INFO;
            }
        }
        return type.getLayoutId();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Day rows turn a position into a list index by subtracting firstDay, so position 3 binds
        // the first day. Spacer, divider and info-text holders are left unbound.
        Intrinsics.checkNotNullParameter(holder, "holder");
        if (holder instanceof ListHeadingViewHolder) {
            ((ListHeadingViewHolder) holder).bind("Liefertage");
        } else if (holder instanceof DeliveryDayViewHolder) {
            ((DeliveryDayViewHolder) holder).bind(this.days.get(i - this.firstDay));
        } else if (holder instanceof BookButtonViewHolder) {
            ((BookButtonViewHolder) holder).bind();
        } else if (holder instanceof BaseHeadingViewHolder) {
            ((BaseHeadingViewHolder) holder).bind(headlineName(holder));
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Maps the view type back to a holder; the book-button holder also receives the days list.
        Intrinsics.checkNotNullParameter(parent, "parent");
        Layout layout = Layout.DAY_HEADING;
        if (i == layout.getLayoutId()) {
            return new ListHeadingViewHolder(viewForHolder(parent, layout));
        }
        Layout layout2 = Layout.BASE_HEADING;
        if (i == layout2.getLayoutId()) {
            return new BaseHeadingViewHolder(viewForHolder(parent, layout2));
        }
        Layout layout3 = Layout.DAY_INFO;
        if (i == layout3.getLayoutId()) {
            return new DeliveryDayViewHolder(viewForHolder(parent, layout3), this.listener);
        }
        Layout layout4 = Layout.BOOK_DAY;
        if (i == layout4.getLayoutId()) {
            return new BookButtonViewHolder(viewForHolder(parent, layout4), this.onBookListener, this.days);
        }
        Layout layout5 = Layout.INFO_TEXT;
        if (i == layout5.getLayoutId()) {
            return new ServiceInfoTextViewHolder(viewForHolder(parent, layout5));
        }
        Layout layout6 = Layout.SPACER;
        // Spacer ids and any unmatched id both get a DividerViewHolder, inflated from the spacer
        // or the divider layout respectively.
        return i == layout6.getLayoutId() ? new DividerViewHolder(viewForHolder(parent, layout6)) : new DividerViewHolder(viewForHolder(parent, Layout.DIVIDER));
    }
}
