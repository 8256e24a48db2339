package de.dallera.app.labels;

import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

/** Robolectric's TabHost shadow finds the tab widget only in an activity's content; the address book is a dialog. */
@Implements(TabHost.class)
public class TabHostInDialog extends ShadowTabHost {
    @RealObject
    private TabHost host;

    @Implementation
    protected TabWidget getTabWidget() {
        return host.findViewById(android.R.id.tabs);
    }
}
