/*
 * Runs the delivery-type step of parcel label creation as a dialog fragment, letting the user pick
 * shop-to-receiver or shop-to-shop delivery. onCreate reads the parcel id and optional class and
 * country arguments, onActivityCreated asks ParcelLabelService for the label, and the service
 * callback stores it in the shared parcelLabel field. onResume builds the two-item radio list from
 * whatever label is stored at that moment. The next button writes the choice and fallback class
 * data into the label, saves it, and opens ParcelClassFragment. Dismissing the dialog deletes a
 * draft that never got a usable class and asks the overview to reload.
 */
package de.dallera.app.fragments.parcellabel.steps;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.dallera.app.R;
import de.dallera.app.adapters.RadioItemListAdapter;
import de.dallera.app.fragments.ResultDialogFragment;
import de.dallera.app.fragments.parcellabel.LabelOverviewFragment;
import de.dallera.app.models.Address;
import de.dallera.app.models.Utils;
import de.dallera.app.models.parcel.DeliveryType;
import de.dallera.app.models.parcel.ParcelClass;
import de.dallera.app.models.parcel.ParcelClasses;
import de.dallera.app.models.parcel.ParcelLabel;
import de.dallera.app.models.parcel.RadioInfoItem;
import de.dallera.app.services.Callback;
import de.dallera.app.services.DI;
import de.dallera.app.services.ParcelLabelService;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class DeliveryTypeFragment extends ResultDialogFragment {
    /**
     * Only ARGUMENT_KEY_ID is written by instance; the class and country keys are read in onCreate
     * and stay null when a caller leaves them out.
     */
    public static final String ARGUMENT_KEY_COUNTRY_CODE = "countryCode";
    public static final String ARGUMENT_KEY_ID = "id";
    public static final String ARGUMENT_KEY_PARCEL_CLASS = "parcelClass";

    public static final Companion Companion = new Companion(null);

    /** Static form of Companion.instance, as Kotlin callers use it. */
    public static DeliveryTypeFragment instance(int parcelId) {
        return Companion.instance(parcelId);
    }

    /**
     * Copied into the label's target country by onNext, but only on the path where the class id
     * was still missing.
     */
    private String countryCode;
    private RadioItemListAdapter<DeliveryType> deliveryAdapter;
    private ListView listView;
    /**
     * Fallback class id for onNext; when null, onNext writes "-" instead, which isLabelInvalid
     * later treats as no class.
     */
    private String parcelClassId;
    /**
     * Set to -1 in onCreate when there are no arguments or no id entry.
     */
    private int parcelId;
    /**
     * Assigned only through setParcelLabel from the load callback; every other method null-checks
     * it because it may not be loaded yet.
     */
    private ParcelLabel parcelLabel;

    public static final class Companion {
        private Companion() {
        }

        /**
         * The argument is ignored; it only gives Java callers a public way to reach the private
         * constructor.
         */
        public Companion(Object marker) {
            this();
        }

        /**
         * Puts only the parcel id into the arguments, so fragments built here run onNext with a
         * null class id and country code.
         */
        public final DeliveryTypeFragment instance(int parcelId) {
            DeliveryTypeFragment fragment = new DeliveryTypeFragment();

            Bundle bundle = new Bundle();
            bundle.putInt(ARGUMENT_KEY_ID, parcelId);
            fragment.setArguments(bundle);

            return fragment;
        }
    }

    /**
     * Only onDismiss calls this, after isLabelInvalid has returned true, which requires a loaded
     * label, so the exception is not reached from there.
     */
    private void deleteLabel() {
        if (this.parcelLabel == null) {
            throw new NullPointerException();
        }
        // The deletion result is ignored; onDismiss broadcasts the reload without waiting for this
        // callback.
        DI.INSTANCE.get(ParcelLabelService.class).deleteParcelLabel(this.parcelLabel, new Callback<Boolean>() {
            @Override
            public final void accept(Boolean it) {
            }
        });
    }

    /**
     * Shop-to-receiver starts selected and shop-to-shop unselected, so a label without a stored
     * delivery type defaults to shop-to-receiver.
     */
    private void initList() {
        RadioInfoItem<DeliveryType> shop2ReceiverItem = new RadioInfoItem();
        shop2ReceiverItem.setSelected(true);
        shop2ReceiverItem.setType(DeliveryType.SHOP_TO_RECEIVER);
        shop2ReceiverItem.setDescriptionResource(R.string.delivery_type_description_shop_to_receiver);
        shop2ReceiverItem.setInfoTitleResource(R.string.delivery_info_title_shop_to_receiver);
        shop2ReceiverItem.setInfoMessageResource(R.string.delivery_info_message_shop_to_receiver);
        shop2ReceiverItem.setEnabledImageState(R.drawable.ic_delivery_type_1_enabled);
        shop2ReceiverItem.setDisabledImageState(R.drawable.ic_delivery_type_1_disabled);

        RadioInfoItem<DeliveryType> shop2ShopItem = new RadioInfoItem();
        shop2ShopItem.setSelected(false);
        shop2ShopItem.setType(DeliveryType.SHOP_TO_SHOP);
        shop2ShopItem.setDescriptionResource(R.string.delivery_type_description_shop_to_shop);
        shop2ShopItem.setInfoTitleResource(R.string.delivery_info_title_shop_to_shop);
        shop2ShopItem.setInfoMessageResource(R.string.delivery_info_message_shop_to_shop);
        shop2ShopItem.setEnabledImageState(R.drawable.ic_delivery_type_2_enabled);
        shop2ShopItem.setDisabledImageState(R.drawable.ic_delivery_type_2_disabled);

        // Shop-to-shop stays selectable only for a national shipment whose receiver postal code
        // has at least five characters; a missing label or postal code counts as length 5.
        // Example: national label with code "1234" gives length 4, so the item is disabled.
        if (this.parcelLabel == null || this.parcelLabel.isNationalShipment()) {
            ParcelLabel parcelLabel = this.parcelLabel;
            int postalCodeLength = (parcelLabel == null || parcelLabel.getReceiverPostalCode() == null) ? 5 : parcelLabel.getReceiverPostalCode().length();
            if (postalCodeLength < 5) {
                shop2ShopItem.setSelectable(false);
                // In this branch the label is null or national, so the condition always picks the
                // wrong-postal-code message.
                shop2ShopItem.setErrorMessage((this.parcelLabel == null || this.parcelLabel.isNationalShipment()) ? R.string.delivery_error_shop_to_shop_wrong_postal_code : R.string.delivery_error_shop_to_shop_no_national_shipment);
            }
        } else {
            shop2ShopItem.setSelectable(false);
            // Here the label is non-null and not national, so the no-national-shipment message is
            // chosen.
            shop2ShopItem.setErrorMessage((this.parcelLabel == null || this.parcelLabel.isNationalShipment()) ? R.string.delivery_error_shop_to_shop_wrong_postal_code : R.string.delivery_error_shop_to_shop_no_national_shipment);
        }

        List<RadioInfoItem<DeliveryType>> list = new ArrayList();
        list.add(shop2ReceiverItem);
        list.add(shop2ShopItem);

        this.deliveryAdapter = new RadioItemListAdapter(getContext(), list, null);

        RadioItemListAdapter radioItemListAdapter = this.deliveryAdapter;

        // A loaded label's stored delivery type replaces the default preselection, which keeps the
        // user's choice when onResume rebuilds the list.
        if (this.parcelLabel != null) {
            radioItemListAdapter.setSelectedInfoItem(this.parcelLabel.getDeliveryType());
        }

        // getView is assumed non-null because onResume runs after onViewCreated.
        this.listView = (ListView) getView().findViewById(R.id.deliveryItemList);

        if (this.listView != null) {
            this.listView.setAdapter(this.deliveryAdapter);
        }
    }

    /**
     * A label counts as invalid only when it is loaded, has no job number, and its class id is
     * null, absent, or the "-" placeholder. Example: no job number and class id "-" gives true,
     * but any job number gives false.
     */
    private boolean isLabelInvalid() {
        if (this.parcelLabel == null || this.parcelLabel.getJobNo() != null) {
            return false;
        }

        ParcelClass parcelClazz = this.parcelLabel.getParcelClass();

        if (parcelClazz == null || parcelClazz.getId() == null) {
            return true;
        }

        return Intrinsics.areEqual(parcelClazz.getId(), "-");
    }

    private void loadParcelLabel() {
        DI.INSTANCE.get(ParcelLabelService.class).loadParcelLabel(this.parcelId, new Callback<ParcelLabel>() {
            @Override
            public final void accept(ParcelLabel parcelLabel) {
                // A missing stored label is replaced by a new one with empty sender, receiver and
                // class objects, so later steps can set fields on them without null checks.
                if (parcelLabel == null) {
                    ParcelLabel newParcelLabel = new ParcelLabel();

                    newParcelLabel.setSenderAddress(new Address());
                    newParcelLabel.setReceiverAddress(new Address());
                    newParcelLabel.setParcelClass(new ParcelClass());

                    parcelLabel = newParcelLabel;
                }

                DeliveryTypeFragment.this.setParcelLabel(parcelLabel);
            }
        });
    }

    private void onNext() {
        ParcelLabel it;
        RadioItemListAdapter radioItemListadapter = this.deliveryAdapter;
        // The selection is null if initList has not built the adapter yet, and that null is then
        // written into the label.
        DeliveryType selectedDeliveryType = radioItemListadapter != null ? (DeliveryType) radioItemListadapter.getSelectedItemType() : null;

        if (this.parcelLabel != null) {
            this.parcelLabel.setDeliveryType(selectedDeliveryType);
        }

        // Shop-to-shop labels without a class id get class S and break out of this block, which
        // skips the generic fallback below; that path also leaves the target country unchanged.
        label115:
        {
            if (this.parcelLabel != null && this.parcelLabel.isShop2Shop()) {
                ParcelClass parcelClazz = this.parcelLabel.getParcelClass();
                String classId = parcelClazz != null ? parcelClazz.getId() : null;

                if (classId == null) {
                    if (this.parcelLabel != null) {
                        parcelClazz = this.parcelLabel.getParcelClass();
                        if (parcelClazz != null) {
                            parcelClazz.setId(ParcelClasses.S.getClassId());
                        }
                    }
                    break label115;
                }
            }

            // For other labels with a class object but no id, the id becomes parcelClassId or "-",
            // and the target country is set from countryCode. Labels that already have a class id
            // keep both values untouched.
            if (this.parcelLabel != null && this.parcelLabel.getParcelClass() != null) {
                ParcelClass parcelClazz = this.parcelLabel.getParcelClass();
                String classId = parcelClazz != null ? parcelClazz.getId() : null;

                if (classId == null) {
                    it = this.parcelLabel;

                    if (it != null) {
                        parcelClazz = it.getParcelClass();
                        if (parcelClazz != null) {
                            String newClassId = this.parcelClassId;

                            if (newClassId == null) {
                                newClassId = "-";
                            }

                            parcelClazz.setId(newClassId);
                        }
                    }

                    it = this.parcelLabel;

                    if (it != null) {
                        it.setTargetCountry(this.countryCode);
                    }
                }
            }
        }

        // Shop-to-receiver labels have their shop id reset to -1 before saving.
        if (this.parcelLabel != null && this.parcelLabel.isShop2Receiver()) {
            if (this.parcelLabel != null) {
                this.parcelLabel.setShopId(-1);
            }
        }

        // Captured in a final local so the callback opens the next step with the same label even
        // if the field changes.
        final ParcelLabel label = this.parcelLabel;
        if (label != null) {
            DI.INSTANCE.get(ParcelLabelService.class).addOrUpdateParcelLabels(CollectionsKt.listOf(label), new Callback<Boolean>() {
                @Override
                public final void accept(Boolean inserted) {
                    // Only an explicit FALSE counts as a failure: it is logged to Crashlytics and,
                    // with an activity present, an alert is shown and the flow stops. A true or
                    // null result opens the class step.
                    if (Intrinsics.areEqual(inserted, Boolean.FALSE)) {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Parcel label could not be loaded from storage"));

                        FragmentActivity activity = DeliveryTypeFragment.this.getActivity();

                        if (activity != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage("Paketschein konnte nicht angelegt werden. Dies sollte nie passieren.");
                            builder.setPositiveButton(R.string.button_ok, (DialogInterface.OnClickListener) null);
                            builder.show();
                            return;
                        }
                    }

                    // The next step receives only the label id, so it depends on the save above
                    // having stored the label.
                    DeliveryTypeFragment.this.showDialog(ParcelClassFragment.Companion.instance(label.getId()));
                }
            });
        }
    }

    private void setParcelLabel(ParcelLabel parcelLabel) {
        this.parcelLabel = parcelLabel;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading starts here, and the result arrives through the service callback rather than as
        // a return value.
        loadParcelLabel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        if (arguments != null) {
            // A missing id entry also yields -1.
            this.parcelId = arguments.getInt(ARGUMENT_KEY_ID, -1);
            this.parcelClassId = arguments.getString(ARGUMENT_KEY_PARCEL_CLASS);
            this.countryCode = arguments.getString(ARGUMENT_KEY_COUNTRY_CODE);
        } else {
            this.parcelId = -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_step_delivery_type, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Draft cleanup runs on every dismissal, including after a successful save, so a label
        // that was saved with no job number and a "-" class id is deleted too.
        if (isLabelInvalid()) {
            deleteLabel();
        }

        FragmentActivity activity = getActivity();

        // The reload broadcast is sent whether or not a label was deleted, as long as the fragment
        // is still attached.
        if (activity != null) {
            LabelOverviewFragment.Companion companion = LabelOverviewFragment.Companion;

            companion.sendParcelLabelReloadBroadcast(activity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt on every resume, so a fresh adapter replaces the old one and the
        // selection is taken from the label again.
        initList();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Utils.nonNull(getContext());

        // The title is hidden and the next button is wired only after the inflated layout exists,
        // because both depend on the view.
        super.hideTitle();

        ((Button) getView().findViewById(R.id.nextButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                DeliveryTypeFragment.this.onNext();
            }
        });

        // Logs an analytics event named versandart_waehlen each time the view is created.
        trackEvent("versandart_waehlen");
    }
}
