/*
 * Placeholder titled fragment whose view is just the empty layout, inflated without attaching it
 * to the container.
 */
package de.dallera.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.dallera.app.R;

public final class EmptyFragment extends TitleFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_empty, container, false);
    }
}
