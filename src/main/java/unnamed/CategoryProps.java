/*
 * Pairs a consent settings category with a checked flag for display, compared by value on both
 * fields.
 */
package unnamed;

import com.usercentrics.sdk.models.settings.Category;

import kotlin.jvm.internal.Intrinsics;

public final class CategoryProps {
    private Category category;
    private boolean checked;

    /**
     * A null category is rejected. Checked is stored as given; PropsMapper sets it from the
     * category's essential status or its services' consent.
     */
    public CategoryProps(Category category, boolean checked) {
        Intrinsics.checkParameterIsNotNull(category, "category");
        this.category = category;
        this.checked = checked;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CategoryProps) {
                CategoryProps other = (CategoryProps) obj;
                // Equal only when the categories are equal and the checked flags match.
                if (Intrinsics.areEqual(this.category, other.category) && this.checked == other.checked) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final Category getCategory() {
        return this.category;
    }

    @Override
    public int hashCode() {
        Category category = this.category;
        // The hash is categoryHash * 31, plus 1 when checked and 0 otherwise. A category hash of 5
        // gives 156 when checked and 155 when unchecked.
        int result = (category != null ? category.hashCode() : 0) * 31;
        boolean checked = this.checked;
        return result + (checked ? 1 : 0);
    }

    public final boolean isChecked() {
        return this.checked;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("CategoryProps(category=");
        builder.append(this.category);
        builder.append(", checked=");
        builder.append(this.checked);
        builder.append(")");
        return builder.toString();
    }
}
