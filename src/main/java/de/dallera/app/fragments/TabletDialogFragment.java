/*
 * Shows another fragment inside a fixed-width dialog. setFragment must be called before the view
 * is created. onCreate picks a title-less dialog style, and onCreateView inflates a layout with a
 * container. onViewCreated places the stored fragment in that container as a child. onStart sizes
 * the dialog window to the configured width and full height.
 */
package de.dallera.app.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.dallera.app.R;

/**
 * Dialog fragment that shows the fragment set by {@link #setFragment(Fragment)} inside its container.
 */
public final class TabletDialogFragment extends DialogFragment {

    private Fragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is built from it.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Dialog);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tablet_dialog, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            if(window != null) {
                // Sized in onStart because the dialog window exists only by then; the width comes
                // from a dimension resource and the height fills the screen.
                window.setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_width), ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no fragment set, the dialog shows the empty container.
        if(fragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // replace swaps out any child already in the container instead of stacking a second
            // one.
            transaction.replace(getView().findViewById(R.id.fragmentContainer).getId(), fragment);
            transaction.commit();
        }
    }

    public final void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
