// Stand-in for the FabToolbar library: com.bowyer.app.fabtoolbar.FabToolbar. A FrameLayout that holds
// the toolbar children; expanding hides the floating button and shows the children, contracting
// does the reverse (no reveal animation).
package com.bowyer.app.fabtoolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class FabToolbar extends FrameLayout {
    private ImageView fab;

    public FabToolbar(Context context) {
        this(context, null);
    }

    public FabToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.INVISIBLE);
    }

    public void setFab(ImageView fab) {
        this.fab = fab;
    }

    public void expandFab() {
        if (fab != null) {
            fab.setVisibility(View.INVISIBLE);
        }
        setVisibility(View.VISIBLE);
    }

    public void contractFab() {
        setVisibility(View.INVISIBLE);
        if (fab != null) {
            fab.setVisibility(View.VISIBLE);
        }
    }
}
