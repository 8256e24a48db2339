/*
 * Builds the card for one consent category by handing a Card the category's label, description,
 * computed status, essential flag, a category-wide toggle handler and a factory that builds the
 * per-service content. That content is a list of service rows, each with a switch, the service
 * name and a help icon. A service switch reports (category slug, service id, true, new state)
 * through handleChange, while the category toggle reports (slug, "all", false, new state). The
 * help icon passes the service id to handleServiceInfo. The listeners read the fields when they
 * fire, not when they are built, so reassigning these package-visible fields changes later
 * callbacks.
 */
package com.usercentrics.sdk.components.tabs;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.usercentrics.sdk.Theme;
import com.usercentrics.sdk.components.Card;
import com.usercentrics.sdk.components.Divider;
import com.usercentrics.sdk.components.Switch;
import com.usercentrics.sdk.models.settings.Category;
import com.usercentrics.sdk.models.settings.Service;
import com.usercentrics.sdk.utils.CommonUtilsKt;
import com.usercentrics.sdk.utils.UIUtilsKt;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class CategoryCard {
    /**
     * Read when the content is built and again on every service switch click to get the category
     * slug.
     */
    Category categoryContent;
    private final Context context;
    private Card card;
    /**
     * Arguments are category slug, service id or "all", true for a single service or false for the
     * whole category, and the new checked state.
     */
    Function4<? super String, ? super String, ? super Boolean, ? super Boolean, Unit> handleChange;
    Function1<? super String, Unit> handleServiceInfo;

    public CategoryCard(Context context, LinearLayout parent, String cardTag, Category category, Integer index, Integer count, Function1<? super String, Unit> handleServiceInfo, Function4<? super String, ? super String, ? super Boolean, ? super Boolean, Unit> handleChange) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(cardTag, "cardTag");
        Intrinsics.checkNotNullParameter(category, "category");
        Intrinsics.checkNotNullParameter(handleServiceInfo, "handleServiceInfo");
        Intrinsics.checkNotNullParameter(handleChange, "handleChange");
        this.context = context;
        this.handleServiceInfo = handleServiceInfo;
        this.handleChange = handleChange;
        this.categoryContent = category;
        String label = category.getLabel();
        String categoryDescription = category.getCategoryDescription();
        boolean categoryStatus = CommonUtilsKt.getCategoryStatus(category);
        boolean isEssential = category.isEssential();
        // Wraps createContent as a Kotlin Function0; each invoke builds a fresh layout, and when
        // that happens is up to Card.
        final class ContentFactory extends Lambda<LinearLayout> implements Function0<LinearLayout> {
            ContentFactory() {
                super(0);
            }

            @Override
            public final LinearLayout invoke() {
                return CategoryCard.this.createContent();
            }
        }
        ContentFactory contentFactory = new ContentFactory();
        // Raw Function1: the generic invoke casts its argument to Boolean and unboxes it, so a
        // non-Boolean argument throws ClassCastException and a null one throws
        // NullPointerException.
        final class ChangeHandler extends Lambda implements Function1 {
            final Category category;

            ChangeHandler(Category category) {
                super(1);
                this.category = category;
            }

            @Override
            public Object invoke(Object obj) {
                invoke(((Boolean) obj).booleanValue());
                return Unit.INSTANCE;
            }

            public final void invoke(boolean z) {
                CategoryCard.this.handleChange.invoke(this.category.getSlug(), "all", false, Boolean.valueOf(z));
            }
        }
        // Built last, after context, handlers and categoryContent are set, so the factory and the
        // change handler already see valid fields even if Card calls them while it is being
        // constructed.
        this.card = new Card(context, parent, index, count, cardTag, label, categoryDescription, categoryStatus, isEssential, new ChangeHandler(category), contentFactory);
    }

    private final LinearLayout createContent() {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        linearLayout.setOrientation(1);
        linearLayout.addView(new Divider(this.context, 12).getContainer());
        // Computed once and shared by every row, so all service names line up at the same width.
        int serviceLeftWidth = getServiceLeftWidth();
        int index = 0;
        for (Object next : this.categoryContent.getServices()) {
            int nextIndex = index + 1;
            // Guards against the index counter overflowing
            if (index >= 0) {
                final Service service = (Service) next;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                // getLastIndex is size − 1, so every row except the last gets a 12-unit bottom
                // gap; with three services, indexes 0 and 1 get the gap and index 2 does not.
                if (index < CollectionsKt.getLastIndex(this.categoryContent.getServices())) {
                    layoutParams.setMargins(0, 0, 0, UIUtilsKt.getIntPixels(this.context, 12));
                }
                FlexboxLayout rowLayout = new FlexboxLayout(this.context);
                rowLayout.setLayoutParams(layoutParams);
                rowLayout.setFlexDirection(0);
                rowLayout.setJustifyContent(3);
                rowLayout.setAlignItems(2);
                rowLayout.setTag(service.getId());
                FlexboxLayout leftLayout = new FlexboxLayout(this.context);
                leftLayout.setFlexDirection(0);
                leftLayout.setAlignItems(2);
                leftLayout.setLayoutParams(new LinearLayout.LayoutParams(serviceLeftWidth, -2));
                final SwitchCompat createSwitch = new Switch(this.context).createSwitch(Boolean.TRUE);
                // An essential service is shown as always on and cannot be switched off, whatever
                // its stored consent status.
                if (service.isEssential()) {
                    createSwitch.setChecked(true);
                    createSwitch.setEnabled(false);
                } else {
                    createSwitch.setChecked(service.getConsent().getStatus());
                }
                createSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        CategoryCard.this.handleChange.invoke(CategoryCard.this.categoryContent.getSlug(), service.getId(), true, Boolean.valueOf(createSwitch.isChecked()));
                    }
                });
                TextView textView = new TextView(this.context);
                textView.setText(service.getName());
                Theme theme = Theme.INSTANCE;
                textView.setTypeface(theme.getFontRegular());
                textView.setIncludeFontPadding(false);
                textView.setTextColor(theme.getFontColorPalette().getPrimary());
                textView.setTextSize(2, theme.getSmallSize());
                textView.setPadding(UIUtilsKt.getIntPixels(this.context, 8), 0, UIUtilsKt.getIntPixels(this.context, 12), 0);
                // The name fills what is left of the left group after the switch's minimum width
                // and an 8-unit gap, so the help icon keeps its place at the row's end.
                textView.setWidth((serviceLeftWidth - createSwitch.getMinimumWidth()) - UIUtilsKt.getIntPixels(this.context, 8));
                int intPixels = UIUtilsKt.getIntPixels(this.context, 16);
                ImageView icon = CommonUtilsKt.getIcon(this.context, intPixels, "help");
                // Reports only the service id; which service is meant is fixed when the row is
                // built.
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        CategoryCard.this.handleServiceInfo.invoke(service.getId());
                    }
                });
                leftLayout.addView(createSwitch);
                leftLayout.addView(textView);
                rowLayout.addView(leftLayout);
                // With SPACE_BETWEEN set on the row, the switch-and-name group sits at the start
                // and the icon at the far end.
                rowLayout.addView(icon);
                linearLayout.addView(rowLayout);
                index = nextIndex;
            } else {
                // throwIndexOverflow always throws, so the throw after it is never reached.
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
        }
        return linearLayout;
    }

    /**
     * The same table width that TableKt computes, minus 16 units for the help icon and 12 for its
     * gap. For example, if getIntPixels gives 48 for 16 and 36 for 12, a 1080-pixel screen yields
     * 1080 − 96 − 10 − 72 − 48 − 36 = 818.
     */
    private final int getServiceLeftWidth() {
        Resources resources = this.context.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "context.resources");
        return ((((resources.getDisplayMetrics().widthPixels - (UIUtilsKt.getIntPixels(this.context, 16) * 2)) - 10) - (UIUtilsKt.getIntPixels(this.context, 12) * 2)) - UIUtilsKt.getIntPixels(this.context, 16)) - UIUtilsKt.getIntPixels(this.context, 12);
    }

    public final Card getCard() {
        return this.card;
    }

    /**
     * Replaces only the reference; the Card built in the constructor is not detached from its
     * parent.
     */
    public final void setCard(Card card) {
        Intrinsics.checkNotNullParameter(card, "<set-?>");
        this.card = card;
    }
}
