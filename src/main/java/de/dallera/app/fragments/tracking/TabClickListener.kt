/*
 * Click listener that selects the tab it was built with.
 */
package de.dallera.app.fragments.tracking

import android.view.View
import com.google.android.material.tabs.TabLayout

class TabClickListener internal constructor(private val tab: TabLayout.Tab) : View.OnClickListener {
    override fun onClick(view: View?) {
        tab.select()
    }
}
