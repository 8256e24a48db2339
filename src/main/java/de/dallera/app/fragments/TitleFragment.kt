/*
 * A base screen fragment that adapts its title and tutorial entry point to the tablet or phone
 * layout and forwards navigation to the host HermesBaseActivity. In onActivityCreated, phones hide
 * the in-layout title and the tablet title bar, and request an options menu if a tutorial is
 * enabled. Tablets instead wire or hide the tutorial button. The navigation and dialog helpers
 * cast the host activity and delegate to it, so the host must be a HermesBaseActivity. The
 * keyboard, title and tracking helpers do nothing when the activity, views or application are
 * absent.
 */
package de.dallera.app.fragments

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import de.dallera.app.HermesApplication
import de.dallera.app.HermesBaseActivity
import de.dallera.app.R
import de.dallera.app.models.Utils
import de.dallera.app.util.LayoutUtil

import java.util.LinkedHashMap

abstract class TitleFragment : Fragment() {

    /**
     * Read only in onActivityCreated, so setTutorialEnable must be called before that callback.
     */
    private var hasTutorial: Boolean = false
    var isTabletMode: Boolean = false
        private set
    /**
     * Kept so that onDestroy can clear the menu.
     */
    private var optionMenu: Menu? = null
    private var tabletTutorial: ImageButton? = null
    private var titleView: TextView? = null

    private val tutorialClickListener: View.OnClickListener
        get() = View.OnClickListener { startTutorial() }

    /**
     * Null while the fragment has no activity. The cast requires the application class to be
     * HermesApplication.
     */
    protected val application: HermesApplication?
        get() {
            val hostActivity = activity
            return if (hostActivity != null) hostActivity.application as HermesApplication else null
        }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Utils.nonNull(activity)
        isTabletMode = (activity as HermesBaseActivity).isTabletMode

        val view = view

        if (view != null) {
            titleView = view.findViewById(R.id.title)
            tabletTutorial = view.findViewById(R.id.tutorialTabletButton)

            // Phones use the action bar for the title, so the in-layout title and the tablet bar
            // are hidden.
            if (!isTabletMode) {
                if (titleView != null) {
                    titleView!!.visibility = View.GONE
                }
                if (view.findViewById<View>(R.id.tabletTitleBar) != null) {
                    (view.findViewById<View>(R.id.tabletTitleBar) as LinearLayout).visibility = View.GONE
                }
                if (hasTutorial) {
                    // The tutorial is reached through the options menu on phones, handled in
                    // onOptionsItemSelected.
                    setHasOptionsMenu(true)
                }
            } else if (tabletTutorial != null && hasTutorial) {
                tabletTutorial!!.setOnClickListener(tutorialClickListener)
            } else if (tabletTutorial != null) {
                tabletTutorial!!.visibility = View.GONE
            }
        }
    }

    open fun onBackPressed(): Boolean {
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        optionMenu = menu
    }

    override fun onDestroy() {
        super.onDestroy()
        if (optionMenu != null) {
            optionMenu!!.clear()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the tutorial item is consumed here. Every other item falls through to the
        // superclass.
        return when (item.itemId) {
            R.id.optionMenuTutorialOff -> {
                startTutorial()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun startTutorial() {

    }

    fun hideKeyboard() {
        val _activity = activity
        if (_activity != null) {
            val service = _activity.getSystemService(Context.INPUT_METHOD_SERVICE)
            val imm = service as? InputMethodManager
            val view = view
            if (view != null && imm != null) {
                // The keyboard is hidden via the window token of the fragment's root view, so this
                // does nothing before the view exists.
                imm.hideSoftInputFromWindow(view!!.windowToken, 0)
            }
        }
    }

    fun openKeyboard(editText: EditText?) {
        val _activity = activity
        if (_activity != null) {
            val service = _activity.getSystemService(Context.INPUT_METHOD_SERVICE)
            val imm = service as? InputMethodManager
            if (editText != null && imm != null) {
                // SHOW_IMPLICIT marks the request as not coming from an explicit user action, so
                // the input method may decline it.
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    fun popFragment() {
        // The cast throws ClassCastException if the host is not a HermesBaseActivity. The same
        // holds for the push, replace and showDialog helpers.
        Utils.nonNull(activity)
        (activity as HermesBaseActivity).popFragment()
    }

    fun pushFragment(fragment: Fragment) {
        Utils.nonNull(activity)
        (activity as HermesBaseActivity).pushFragment(fragment)
    }

    fun replaceFragment(fragment: Fragment) {
        Utils.nonNull(activity)
        (activity as HermesBaseActivity).replaceFragment(fragment)
    }

    /**
     * Writes to both the action bar and the layout title view, whichever exist. On phones the
     * title view is already hidden.
     */
    fun setTitle(title: String?) {
        val _activity = activity as AppCompatActivity?
        if (_activity != null && _activity.supportActionBar != null) {
            _activity.supportActionBar!!.setTitle(title)
        }
        if (titleView != null) {
            titleView!!.text = title
        }
    }

    fun setTutorialEnable(hasTutorial: Boolean) {
        this.hasTutorial = hasTutorial
    }

    fun showDialog(fragment: Fragment?) {
        Utils.nonNull(activity)
        (activity as HermesBaseActivity).showDialog(fragment)
    }

    fun showTitleView(shouldShow: Boolean) {
        // Does nothing until onActivityCreated has looked up the title view.
        if (titleView != null) {
            titleView!!.visibility = if (shouldShow) View.VISIBLE else View.GONE
        }
    }

    fun trackClick(event: String) {
        if (application != null) {
            application!!.trackClickEvent(event)
        }
    }

    /**
     * The default is an empty, insertion-ordered map, so parameter order is kept when it is passed
     * on.
     */
    protected fun trackPage(event: String, parameters: LinkedHashMap<String, String> = LinkedHashMap()) {
        if (application != null) {
            application!!.trackPageEvent(event, parameters)
        }
    }

    companion object {

        fun scrollToView(scrollViewParent: ScrollView, view: View) {
            LayoutUtil.scrollToView(scrollViewParent, view)
        }
    }
}
