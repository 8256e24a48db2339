package de.dallera.app;

import kotlin.jvm.internal.Intrinsics;

/**
 * Each constant carries the raw id that fromRaw matches against. Ids must stay unique, since the
 * first matching branch wins.
 */
public enum Screen {
    Tracking("tracking"),
    ParcelLabels("labels"),
    CreateParcelLabel("labels_create"),
    PaketShops("shops"),
    PriceCalculator("pricing2"),
    SignIn("account_sign_in"),
    SignOut("account_sign_out"),
    AccountSettings("account_settings"),
    Empty("empty"),
    AppSettings("settings"),
    News("news"),
    DesiredDeliveryFAQ("booking"),
    YoutubeChannel("videos"),
    RecommendApp("share"),
    Career("career"),
    Contact("contact"),
    Imprint("info"),
    Privacy("privacy");

    public static final Companion Companion = new Companion(null);

    /** Static form of Companion.fromRaw, as Kotlin callers use it. */
    public static Screen fromRaw(String id) {
        return Companion.fromRaw(id);
    }
    private final String id;

    private Screen(String id) {
        this.id = id;
    }

    public final String getId() {
        return this.id;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(Object defaultConstructorMarker) {
            this();
        }

        /**
         * Matches by exact, case-sensitive equality, so "pricing2" gives PriceCalculator but
         * "Pricing2" gives null. Any id without a branch here, including one from a newly added
         * constant, also gives null, so callers must handle null.
         */
        public final Screen fromRaw(String id) {
            Intrinsics.checkParameterIsNotNull(id, "id");
            if (Intrinsics.areEqual(id, Screen.Tracking.getId())) {
                return Screen.Tracking;
            }
            if (Intrinsics.areEqual(id, Screen.ParcelLabels.getId())) {
                return Screen.ParcelLabels;
            }
            if (Intrinsics.areEqual(id, Screen.CreateParcelLabel.getId())) {
                return Screen.CreateParcelLabel;
            }
            if (Intrinsics.areEqual(id, Screen.PaketShops.getId())) {
                return Screen.PaketShops;
            }
            if (Intrinsics.areEqual(id, Screen.PriceCalculator.getId())) {
                return Screen.PriceCalculator;
            }
            if (Intrinsics.areEqual(id, Screen.SignIn.getId())) {
                return Screen.SignIn;
            }
            if (Intrinsics.areEqual(id, Screen.SignOut.getId())) {
                return Screen.SignOut;
            }
            if (Intrinsics.areEqual(id, Screen.AccountSettings.getId())) {
                return Screen.AccountSettings;
            }
            if (Intrinsics.areEqual(id, Screen.AppSettings.getId())) {
                return Screen.AppSettings;
            }
            if (Intrinsics.areEqual(id, Screen.News.getId())) {
                return Screen.News;
            }
            if (Intrinsics.areEqual(id, Screen.DesiredDeliveryFAQ.getId())) {
                return Screen.DesiredDeliveryFAQ;
            }
            if (Intrinsics.areEqual(id, Screen.YoutubeChannel.getId())) {
                return Screen.YoutubeChannel;
            }
            if (Intrinsics.areEqual(id, Screen.RecommendApp.getId())) {
                return Screen.RecommendApp;
            }
            if (Intrinsics.areEqual(id, Screen.Career.getId())) {
                return Screen.Career;
            }
            if (Intrinsics.areEqual(id, Screen.Contact.getId())) {
                return Screen.Contact;
            }
            if (Intrinsics.areEqual(id, Screen.Imprint.getId())) {
                return Screen.Imprint;
            }
            if (Intrinsics.areEqual(id, Screen.Privacy.getId())) {
                return Screen.Privacy;
            }
            // Checked last, but the order does not change results while ids stay distinct.
            if (Intrinsics.areEqual(id, Screen.Empty.getId())) {
                return Screen.Empty;
            }
            return null;
        }
    }
}
