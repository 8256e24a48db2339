/*
 * Four-argument callback given to each non-IAB ServiceCard in VendorsTab; on a toggle it records
 * the new value for the captured service and category, then forwards it to the tab's sync
 * callback.
 */
package com.usercentrics.sdk.components.tabs;

import com.usercentrics.sdk.containers.tcf.TCFToggleHandlersKt;
import com.usercentrics.sdk.models.settings.Category;
import com.usercentrics.sdk.models.settings.Service;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class ServiceToggleHandler extends Lambda implements Function4 {
   private final Service service;
   private final Category category;
   private final int categoryIndex;
   private final VendorsTab tab;

   @Override
   public Object invoke(Object categoryId, Object serviceId, Object oldValue, Object newValue) {
      // Casts and unboxes the generic arguments, so a null or wrongly typed value throws here.
      this.invoke((String) categoryId, (String) serviceId, ((Boolean) oldValue).booleanValue(), ((Boolean) newValue).booleanValue());
      return Unit.INSTANCE;
   }

   public final void invoke(String categoryId, String serviceId, boolean oldValue, boolean newValue) {
      // Only newValue is used: the decision is applied to the captured service and category, while
      // the sync call uses the ids passed in.
      TCFToggleHandlersKt.onServiceToggleHandler(this.category, this.service, newValue, this.tab.addUserDecision);
      this.tab.synchronizeNonIab.invoke(categoryId, serviceId, newValue);
   }

   ServiceToggleHandler(Service service, Category category, int categoryIndex, VendorsTab tab) {
      super(4);
      this.service = service;
      this.category = category;
      this.categoryIndex = categoryIndex;
      this.tab = tab;
   }
}
