/*
 * Click listener for one service switch in a PurposesTab category section: it reads the switch
 * state, applies it to that service within its category, then reports the category slug, service
 * id and state to the tab's sync callback.
 */
package com.usercentrics.sdk.components.tabs;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.usercentrics.sdk.containers.tcf.TCFToggleHandlersKt;
import com.usercentrics.sdk.models.settings.Category;
import com.usercentrics.sdk.models.settings.Service;

final class ServiceClickListener implements View.OnClickListener {
   private final Category category;

   private final PurposesTab tab;

   private final Service service;

   private final SwitchCompat serviceSwitch;

   private final LinearLayout container;

   @Override
   public final void onClick(View it) {
      // A SwitchCompat flips its checked state before click listeners run, so this is already the
      // new value.
      boolean status = this.serviceSwitch.isChecked();
      TCFToggleHandlersKt.onServiceToggleHandler(this.category, this.service, status, this.tab.addUserDecision);
      this.tab.synchronizeNonIab.invoke(this.category.getSlug(), this.service.getId(), status);
   }

   ServiceClickListener(SwitchCompat serviceSwitch, Service service, PurposesTab tab, Category category, LinearLayout container) {
      super();
      this.serviceSwitch = serviceSwitch;
      this.service = service;
      this.tab = tab;
      this.category = category;
      this.container = container;
   }
}
