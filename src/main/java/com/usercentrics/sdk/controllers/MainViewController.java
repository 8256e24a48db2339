/*
 * Root layout of the consent screen. The constructor picks the localized settings for the data's
 * UI variant and initializes the shared Theme. It builds the bottom and header containers,
 * replaces the static ScrollUtils, and then fills the content. GDPR and TCF first seed their
 * global state singletons and then build their container. CCPA gets two accept/deny buttons over a
 * scrolling label. A language change shows a blocking progress dialog, calls changeLanguage, and
 * on success refreshes global state and the active container. Back press only steps TCF from its
 * second layer to its first.
 */
package com.usercentrics.sdk.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.usercentrics.sdk.Theme;
import com.usercentrics.sdk.ViewData;
import com.usercentrics.sdk.containers.BottomContainer;
import com.usercentrics.sdk.containers.HeaderContainer;
import com.usercentrics.sdk.containers.ScrollContainer;
import com.usercentrics.sdk.containers.gdpr.GDPR;
import com.usercentrics.sdk.containers.gdpr.GDPRGlobalState;
import com.usercentrics.sdk.containers.tcf.TCF;
import com.usercentrics.sdk.containers.tcf.TCFGlobalState;
import com.usercentrics.sdk.models.common.UIVariant;
import com.usercentrics.sdk.models.common.UserDecision;
import com.usercentrics.sdk.models.settings.UISettingsInterface;
import com.usercentrics.sdk.services.tcf.TCF_DECISION_UI_LAYER;
import com.usercentrics.sdk.services.tcf.interfaces.TCFUserDecisions;
import com.usercentrics.sdk.utils.ScrollUtils;
import com.usercentrics.sdk.utils.UIUtilsKt;

import java.util.List;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public class MainViewController extends RelativeLayout {
    public static final Companion Companion = new Companion();
    /**
     * Kept so that later calls can read the UI variant. A language change passes the new data to
     * the global state objects and never reassigns this field.
     */
    private ViewData data;
    /**
     * Called with the language, a success callback that receives the new ViewData, and a failure
     * callback. updateLanguage supplies both callbacks.
     */
    private Function3<? super String, ? super Function1<? super ViewData, Unit>, ? super Function0<Unit>, Unit> changeLanguage;
    private UISettingsInterface localizedSettings;
    private BottomContainer bottomContainer;
    private HeaderContainer headerContainer;
    private CoordinatorLayout coordinator;
    /**
     * The constructor assigns at most one of tcfContainer and gdprContainer, matching the variant.
     * The other stays null, and any access to it through the throwing checks fails with an
     * uninitialized-property exception.
     */
    private TCF tcfContainer;
    private GDPR gdprContainer;
    /**
     * Static and shared by all instances. Each new controller overwrites it in its constructor, so
     * it always reflects the most recently built header.
     */
    public static ScrollUtils scrollUtils;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Throws an uninitialized-property exception if no controller has been built yet.
         */
        public final ScrollUtils getScrollUtils() {
            ScrollUtils scrollUtils = MainViewController.scrollUtils;
            if (scrollUtils != null) {
                return scrollUtils;
            }
            Intrinsics.throwUninitializedPropertyAccessException("scrollUtils");
            throw null;
        }

        public final void initScrollUtils(HeaderContainer headerContainer) {
            Intrinsics.checkParameterIsNotNull(headerContainer, "headerContainer");
            setScrollUtils(new ScrollUtils(headerContainer));
        }

        public final void setScrollUtils(ScrollUtils scrollUtils) {
            Intrinsics.checkParameterIsNotNull(scrollUtils, "<set-?>");
            MainViewController.scrollUtils = scrollUtils;
        }
    }

    /**
     * The order matters. Theme is initialized before any container is built, because the CCPA
     * branch reads its color palette. The bottom container is added first so that its view id can
     * be given to HeaderContainer. ScrollUtils is only created once the header exists.
     */
    public MainViewController(Context context, ViewData data, final Function0<Unit> dismissView, Function3<? super String, ? super Function1<? super ViewData, Unit>, ? super Function0<Unit>, Unit> changeLanguage, final Function3<? super TCF_DECISION_UI_LAYER, ? super Function0<Unit>, ? super Function0<Unit>, Unit> acceptAllServices, final Function3<? super TCF_DECISION_UI_LAYER, ? super Function0<Unit>, ? super Function0<Unit>, Unit> denyAllServices, Function5<? super TCF_DECISION_UI_LAYER, ? super List<UserDecision>, ? super TCFUserDecisions, ? super Function0<Unit>, ? super Function0<Unit>, Unit> updateServices, Map<String, ? extends Typeface> map) {
        super(context);
        UISettingsInterface settings;
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(data, "data");
        Intrinsics.checkParameterIsNotNull(dismissView, "dismissView");
        Intrinsics.checkParameterIsNotNull(changeLanguage, "changeLanguage");
        Intrinsics.checkParameterIsNotNull(acceptAllServices, "acceptAllServices");
        Intrinsics.checkParameterIsNotNull(denyAllServices, "denyAllServices");
        Intrinsics.checkParameterIsNotNull(updateServices, "updateServices");
        this.data = data;
        this.changeLanguage = changeLanguage;
        // Fills the parent (-1 is MATCH_PARENT) on an opaque white background (-1 is 0xFFFFFFFF).
        setLayoutParams(new LayoutParams(-1, -1));
        setBackgroundColor(-1);
        // The variant chooses which settings object becomes localizedSettings. If the settings for
        // the chosen variant are null, construction fails with an NPE. Any enum value outside the
        // three cases throws NoWhenBranchMatchedException.
        switch (this.data.getUiVariant()) {
            case DEFAULT:
                settings = this.data.getGdprUI();
                if (settings == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                break;
            case CCPA:
                settings = this.data.getCcpaUI();
                if (settings == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                break;
            case TCF:
                settings = this.data.getTcfUI();
                if (settings == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        this.localizedSettings = settings;
        Theme theme = Theme.INSTANCE;
        // map is not null-checked here and is passed to Theme as given.
        theme.initialize(this.localizedSettings, map);
        this.bottomContainer = new BottomContainer(context);
        addView(this.bottomContainer.getContainer());
        this.headerContainer = new HeaderContainer(context, this, this.bottomContainer.getContainer().getId());
        this.coordinator = this.headerContainer.getCoordinator();
        Companion.initScrollUtils(this.headerContainer);
        UIVariant uiVariant = this.data.getUiVariant();
        // The global state is seeded before GDPR is built, so the container can read controller
        // id, categories and UI settings from it.
        if (uiVariant == UIVariant.DEFAULT) {
            GDPRGlobalState instance = GDPRGlobalState.INSTANCE;
            instance.initializeControllerId(this.data.getControllerId());
            instance.initializeCategories(this.data.getCategories());
            instance.initializeUISettings(this.data.getGdprUI());
            // Sends the language chosen inside the GDPR UI to updateLanguage on this controller.
            class GdprLanguageHandler extends Lambda<Unit> implements Function1<String, Unit> {
                GdprLanguageHandler() {
                    super(1);
                }

                @Override
                public Unit invoke(String lang) {
                    onLanguageSelected(lang);
                    return Unit.INSTANCE;
                }

                public final void onLanguageSelected(String lang) {
                    Intrinsics.checkParameterIsNotNull(lang, "lang");
                    MainViewController.this.updateLanguage(lang);
                }
            }
            gdprContainer = new GDPR(context, this.coordinator, this.headerContainer, this.bottomContainer, new ConsentHandlers(acceptAllServices, denyAllServices, updateServices), new ViewHandlers(dismissView, new GdprLanguageHandler()));
        } else if (uiVariant != UIVariant.CCPA) {
            if (uiVariant == UIVariant.TCF) {
                TCFGlobalState.Companion companion = TCFGlobalState.Companion;
                // TCF data is seeded together with UI settings, categories and controller id
                // before TCF is constructed.
                companion.initializeTcfData(this.data.getTcfData());
                companion.initializeUISettings(this.data.getTcfUI());
                companion.initializeCategories(this.data.getCategories());
                companion.initializeControllerId(this.data.getControllerId());
                class TcfLanguageHandler extends Lambda<Unit> implements Function1<String, Unit> {
                    TcfLanguageHandler() {
                        super(1);
                    }

                    @Override
                    public Unit invoke(String lang) {
                        onLanguageSelected(lang);
                        return Unit.INSTANCE;
                    }

                    public final void onLanguageSelected(String lang) {
                        Intrinsics.checkParameterIsNotNull(lang, "lang");
                        MainViewController.this.updateLanguage(lang);
                    }
                }
                this.tcfContainer = new TCF(context, this.coordinator, this.headerContainer, this.bottomContainer, new ConsentHandlers(acceptAllServices, denyAllServices, updateServices), new ViewHandlers(dismissView, new TcfLanguageHandler()));
            }
        } else {
            // CCPA branch. The header gets a minimum height of 200 through getIntPixels.
            this.headerContainer.getContainer().setMinimumHeight(UIUtilsKt.getIntPixels(context, 200));
            Button button = new Button(context);
            button.setText("Toggle False - accpetAll");
            button.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Passes a null layer and two no-op callbacks, then dismisses right away
                    // without waiting for either callback to run.
                    acceptAllServices.invoke(null, AcceptAllFirstAction.INSTANCE, AcceptAllSecondAction.INSTANCE);
                    dismissView.invoke();
                }
            });
            Button button2 = new Button(context);
            button2.setText("Toggle True - deny all");
            // The first button wraps its width (-2), this one matches the parent (-1); both match
            // the parent's height.
            button2.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            button2.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View view) {
                    denyAllServices.invoke(null, DenyAllFirstAction.INSTANCE, DenyAllSecondAction.INSTANCE);
                    dismissView.invoke();
                }
            });
            // The two buttons go into the bottom container in order: accept first, deny second.
            this.bottomContainer.createTopButtons(kotlin.collections.CollectionsKt.listOf(new Button[]{button, button2}));
            // The CCPA label sits in a visible ScrollContainer colored with the theme's quaternary
            // color, added straight to the header's coordinator.
            NestedScrollView container = new ScrollContainer(context, theme.getColorPalette().getQuaternary(), true).getContainer();
            TextView textView = new TextView(context);
            textView.setText("CCPA VIEW");
            textView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            container.addView(textView);
            this.coordinator.addView(container);
        }
    }

    /**
     * Blocks the UI with a progress dialog that cannot be cancelled, sized from 100 and padded by
     * 10 (both through getIntPixels). It then asks changeLanguage for the new data. Both the
     * success path and the failure path dismiss the dialog.
     */
    private final void updateLanguage(String language) {
        Context context = getContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "context");
        int intPixels = UIUtilsKt.getIntPixels(context, 100);
        Context context2 = getContext();
        Intrinsics.checkExpressionValueIsNotNull(context2, "context");
        int intPixels2 = UIUtilsKt.getIntPixels(context2, 10);
        final ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(progressBar);
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.show();
        Intrinsics.checkExpressionValueIsNotNull(alertDialog, "alertDialogBuilder.show()");
        // On API 21 and above the dialog window becomes a 100-by-100 square and the spinner gets
        // top padding. Below that, only the width is set.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = alertDialog.getWindow();
            if (window != null) {
                window.setLayout(intPixels, intPixels);
            }
            progressBar.setPadding(0, intPixels2, 0, 0);
        } else {
            // Older versions: size the dialog through its window attributes
            android.view.WindowManager.LayoutParams layoutParams = new android.view.WindowManager.LayoutParams();
            Window window2 = alertDialog.getWindow();
            layoutParams.copyFrom(window2 != null ? window2.getAttributes() : null);
            layoutParams.width = intPixels;
            Window window3 = alertDialog.getWindow();
            if (window3 != null) {
                window3.setAttributes(layoutParams);
            }
        }
        // The switch uses the variant of the original data, not newData. Each branch pushes the
        // new data into that variant's global state and then redraws its container. For CCPA
        // nothing is redrawn, but the dialog is still dismissed.
        class LanguageChangedHandler extends Lambda<Unit> implements Function1<ViewData, Unit> {
            LanguageChangedHandler() {
                super(1);
            }

            @Override
            public Unit invoke(ViewData viewData) {
                onDataChanged(viewData);
                return Unit.INSTANCE;
            }

            public final void onDataChanged(ViewData newData) {
                Intrinsics.checkParameterIsNotNull(newData, "newData");
                switch (MainViewController.this.data.getUiVariant()) {
                    case DEFAULT:
                        GDPRGlobalState.INSTANCE.handleLanguageChange(newData);
                        GDPR gdprContainer = MainViewController.this.gdprContainer;
                        if (gdprContainer != null) {
                            gdprContainer.updateUI();
                            break;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("gdprContainer");
                            throw null;
                        }
                    case TCF:
                        TCFGlobalState.Companion.handleLanguageChange(newData);
                        TCF tcf = MainViewController.this.tcfContainer;
                        if (tcf != null) {
                            tcf.updateUI();
                            break;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("tcfContainer");
                            throw null;
                        }
                    default:
                        break;
                }
                alertDialog.dismiss();
            }
        }
        // The failure callback only closes the dialog; the UI keeps its current language.
        this.changeLanguage.invoke(language, new LanguageChangedHandler(), new Function0<Unit>() {
            @Override
            public Unit invoke() {
                invokeAction();
                return Unit.INSTANCE;
            }

            public final void invokeAction() {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * On TCF's second layer, back returns to the first layer. In every other case, including the
     * TCF first layer, GDPR and CCPA, it shows a short toast (0 is LENGTH_SHORT). This method
     * never dismisses the view.
     */
    public final void onBackButtonPress() {
        if (data.getUiVariant() == UIVariant.TCF) {
            TCF tcf = this.tcfContainer;
            if (tcf == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tcfContainer");
                throw null;
            } else if (tcf.getCurrentLayer() == TCF_DECISION_UI_LAYER.SECOND_LAYER) {
                TCF tcf2 = this.tcfContainer;
                if (tcf2 != null) {
                    tcf2.updateLayer(TCF_DECISION_UI_LAYER.FIRST_LAYER);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("tcfContainer");
                    throw null;
                }
            }
        }
        Toast.makeText(getContext(), "Please choose an option", 0).show();
    }
}
