/*
 * Shows the privacy text in a dialog by embedding an InfoFragment for privacy.html, titled from a
 * string resource, and closes itself when the back image is tapped. The InfoFragment is created
 * once, cached, and put back into the container with a child-fragment replace each time the view
 * is created.
 */
package de.dallera.app.fragments.parcellabel.steps.substeps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentTransaction;

import de.dallera.app.R;
import de.dallera.app.fragments.ResultDialogFragment;
import de.dallera.app.fragments.legal.InfoFragment;

public final class PrivacyDialogFragment extends ResultDialogFragment {
    /**
     * Cached so the same InfoFragment instance is reused when the view is rebuilt.
     */
    private InfoFragment privacyFragment;

    private final void showPrivacyFragment() {
        if (this.privacyFragment == null) {
            InfoFragment.Companion companion = InfoFragment.Companion;
            String string = getString(R.string.fragment_title_privacy);
            this.privacyFragment = companion.instance(string, "privacy.html");
        }
        InfoFragment it = this.privacyFragment;
        if (it != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            FrameLayout frameLayout = (FrameLayout) getView().findViewById(R.id.privacyContainer);
            // replace, not add, so a rebuilt view holds a single copy in the container.
            transaction.replace(frameLayout.getId(), it);
            transaction.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_display_privacy, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs in onViewCreated, when getView already returns the inflated layout that
        // showPrivacyFragment searches.
        showPrivacyFragment();
        ImageView backButton = (ImageView) getView().findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PrivacyDialogFragment.this.finish();
            }
        });
    }
}
