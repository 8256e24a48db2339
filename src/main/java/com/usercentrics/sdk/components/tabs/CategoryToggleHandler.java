/*
 * One-argument callback for a category card's toggle: it applies the checked state to the whole
 * category, then mirrors it to the tab's non-IAB sync callback.
 */
package com.usercentrics.sdk.components.tabs;

import com.usercentrics.sdk.containers.tcf.TCFToggleHandlersKt;
import com.usercentrics.sdk.models.settings.Category;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class CategoryToggleHandler extends Lambda implements Function1 {
    private final Category category;
    private final PurposesTab tab;

    public final void invoke(boolean isChecked) {
        TCFToggleHandlersKt.onCategoryToggleHandler(this.tab.categories, this.category.getSlug(), isChecked, this.tab.addUserDecision);
        // Null sits in the service-id slot here, whereas the service-level handlers pass a service
        // id.
        this.tab.synchronizeNonIab.invoke(this.category.getSlug(), null, isChecked);
    }

    @Override
    public Object invoke(Object isChecked) {
        // Unboxes the generic argument, so a null Boolean would throw a NullPointerException.
        this.invoke(((Boolean) isChecked).booleanValue());
        return Unit.INSTANCE;
    }

    CategoryToggleHandler(Category category, PurposesTab tab) {
        super(1);
        this.category = category;
        this.tab = tab;
    }
}
