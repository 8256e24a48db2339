/*
 * Hosts the news list and, when the layout provides a detail pane, the selected item's details
 * beside it; without that pane, a selection opens the detail through pushFragment. On first
 * creation it adds a NewsListFragment, and in two-pane layouts an EmptyFragment placeholder, to
 * its child fragment manager. After recreation it finds the restored list fragment and registers
 * itself again as its callback, because callbacks is a plain field that a recreated instance
 * starts without.
 */
package de.dallera.app.fragments.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import de.dallera.app.R
import de.dallera.app.fragments.EmptyFragment
import de.dallera.app.fragments.TitleFragment

class NewsFragment : TitleFragment(), NewsListFragment.Callbacks {

    // True when the layout has a separate detail pane next to the list
    private var hasDetails: Boolean = false

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onItemSelected(id: Int) {
        val fragment = NewsDetailFragment.instance(id)

        // In two-pane mode the detail container's content is replaced in place, so each selection
        // swaps the previous detail rather than stacking it.
        if (hasDetails) {
            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(requireView().findViewById<FrameLayout>(R.id.newsDetailFragment).id, fragment)
            transaction.commit()
        } else {
            pushFragment(fragment)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // findViewById returns null when the inflated layout variant has no detail container,
        // which is how the two-pane case is detected.
        hasDetails = requireView().findViewById<FrameLayout>(R.id.newsDetailFragment) != null

        // On a restore the child fragment manager has already recreated the list and detail
        // fragments, so adding them again would discard that restored state.
        if (savedInstanceState == null) {
            val listFragment = NewsListFragment()
            listFragment.setCallbacks(this)

            childFragmentManager.beginTransaction().let { transaction ->
                transaction.replace(requireView().findViewById<FrameLayout>(R.id.newsListFragment).id, listFragment)
                transaction.commit()
            }

            if (hasDetails) {
                childFragmentManager.beginTransaction().let { transaction ->
                    transaction.replace(requireView().findViewById<FrameLayout>(R.id.newsDetailFragment).id, EmptyFragment())
                        .commit()
                }
            }
        } else {
            // The cast throws if the list container holds any fragment other than a
            // NewsListFragment.
            val listFragment = childFragmentManager.findFragmentById(requireView().findViewById<FrameLayout>(R.id.newsListFragment).id) as NewsListFragment
            listFragment.setCallbacks(this)
        }
    }
}
