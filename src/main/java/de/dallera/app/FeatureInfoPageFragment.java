/*
 * Shows a headline and a body text that are passed in through the fragment's arguments Bundle. The
 * companion factory writes both strings under two fixed keys. onCreateView inflates the layout,
 * onViewCreated hands both text views to the accessibility helper, and onActivityCreated reads the
 * keys back and sets the texts. The fragment lifecycle runs these callbacks in that order, so the
 * accessibility calls happen before the texts are filled in.
 */
package de.dallera.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

import lib.accessibility.util.AccessibilityUtils;

public final class FeatureInfoPageFragment extends Fragment {
    /**
     * These keys are the only link between the factory and onActivityCreated; changing one side
     * alone leaves the views without text.
     */
    private static final String INFO_HEADLINE = "start.info.headline";
    private static final String INFO_TEXT = "start.info.text";
    public static final Companion Companion = new Companion(null);

    /** Static form of Companion.getInstance, as Kotlin callers use it. */
    public static FeatureInfoPageFragment getInstance(String headline, String text) {
        return Companion.getInstance(headline, text);
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, bundle);
        AccessibilityUtils.focusView((TextView) getView().findViewById(R.id.featureInfoPageHeadline));
        AccessibilityUtils.focusView((TextView) getView().findViewById(R.id.featureInfoPageText));
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(layoutInflater, "inflater");
        return layoutInflater.inflate(R.layout.fragment_feature_info_page, viewGroup, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            String headline = arguments.getString(INFO_HEADLINE);
            String text = arguments.getString(INFO_TEXT);
            TextView textView = (TextView) getView().findViewById(R.id.featureInfoPageHeadline);
            Intrinsics.checkExpressionValueIsNotNull(textView, "featureInfoPageHeadline");
            textView.setText(headline);
            TextView textView2 = (TextView) getView().findViewById(R.id.featureInfoPageText);
            Intrinsics.checkExpressionValueIsNotNull(textView2, "featureInfoPageText");
            textView2.setText(text);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(Object defaultConstructorMarker) {
            this();
        }

        /**
         * Rejects null strings before storing them, so fragments built here always carry both
         * arguments.
         */
        public final FeatureInfoPageFragment getInstance(String headline, String text) {
            Intrinsics.checkParameterIsNotNull(headline, "headline");
            Intrinsics.checkParameterIsNotNull(text, "text");
            Bundle bundle = new Bundle();
            bundle.putString(FeatureInfoPageFragment.INFO_HEADLINE, headline);
            bundle.putString(FeatureInfoPageFragment.INFO_TEXT, text);
            FeatureInfoPageFragment featureInfoPageFragment = new FeatureInfoPageFragment();
            featureInfoPageFragment.setArguments(bundle);
            return featureInfoPageFragment;
        }
    }
}
