/*
 * Shows a dialog listing delivery countries for a parcel label and hands the chosen country back
 * to the target fragment. When the view is created, the next button is wired and a background load
 * of target countries starts through the application's pricing service. The load's callback keeps
 * only codes in the shippable list and installs a CountryListAdapter. onPause cancels a pending
 * load and clears countryTask, and onResume starts it again only while no adapter is set, so a
 * list already shown is not fetched twice. Pressing next puts the adapter's current country into
 * an Intent and finishes; callers read it back with getResult.
 */
package de.dallera.app.fragments.parcellabel.steps.substeps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.HermesApplication;
import de.dallera.app.R;
import de.dallera.app.adapters.CountryListAdapter;
import de.dallera.app.fragments.ResultDialogFragment;
import de.dallera.app.models.TargetCountryItem;
import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.services.PricingService;
import de.dallera.app.services.ResultOrErrorCallback;
import de.dallera.app.tasks.Task;
import de.dallera.app.tasks.nextgeneration.RestError;
import de.dallera.app.util.InfoDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class DeliveryCountryFragment extends ResultDialogFragment {
    public static final Companion Companion = new Companion(null);

    /** Static forms of Companion.instance and Companion.getResult, as Kotlin callers use them. */
    public static DeliveryCountryFragment instance(Fragment targetFragment) {
        return Companion.instance(targetFragment);
    }

    public static TargetCountryItem getResult(Intent data) {
        return Companion.getResult(data);
    }
    /**
     * onNext writes this same text as a literal and getResult reads it as a literal, so all three
     * must stay equal.
     */
    public static final String EXTRA_KEY_RESULT = "targetCountry";
    /**
     * Passed to setTargetFragment in instance and to setResult in onNext.
     */
    public static final int REQUEST_CODE = 22;
    /**
     * Only these two codes survive the filter in CountryListCallback.onResult, so any other
     * country the pricing service returns is never shown.
     */
    private static final List<String> shippableCountries = CollectionsKt.listOf(TargetCountryItem.Companion.getGermany().getCountryCode(), TargetCountryItem.Companion.getAustria().getCountryCode());
    /**
     * Handle of the pending country load. It is null when nothing was started or after onPause,
     * and onResume uses that to decide whether to load again.
     */
    private Task countryTask;
    /**
     * Starts at the pricing service default. It is read only when the callback builds the adapter,
     * so a change made after the list has loaded does not reach the shown list.
     */
    private String selectedCountryCode = PricingService.Companion.getDEFAULT_COUNTY_CODE();
    private final View.OnClickListener onNext = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // When the list has no adapter yet the extra is null, and getResult then returns null.
            Intent result = new Intent().putExtra("targetCountry", DeliveryCountryFragment.this.selectedCountry());
            DeliveryCountryFragment.this.setResult(REQUEST_CODE, result);
            DeliveryCountryFragment.this.finish();
        }
    };

    /**
     * Reads the choice from the adapter rather than from selectedCountryCode. It returns null when
     * the list has no adapter or the adapter is of another type.
     */
    private final TargetCountryItem selectedCountry() {
        RecyclerView countryList = (RecyclerView) getView().findViewById(R.id.countryList);
        RecyclerView.Adapter adapter = countryList.getAdapter();
        if (!(adapter instanceof CountryListAdapter)) {
            adapter = null;
        }
        CountryListAdapter adapter2 = (CountryListAdapter) adapter;
        if (adapter2 != null) {
            return adapter2.getCurrentCountry();
        }
        return null;
    }

    public final String getSelectedCountryCode() {
        return this.selectedCountryCode;
    }

    public final void setSelectedCountryCode(String selectedCountryCode) {
        this.selectedCountryCode = selectedCountryCode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_country, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((Button) getView().findViewById(R.id.nextBtn)).setOnClickListener(this.onNext);
        // The view passed in here goes to the callback, which checks it for a context before
        // touching the list.
        setupCountryList(view);
    }

    private final void setupCountryList(View view) {
        RecyclerView countryList = (RecyclerView) getView().findViewById(R.id.countryList);
        // Gets the application context, or null when getApplication returns null.
        countryList.setLayoutManager(new LinearLayoutManager(getApplication() != null ? getApplication().getApplicationContext() : null));
        RecyclerView countryList2 = (RecyclerView) getView().findViewById(R.id.countryList);
        countryList2.setItemAnimator(new DefaultItemAnimator());
        // An earlier load is cancelled before a new one starts, so countryTask always refers to
        // the latest request.
        Task task = this.countryTask;
        if (task != null) {
            task.cancel();
        }
        PricingService pricingService = null;
        Task targetCountryItemsInBackground = null;
        HermesApplication application = getApplication();
        // Without an application or pricing service no load starts and countryTask becomes null.
        // The list then stays empty until a later onResume retries.
        if (!(application == null || (pricingService = application.getPricingService()) == null)) {
            targetCountryItemsInBackground = pricingService.getTargetCountryItemsInBackground(getActivity(), new CountryListCallback(this, view));
        }
        this.countryTask = targetCountryItemsInBackground;
    }

    /**
     * Stops a pending load. onResume starts it again while the list has no adapter yet.
     */
    @Override
    public void onPause() {
        super.onPause();
        Task task = this.countryTask;
        if (task != null) {
            task.cancel();
            this.countryTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        // Reloads only when the view exists, no load is pending and no adapter was installed, so a
        // list that loaded before the pause is kept.
        if (view != null && this.countryTask == null && ((RecyclerView) view.findViewById(R.id.countryList)).getAdapter() == null) {
            setupCountryList(view);
        }
    }

    /**
     * Takes the pricing service's answer for one fragment and view. The untyped onResult and
     * onError overrides cast and forward to the typed overloads below.
     */
    private static final class CountryListCallback implements ResultOrErrorCallback {
        final View view;
        final DeliveryCountryFragment fragment;

        @Override
        public void onError(Object obj) {
            onError((RestError) obj);
        }

        @Override
        public void onResult(Object obj) {
            onResult((List) obj);
        }

        CountryListCallback(DeliveryCountryFragment fragment, View view) {
            this.fragment = fragment;
            this.view = view;
        }

        public void onResult(List<TargetCountryItem> countries) {
            RecyclerView recyclerView;
            // Skips the update when the view has no context or the list view cannot be found.
            if (this.view.getContext() != null && (recyclerView = (RecyclerView) this.fragment.getView().findViewById(R.id.countryList)) != null) {
                View view = this.view;
                Context context = view.getContext();
                // A null result gives an empty list. Otherwise items are kept in their order by
                // code, so items for Germany, Austria and France leave the first two.
                if (countries != null) {
                    List<TargetCountryItem> shippableItems = new ArrayList<>();
                    for (TargetCountryItem item : countries) {
                        if (DeliveryCountryFragment.Companion.getShippableCountries().contains(item.getCountryCode())) {
                            shippableItems.add(item);
                        }
                    }
                    countries = shippableItems;
                } else {
                    countries = CollectionsKt.emptyList();
                }
                List shownCountries = countries;
                // selectedCountryCode is read here, at the moment the result arrives, and handed
                // to the new adapter.
                recyclerView.setAdapter(new CountryListAdapter(context, shownCountries, this.fragment.getSelectedCountryCode(), null, 0, 24, null));
            }
        }

        public void onError(RestError<HermesValidationError> error) {
            // Errors go to the shared info dialog with the fragment's activity. The list keeps no
            // adapter, so after a pause the next resume loads it again.
            InfoDialog.INSTANCE.handleApiError(this.fragment.getActivity(), error);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object defaultConstructorMarker) {
            this();
        }

        public final List<String> getShippableCountries() {
            return DeliveryCountryFragment.shippableCountries;
        }

        /**
         * Creates the dialog with an empty arguments bundle and registers the caller as target
         * under REQUEST_CODE, the code onNext reports back with.
         */
        public final DeliveryCountryFragment instance(Fragment targetFragment) {
            DeliveryCountryFragment fragment = new DeliveryCountryFragment();
            fragment.setArguments(new Bundle());
            fragment.setTargetFragment(targetFragment, REQUEST_CODE);
            return fragment;
        }

        /**
         * Returns null instead of throwing when the extra is missing or not a TargetCountryItem.
         */
        public final TargetCountryItem getResult(Intent data) {
            Serializable extra = data.getSerializableExtra("targetCountry");
            if (!(extra instanceof TargetCountryItem)) {
                extra = null;
            }
            return (TargetCountryItem) extra;
        }
    }
}
