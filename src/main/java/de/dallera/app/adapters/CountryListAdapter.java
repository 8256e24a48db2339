package de.dallera.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.a;
import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.R;
import de.dallera.app.models.TargetCountryItem;

import java.util.List;

import o.e0.d.j_2;
import o.e0.d.q_2;

/**
 * Adapter for a single-choice country list. checkedIndex holds the checked row, and -1 means no
 * row is checked.
 */
public final class CountryListAdapter extends RecyclerView.Adapter<CountryListAdapter.CountryHolder> {
    private final Context context;
    private final List<TargetCountryItem> countryItems;
    private TargetCountryItem currentCountry;
    private String selectedCountry;
    int checkedIndex;
    private final LayoutInflater inflater;

    public CountryListAdapter(Context context, List<TargetCountryItem> countryItems, String selectedCountry, LayoutInflater inflater, int checkedIndex) {
        q_2.f(context, "context");
        q_2.f(countryItems, "countryItems");
        q_2.f(inflater, "inflater");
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
     * Returns Germany while no row is checked. Otherwise checkedIndex must be a valid index into
     * countryItems.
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
        q_2.f(countryHolder, "holder");
        countryHolder.bind(position);
    }

    
    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public CountryHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        q_2.f(viewGroup, "parent");
        View layoutView = this.inflater.inflate(R.layout.row_country, viewGroup, false);
        q_2.b(layoutView, "layoutView");
        return new CountryHolder(layoutView);
    }

    public final void setCurrentCountry(TargetCountryItem targetCountryItem) {
        q_2.f(targetCountryItem, "<set-?>");
        this.currentCountry = targetCountryItem;
    }

    public final class CountryHolder extends RecyclerView.ViewHolder {
        final View view;

        public CountryHolder(View view) {
            super(view);
            q_2.f(view, "view");
            this.view = view;
        }

        public final void bind(int position) {
            View view = this.view;
            int countryNameId = R.id.countryName;
            TextView textView = (TextView) view.findViewById(countryNameId);
            q_2.b(textView, "view.countryName");
            textView.setText(((TargetCountryItem) CountryListAdapter.this.countryItems.get(position)).toEmojiFlagString());
            View view2 = this.view;
            int checkboxId = R.id.checkbox;
            CheckBox checkBox = (CheckBox) view2.findViewById(checkboxId);
            q_2.b(checkBox, "view.checkbox");
            // The checked state is set on every bind because a holder can be reused for a
            // different position.
            checkBox.setChecked(position == CountryListAdapter.this.checkedIndex);
            // The first row bound whose code matches selectedCountry takes the check, even if
            // another row was already checked. Clearing selectedCountry stops later binds from
            // moving the check again.
            if (q_2.a(((TargetCountryItem)CountryListAdapter.this.countryItems.get(position)).getCountryCode(), CountryListAdapter.this.selectedCountry)) {
                CountryListAdapter.this.selectedCountry = null;
                CheckBox checkBox2 = (CheckBox) this.view.findViewById(checkboxId);
                q_2.b(checkBox2, "view.checkbox");
                checkBox2.setChecked(true);
                CountryListAdapter.this.checkedIndex = position;
            } else {
                ((TextView) this.view.findViewById(countryNameId)).setTextColor(androidx.core.content.a.d(CountryListAdapter.this.getContext(), R.color.text_normal));
            }
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clickedView) {
                    CheckBox clickedCheckBox = (CheckBox) CountryHolder.this.view.findViewById(R.id.checkbox);
                    q_2.b(clickedCheckBox, "view.checkbox");
                    clickedCheckBox.setChecked(true);
                    ((TextView) CountryHolder.this.view.findViewById(R.id.countryName)).setTextColor(a.d(CountryListAdapter.this.getContext(), R.color.primary));
                    // Only the previously checked row is redrawn, because this row's checkbox and
                    // colour were updated directly above.
                    int previousIndex = CountryListAdapter.this.checkedIndex;
                    CountryListAdapter.this.checkedIndex = position;
                    CountryListAdapter.this.notifyItemChanged(previousIndex);
                }
            });
        }
    }

    /**
     * Bits in mask pick defaults: 4 gives a null selectedCountry, 8 an inflater built from the
     * context, and 16 a checkedIndex of -1. For example, mask 28 applies all three defaults.
     */
    public CountryListAdapter(Context context, List list, String selectedCountry, LayoutInflater inflater, int checkedIndex, int mask, j_2 marker) {
        this(context, list, (mask & 4) != 0 ? null : selectedCountry, (mask & 8) != 0 ? LayoutInflater.from(context) : inflater, (mask & 16) != 0 ? -1 : checkedIndex);
    }
}
