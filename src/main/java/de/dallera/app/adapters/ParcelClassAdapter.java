/*
 * Lists parcel pricing entries as parcel-class rows and tracks at most one checked row in
 * checkedPosition (-1 for none). Each row's class is looked up from the pricing's class string,
 * falling back to "DEFAULT" in the view and selection checks. In shop-to-shop delivery the remote
 * configuration decides per class whether the shop-to-shop price is shown or the row is drawn
 * inactive and can't be checked. Otherwise the online price is shown. getParcelClass turns a row
 * into a ParcelClass with a numeric price. setCheckedPosition is the only place that changes the
 * selection, and it redraws the whole list.
 */
package de.dallera.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import de.dallera.app.R;
import de.dallera.app.models.Utils;
import de.dallera.app.models.parcel.DeliveryType;
import de.dallera.app.models.parcel.ParcelClass;
import de.dallera.app.models.parcel.ParcelClasses;
import de.dallera.app.models.parcel.ParcelPricing;
import de.dallera.app.services.DI;
import de.dallera.app.services.RemoteConfigService;
import de.dallera.app.util.KotlinUtilKt;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Uses getView and the checkedPosition state instead of the default text binding of ArrayAdapter.
 */
public final class ParcelClassAdapter extends ArrayAdapter<ParcelPricing> {
    private int checkedPosition;
    private final DeliveryType deliveryType;

    public ParcelClassAdapter(Context context, List<ParcelPricing> parcelPricingList, DeliveryType deliveryType) {
        super(context, R.layout.row_parcel_class, parcelPricingList);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(parcelPricingList, "parcelPricingList");
        Intrinsics.checkParameterIsNotNull(deliveryType, "deliveryType");
        this.deliveryType = deliveryType;
        this.checkedPosition = -1;
    }

    private final boolean isShop2ShopDelivery() {
        return this.deliveryType == DeliveryType.SHOP_TO_SHOP;
    }

    /**
     * True only when the delivery is shop-to-shop and the remote configuration lists this class id
     * as supported.
     */
    private final boolean isShop2ShopSupported(ParcelClasses parcelClasses) {
        return isShop2ShopDelivery() && DI.INSTANCE.get(RemoteConfigService.class).getRemoteConfiguration().isSupportedShop2ShopClass(parcelClasses.getClassId());
    }

    public final int getCheckedPosition() {
        return this.checkedPosition;
    }

    /**
     * Builds a ParcelClass from the pricing at this position; a pricing without a class string
     * throws a NullPointerException.
     */
    public final ParcelClass getParcelClass(int position) {
        Object item = Utils.nonNull(getItem(position));
        Intrinsics.checkExpressionValueIsNotNull(item, "nonNull(getItem(position))");
        ParcelPricing parcelPricing = (ParcelPricing) item;
        ParcelClasses.Companion companion = ParcelClasses.Companion;
        String parcelClass = parcelPricing.getParcelClass();
        if (parcelClass != null) {
            ParcelClasses classForValue = companion.classForValue(parcelClass);
            ParcelClass result = new ParcelClass();
            result.setId(classForValue.getClassId());
            result.setName(classForValue.getClassName());
            result.setMinimumSize(classForValue.getMinSize());
            result.setMaximumSize(classForValue.getMaxSize());
            Double price = null;
            String priceText;
            // For supported shop-to-shop classes a missing price becomes the placeholder string,
            // which is later treated like a missing price.
            if (isShop2ShopSupported(classForValue)) {
                priceText = parcelPricing.getPriceS2S();
                if (priceText == null) {
                    priceText = "\ud83d\udcb0";
                }
            } else {
                priceText = parcelPricing.getPricePsOnline();
            }
            // Decimal commas become dots before parsing, so "4,99" yields 4.99. Text that is still
            // not numeric makes Double.valueOf throw NumberFormatException.
            if (priceText != null && !priceText.equals("\ud83d\udcb0")) {
                price = Double.valueOf(priceText.replace(",", "."));
            }
            // A null online price or the placeholder gives a price of 0.0.
            if (price == null) {
                price = Double.valueOf(0.0d);
            }
            Intrinsics.checkExpressionValueIsNotNull(price, "price");
            result.setPrice(price.doubleValue());
            return result;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter, android.widget.BaseAdapter
    public View getView(int position, View view, ViewGroup parent) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        View convertViewLocal = view;
        // Inflates a row only when there is no recycled view to reuse.
        if (convertViewLocal == null) {
            convertViewLocal = LayoutInflater.from(getContext()).inflate(R.layout.row_parcel_class, parent, false);
        }
        ParcelPricing item = getItem(position);
        ParcelClasses.Companion companion = ParcelClasses.Companion;
        String parcelClass;
        if (item == null || (parcelClass = item.getParcelClass()) == null) {
            parcelClass = "DEFAULT";
        }
        ParcelClasses classForValue = companion.classForValue(parcelClass);
        Intrinsics.checkExpressionValueIsNotNull(convertViewLocal, "convertViewLocal");
        int idRowParcelClassId = R.id.idRowParcelClass;
        TextView idView = (TextView) convertViewLocal.findViewById(idRowParcelClassId);
        Intrinsics.checkExpressionValueIsNotNull(idView, "convertViewLocal.idRowParcelClass");
        idView.setText(classForValue.getClassId());
        ((TextView) convertViewLocal.findViewById(idRowParcelClassId)).setBackgroundResource(position == this.checkedPosition ? R.drawable.bg_parcel : R.drawable.bg_parcel_gray);
        TextView nameView = (TextView) convertViewLocal.findViewById(R.id.nameRowParcelClass);
        Intrinsics.checkExpressionValueIsNotNull(nameView, "convertViewLocal.nameRowParcelClass");
        nameView.setText(classForValue.getClassName());
        TextView descriptionView = (TextView) convertViewLocal.findViewById(R.id.descriptionRowParcelClass);
        Intrinsics.checkExpressionValueIsNotNull(descriptionView, "convertViewLocal.descriptionRowParcelClass");
        descriptionView.setText(classForValue.getDescription());
        // Three cases: supported shop-to-shop shows its price; unsupported shop-to-shop shows the
        // inactive overlay; any other delivery type shows the online price.
        if (isShop2ShopSupported(classForValue)) {
            TextView priceView = (TextView) convertViewLocal.findViewById(R.id.priceRowParcelClass);
            Intrinsics.checkExpressionValueIsNotNull(priceView, "convertViewLocal.priceRowParcelClass");
            StringBuilder sb = new StringBuilder();
            String priceS2S;
            if (item == null || (priceS2S = item.getPriceS2S()) == null) {
                priceS2S = "\ud83d\udcb0";
            }
            sb.append(priceS2S);
            sb.append(" €");
            // Shows the price with a decimal comma, so "3.50" becomes "3,50 €".
            priceView.setText(sb.toString().replace(".", ","));
            View inactiveState = convertViewLocal.findViewById(R.id.inactiveState);
            Intrinsics.checkExpressionValueIsNotNull(inactiveState, "convertViewLocal.inactiveState");
            KotlinUtilKt.hide(inactiveState);
        } else if (isShop2ShopDelivery()) {
            View inactiveState = convertViewLocal.findViewById(R.id.inactiveState);
            Intrinsics.checkExpressionValueIsNotNull(inactiveState, "convertViewLocal.inactiveState");
            KotlinUtilKt.show(inactiveState);
            CheckBox checkBox = (CheckBox) convertViewLocal.findViewById(R.id.classCheckbox);
            Intrinsics.checkExpressionValueIsNotNull(checkBox, "convertViewLocal.classCheckbox");
            checkBox.setChecked(position == this.checkedPosition);
            return convertViewLocal;
        } else {
            TextView priceView = (TextView) convertViewLocal.findViewById(R.id.priceRowParcelClass);
            Intrinsics.checkExpressionValueIsNotNull(priceView, "convertViewLocal.priceRowParcelClass");
            String priceText = Intrinsics.stringPlus(item != null ? item.getPricePsOnline() : null, " €");
            priceView.setText(priceText.replace(".", ","));
            View inactiveState = convertViewLocal.findViewById(R.id.inactiveState);
            Intrinsics.checkExpressionValueIsNotNull(inactiveState, "convertViewLocal.inactiveState");
            KotlinUtilKt.hide(inactiveState);
        }
        CheckBox classCheckbox = (CheckBox) convertViewLocal.findViewById(R.id.classCheckbox);
        Intrinsics.checkExpressionValueIsNotNull(classCheckbox, "convertViewLocal.classCheckbox");
        classCheckbox.setChecked(position == this.checkedPosition);
        return convertViewLocal;
    }

    public final boolean isSelectable(int position) {
        String parcelClass;
        // Rows are always selectable for shop-to-receiver delivery. Every other delivery type
        // depends on the remote configuration's shop-to-shop class list.
        if (this.deliveryType == DeliveryType.SHOP_TO_RECEIVER) {
            return true;
        }
        ParcelPricing item = getItem(position);
        ParcelClasses.Companion companion = ParcelClasses.Companion;
        if (item == null || (parcelClass = item.getParcelClass()) == null) {
            parcelClass = "DEFAULT";
        }
        ParcelClasses classForValue = companion.classForValue(parcelClass);
        return DI.INSTANCE.get(RemoteConfigService.class).getRemoteConfiguration().isSupportedShop2ShopClass(classForValue.getClassId());
    }

    /**
     * True only when a row is checked and its class string equals the HP or XS class id.
     */
    public final boolean isSmallestClass() {
        if (this.checkedPosition == -1) {
            return false;
        }
        ParcelPricing item = getItem(this.checkedPosition);
        return item != null && (Intrinsics.areEqual(item.getParcelClass(), ParcelClasses.HP.getClassId()) || Intrinsics.areEqual(item.getParcelClass(), ParcelClasses.XS.getClassId()));
    }

    /**
     * Checks the first row whose class matches. Returns false if there is no match or a null item
     * is found first. A row with a null class string throws. Returns true even if
     * setCheckedPosition rejects the change.
     */
    public final boolean selectParcelClass(ParcelClasses parcelClasses) {
        Intrinsics.checkParameterIsNotNull(parcelClasses, "parcelClass");
        int count = getCount();
        for (int index = 0; index < count; index++) {
            ParcelPricing item = getItem(index);
            if (item == null) {
                return false;
            }
            Intrinsics.checkExpressionValueIsNotNull(item, "getItem(index) ?: return false");
            ParcelClasses.Companion companion = ParcelClasses.Companion;
            String parcelClass = item.getParcelClass();
            if (parcelClass == null) {
                Intrinsics.throwNpe();
                throw null;
            } else if (companion.classForValue(parcelClass) == parcelClasses) {
                setCheckedPosition(index);
                return true;
            }
        }
        return false;
    }

    public final void setCheckedPosition(int checkedPosition) {
        String parcelClass;
        // Passing -1 always clears the selection; any other position is checked against the rules.
        if (checkedPosition != -1) {
            ParcelPricing item = getItem(checkedPosition);
            ParcelClasses.Companion companion = ParcelClasses.Companion;
            if (item == null || (parcelClass = item.getParcelClass()) == null) {
                parcelClass = "DEFAULT";
            }
            // In shop-to-shop delivery an unsupported class leaves the selection unchanged, with
            // no error and no redraw.
            if (isShop2ShopDelivery() && !isShop2ShopSupported(companion.classForValue(parcelClass))) {
                return;
            }
        }
        this.checkedPosition = checkedPosition;
        // Redraws every row, so the old and new checked rows update their checkboxes and
        // backgrounds.
        notifyDataSetChanged();
    }
}
