/*
 * Wraps a category and its PurposesTab as a no-argument function, and each call builds that
 * category's service list through PurposesTab.createContent.
 */
package com.usercentrics.sdk.components.tabs;

import android.widget.LinearLayout;

import com.usercentrics.sdk.models.settings.Category;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CategoryContentProvider extends Lambda<LinearLayout> implements Function0<LinearLayout> {
   private final Category category;
   private final PurposesTab tab;

   @Override
   public final LinearLayout invoke() {
      return this.tab.createContent(this.category);
   }

   CategoryContentProvider(Category category, PurposesTab tab) {
      // Arity 0 matches Function0, and invoke returns a newly built layout every time.
      super(0);
      this.category = category;
      this.tab = tab;
   }
}
