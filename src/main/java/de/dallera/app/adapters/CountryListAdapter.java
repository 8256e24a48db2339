/*
 * Shows a selectable list of target countries, each row rendering the country's emoji flag string
 * with a checkbox and a highlight colour for the single checked row. The shared checkedIndex holds
 * the one checked position (-1 for none), and getCurrentCountry reads the country from it. A
 * country code passed in as selectedCountry is matched during binding, and the first matching row
 * becomes checked. Clicking a row moves the check there and rebinds the old row so it loses its
 * check.
 */
package de.dallera.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.R;
import de.dallera.app.models.TargetCountryItem;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Single-selection RecyclerView adapter; checkedIndex is package-visible, so code in the same
 * package may read or change the selection directly.
 */
public final class CountryListAdapter extends RecyclerView.Adapter<CountryListAdapter.CountryHolder> {
    private final Context context;
    private final List<TargetCountryItem> countryItems;
    private TargetCountryItem currentCountry;
    /**
     * Country code to preselect; cleared after the first row with that code is bound, so the
     * preselection happens only once.
     */
    private String selectedCountry;
    /**
     * Position of the checked row, or -1 when nothing is checked.
     */
    int checkedIndex;
    private final LayoutInflater inflater;

    public CountryListAdapter(Context context, List<TargetCountryItem> countryItems, String selectedCountry, LayoutInflater inflater, int checkedIndex) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(countryItems, "countryItems");
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        this.context = context;
        this.countryItems = countryItems;
        this.selectedCountry = selectedCountry;
        this.inflater = inflater;
        this.checkedIndex = checkedIndex;
        this.currentCountry = TargetCountryItem.Companion.getGermany();
    }

    public final Context getContext() {
        return this.context;
    }

    /**
     * Derives the result from checkedIndex rather than from the currentCountry field, falling back
     * to the Germany item when nothing is checked.
     */
    public final TargetCountryItem getCurrentCountry() {
        if (this.checkedIndex != -1) {
            return this.countryItems.get(this.checkedIndex);
        }
        return TargetCountryItem.Companion.getGermany();
    }

    
    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.countryItems.size();
    }

    
    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(CountryHolder countryHolder, int position) {
        Intrinsics.checkParameterIsNotNull(countryHolder, "holder");
        countryHolder.bind(position);
    }

    
    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public CountryHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Intrinsics.checkParameterIsNotNull(viewGroup, "parent");
        View layoutView = this.inflater.inflate(R.layout.row_country, viewGroup, false);
        Intrinsics.checkExpressionValueIsNotNull(layoutView, "layoutView");
        return new CountryHolder(layoutView);
    }

    public final void setCurrentCountry(TargetCountryItem targetCountryItem) {
        Intrinsics.checkParameterIsNotNull(targetCountryItem, "<set-?>");
        this.currentCountry = targetCountryItem;
    }

    public final class CountryHolder extends RecyclerView.ViewHolder {
        final View view;

        public CountryHolder(View view) {
            super(view);
            Intrinsics.checkParameterIsNotNull(view, "view");
            this.view = view;
        }

        public final void bind(int position) {
            View view = this.view;
            int countryNameId = R.id.countryName;
            TextView textView = (TextView) view.findViewById(countryNameId);
            Intrinsics.checkExpressionValueIsNotNull(textView, "view.countryName");
            textView.setText(((TargetCountryItem) CountryListAdapter.this.countryItems.get(position)).toEmojiFlagString());
            View view2 = this.view;
            int checkboxId = R.id.checkbox;
            CheckBox checkBox = (CheckBox) view2.findViewById(checkboxId);
            Intrinsics.checkExpressionValueIsNotNull(checkBox, "view.checkbox");
            // Resets the recycled checkbox on every bind, so a reused view never keeps a stale
            // check from another position.
            checkBox.setChecked(position == CountryListAdapter.this.checkedIndex);
            // First bind of the preselected code: it forces the check, records this position and
            // nulls selectedCountry so later binds use only checkedIndex.
            if (Intrinsics.areEqual(((TargetCountryItem)CountryListAdapter.this.countryItems.get(position)).getCountryCode(), CountryListAdapter.this.selectedCountry)) {
                CountryListAdapter.this.selectedCountry = null;
                CheckBox checkBox2 = (CheckBox) this.view.findViewById(checkboxId);
                Intrinsics.checkExpressionValueIsNotNull(checkBox2, "view.checkbox");
                checkBox2.setChecked(true);
                CountryListAdapter.this.checkedIndex = position;
                ((TextView) this.view.findViewById(countryNameId)).setTextColor(ContextCompat.getColor(CountryListAdapter.this.getContext(), R.color.primary));
            } else {
                ((TextView) this.view.findViewById(countryNameId)).setTextColor(ContextCompat.getColor(CountryListAdapter.this.getContext(), position == CountryListAdapter.this.checkedIndex ? R.color.primary : R.color.text_normal));
            }
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clickedView) {
                    CheckBox clickedCheckBox = (CheckBox) CountryHolder.this.view.findViewById(R.id.checkbox);
                    Intrinsics.checkExpressionValueIsNotNull(clickedCheckBox, "view.checkbox");
                    clickedCheckBox.setChecked(true);
                    ((TextView) CountryHolder.this.view.findViewById(R.id.countryName)).setTextColor(ContextCompat.getColor(CountryListAdapter.this.getContext(), R.color.primary));
                    // Example: row 2 checked, user taps row 5; row 5 is checked right away,
                    // checkedIndex becomes 5, and rebinding row 2 sees 2 != 5 and clears its check
                    // and colour.
                    int previousIndex = CountryListAdapter.this.checkedIndex;
                    CountryListAdapter.this.checkedIndex = position;
                    CountryListAdapter.this.notifyItemChanged(previousIndex);
                }
            });
        }
    }

    /**
     * Mask bits pick defaults: 4 makes selectedCountry null, 8 builds the inflater from the
     * context, and 16 sets checkedIndex to -1; the last argument is not read.
     */
    public CountryListAdapter(Context context, List list, String selectedCountry, LayoutInflater inflater, int checkedIndex, int mask, Object marker) {
        this(context, list, (mask & 4) != 0 ? null : selectedCountry, (mask & 8) != 0 ? LayoutInflater.from(context) : inflater, (mask & 16) != 0 ? -1 : checkedIndex);
    }
}
