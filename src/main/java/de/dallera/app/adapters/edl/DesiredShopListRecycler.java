/*
 * Builds a RecyclerView list for choosing a shop. It shows a headline and then either a favourites
 * section with one shop and a nearby section with two, or, when both shop lists are null, a login
 * notice. Action buttons and a service info text follow, with dividers in the gaps.
 * getItemViewType recomputes row positions through setPositions and returns each row's layout
 * resource id as its view type, which onCreateViewHolder maps back to a holder and
 * onBindViewHolder fills by position. Tapping a shop selects it across both lists and redraws the
 * list; the book button passes the first selected shop, or null, to the book listener, and the
 * search button calls the search listener.
 */
package de.dallera.app.adapters.edl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.R;
import de.dallera.app.adapters.edl.interfaces.OnShopBookListener;
import de.dallera.app.adapters.edl.interfaces.OnShopClickListener;
import de.dallera.app.adapters.edl.interfaces.OnShopSearchClickListener;
import de.dallera.app.adapters.edl.viewholder.ActionButtonsViewHolder;
import de.dallera.app.adapters.edl.viewholder.BaseHeadingViewHolder;
import de.dallera.app.adapters.edl.viewholder.ListHeadingViewHolder;
import de.dallera.app.adapters.edl.viewholder.ServiceInfoTextViewHolder;
import de.dallera.app.adapters.edl.viewholder.ShopAddressViewHolder;
import de.dallera.app.adapters.edl.viewholder.UserInfoCellViewHolder;
import de.dallera.app.adapters.tracking.viewholder.DividerViewHolder;
import de.dallera.app.models.DesiredShop;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class DesiredShopListRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Either list may be null. Both null selects the seven-row layout; otherwise twelve rows are
     * shown, even when a list is empty or has fewer shops than its rows.
     */
    private final ArrayList<DesiredShop> favoriteShops;
    private final ArrayList<DesiredShop> nearbyShops;
    private final OnShopBookListener bookListener;
    private final OnShopSearchClickListener shopSearchListener;
    private final OnShopClickListener listener;
    private final View.OnClickListener onBookListener;
    private final View.OnClickListener onShopSearchListener;

    // Layout position
    private int baseHeading;
    /**
     * Each field holds the adapter position of one row kind. The value 42 lies beyond both item
     * counts, so a field set to it never matches a position. baseHeading is not assigned until
     * setPositions runs and starts at 0.
     */
    private int listHeading;
    private int favouriteShop;
    private int listHeading2;
    private int nearbyShop1;
    private int nearbyShop2;
    private int actionButtons;
    private int infoText;
    private int userInfo;

    /**
     * Ties each row kind to the layout it inflates. The layout id also serves as the view type, so
     * the two heading kinds, which share one layout, report the same view type, and their holders
     * are reused for either heading.
     */
    public enum Layout {
        BASE_HEADING(R.layout.list_item_headline),
        LIST_HEADING(R.layout.list_item_header),
        LIST_HEADING2(R.layout.list_item_header),
        SHOP_ADDRESS(R.layout.list_item_edl_shop),
        ACTION_BUTTONS(R.layout.list_item_edl_shop_action_field),
        DIVIDER(R.layout.list_item_shipment_detail_divider),
        INFO_TEXT(R.layout.list_item_edl_service_info),
        USER_INFO(R.layout.list_item_missing_account);

        private final int layoutId;

        Layout(int id) {
            layoutId = id;
        }

        public final int getLayoutId() {
            return this.layoutId;
        }
    }

    /**
     * Throws on a null listener but accepts null shop lists. The positions set at the end are
     * starting values only; getItemViewType overwrites them through setPositions before each
     * lookup.
     */
    public DesiredShopListRecycler(ArrayList<DesiredShop> favoriteShops, ArrayList<DesiredShop> nearbyShops, OnShopBookListener bookListener, OnShopSearchClickListener shopSearchListener) {
        Intrinsics.checkNotNullParameter(bookListener, "bookListener");
        Intrinsics.checkNotNullParameter(shopSearchListener, "shopSearchListener");
        this.favoriteShops = favoriteShops;
        this.nearbyShops = nearbyShops;
        this.bookListener = bookListener;
        this.shopSearchListener = shopSearchListener;
        // Given to every shop-address holder. Compares each shop with the tapped one through
        // equals (areEqual), selecting matches and clearing the rest in both lists, so a selection
        // in one list cancels one in the other.
        this.listener = new OnShopClickListener() {
            @Override
            public void onClick(DesiredShop shop) {
                Intrinsics.checkNotNullParameter(shop, "shop");
                int i = 0;
                Iterable iterable = DesiredShopListRecycler.this.favoriteShops;
                if (iterable != null) {
                    int favoriteIndex = 0;
                    for (Object obj : iterable) {
                        int index = favoriteIndex + 1;
                        if (favoriteIndex < 0) {
                            CollectionsKt.throwIndexOverflow();
                            throw null;
                        }
                        ((DesiredShop) obj).setSelected(Intrinsics.areEqual((DesiredShop) obj, shop));
                        favoriteIndex = index;
                    }
                }
                Iterable nearbyIterable = DesiredShopListRecycler.this.nearbyShops;
                if (nearbyIterable != null) {
                    for (Object obj : nearbyIterable) {
                        int index = i + 1;
                        if (i < 0) {
                            CollectionsKt.throwIndexOverflow();
                            throw null;
                        }
                        ((DesiredShop) obj).setSelected(Intrinsics.areEqual((DesiredShop) obj, shop));
                        i = index;
                    }
                }
                // Rebinds every row, since the shop losing its selection may sit in either list or
                // section.
                DesiredShopListRecycler.this.notifyDataSetChanged();
            }
        };
        this.onBookListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Passes null to the listener when no shop has been selected yet.
                DesiredShopListRecycler.this.bookListener.onBook(DesiredShopListRecycler.this.selctedShop());
            }
        };
        this.onShopSearchListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                DesiredShopListRecycler.this.shopSearchListener.onSearchClick();
            }
        };


        // Set base values
        this.listHeading = 2;
        this.favouriteShop = 3;
        this.listHeading2 = 5;
        this.nearbyShop1 = 6;
        this.nearbyShop2 = 7;

        this.actionButtons = 9;
        this.infoText = 11;
        this.userInfo = 12;
    }

    /**
     * Resolves the headline string through the holder's view context.
     */
    private final String headlineName(RecyclerView.ViewHolder holder) {
        String string = holder.itemView.getContext().getString(R.string.edl_headline_shop);
        Intrinsics.checkNotNullExpressionValue(string, "holder.itemView.context.\u2026string.edl_headline_shop)");
        return string;
    }

    /**
     * Scans favourites before nearby shops and returns the first selected one, so a selected
     * favourite takes precedence. Returns null when nothing is selected or both lists are null.
     */
    private final DesiredShop selctedShop() {
        Iterable iterable = this.favoriteShops;
        int i = 0;
        if (iterable != null) {
            int favoriteIndex = 0;
            for (Object obj : iterable) {
                int index = favoriteIndex + 1;
                if (favoriteIndex < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                DesiredShop desiredShop = (DesiredShop) obj;
                if (desiredShop.isSelected()) {
                    return desiredShop;
                }
                favoriteIndex = index;
            }
        }
        Iterable nearbyIterable = this.nearbyShops;
        if (nearbyIterable != null) {
            for (Object obj : nearbyIterable) {
                int index = i + 1;
                if (i < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                DesiredShop desiredShop = (DesiredShop) obj;
                if (desiredShop.isSelected()) {
                    return desiredShop;
                }
                i = index;
            }
        }
        return null;
    }

    /**
     * Both lists null gives 0 headline, 2 login notice, 4 buttons, 6 info text, and dividers at 1,
     * 3 and 5. Otherwise it gives 0 headline, 2 and 5 headings, 3, 6 and 7 shops, 9 buttons, 11
     * info text, and dividers at 1, 4, 8 and 10. Kinds absent from a layout get 42, so they match
     * no position.
     */
    private final void setPositions() {
        if (this.favoriteShops == null && this.nearbyShops == null) {

            this.baseHeading = 0;
            this.userInfo = 2;
            this.actionButtons = 4;
            this.infoText = 6;
            this.listHeading = 42;
            this.favouriteShop = 42;
            this.listHeading2 = 42;
            this.nearbyShop1 = 42;
            this.nearbyShop2 = 42;

        } else {
            this.baseHeading = 0;
            this.listHeading = 2;
            this.favouriteShop = 3;
            this.listHeading2 = 5;
            this.nearbyShop1 = 6;
            this.nearbyShop2 = 7;
            this.actionButtons = 9;
            this.infoText = 11;
            this.userInfo = 42;
        }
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
        // Must match setPositions: the last positions used, 6 and 11, are each one below these
        // counts.
        return (this.favoriteShops == null && this.nearbyShops == null) ? 7 : 12;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int i) {
        // Recomputes positions on every call, so the constructor's starting values are never the
        // ones a lookup uses.
        setPositions();
        // The first matching test wins. Any position matching none, such as 8 in the twelve-row
        // layout, falls through to DIVIDER.
        Layout type = i == this.baseHeading ? Layout.BASE_HEADING : i == this.listHeading ? Layout.LIST_HEADING : i == this.listHeading2 ? Layout.LIST_HEADING2 : (i == this.favouriteShop || i == this.nearbyShop2 || i == this.nearbyShop1) ? Layout.SHOP_ADDRESS : i == this.actionButtons ? Layout.ACTION_BUTTONS : i == this.infoText ? Layout.INFO_TEXT : i == this.userInfo ? Layout.USER_INFO : Layout.DIVIDER;
        return type.getLayoutId();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The info text and divider holders are not among the cases below and are left unbound.
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Rows are bound by position. The heading at 2 reads favourites and the one at 5 reads
        // nearby. Shop row 3 takes favoriteShops index 0, and rows 6 and 7 take nearbyShops index
        // 0 and 1 (i - 6). A null list, or one too short for the row, binds null.
        if (holder instanceof BaseHeadingViewHolder) {
            ((BaseHeadingViewHolder) holder).bind(headlineName(holder));
        } else if (holder instanceof ListHeadingViewHolder) {
            // position 2 heads the favourite shop, the later heading the nearby shops
            ((ListHeadingViewHolder) holder).bind(i == 2 ? "Favoriten" : "In der Nähe");
        } else if (holder instanceof ShopAddressViewHolder) {
            ((ShopAddressViewHolder) holder).bind(i == 3
                    ? (this.favoriteShops != null && !this.favoriteShops.isEmpty() ? this.favoriteShops.get(0) : null)
                    : (this.nearbyShops != null && this.nearbyShops.size() > i - 6 ? this.nearbyShops.get(i - 6) : null));
        } else if (holder instanceof ActionButtonsViewHolder) {
            ((ActionButtonsViewHolder) holder).bind();
        } else if (holder instanceof UserInfoCellViewHolder) {
            ((UserInfoCellViewHolder) holder).bind("Sie müssen eingeloggt sein um aus ihren PacketShop - Favoriten auswählen "
                    + "zu können");
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Compares the view type with each kind's layout id in turn. Shop holders receive the
        // shared selection listener and button holders the book and search handlers, so recycled
        // holders keep working without listeners being set again.
        Intrinsics.checkNotNullParameter(parent, "parent");
        Layout layout = Layout.BASE_HEADING;
        if (i == layout.getLayoutId()) {
            return new BaseHeadingViewHolder(viewForHolder(parent, layout));
        }
        Layout layout2 = Layout.LIST_HEADING;
        if (i == layout2.getLayoutId()) {
            return new ListHeadingViewHolder(viewForHolder(parent, layout2));
        }
        Layout layout3 = Layout.LIST_HEADING2;
        if (i == layout3.getLayoutId()) {
            return new ListHeadingViewHolder(viewForHolder(parent, layout3));
        }
        Layout layout4 = Layout.SHOP_ADDRESS;
        if (i == layout4.getLayoutId()) {
            return new ShopAddressViewHolder(viewForHolder(parent, layout4), this.listener);
        }
        Layout layout5 = Layout.ACTION_BUTTONS;
        if (i == layout5.getLayoutId()) {
            return new ActionButtonsViewHolder(viewForHolder(parent, layout5), this.onBookListener, this.onShopSearchListener);
        }
        Layout layout6 = Layout.INFO_TEXT;
        if (i == layout6.getLayoutId()) {
            return new ServiceInfoTextViewHolder(viewForHolder(parent, layout6));
        }
        Layout layout7 = Layout.USER_INFO;
        // Any id not matched above, DIVIDER's included, gets a divider holder.
        return i == layout7.getLayoutId() ? new UserInfoCellViewHolder(viewForHolder(parent, layout7)) : new DividerViewHolder(viewForHolder(parent, Layout.DIVIDER));
    }
}
