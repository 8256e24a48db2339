/*
 * Drives the app menu: an account entry that reads as a login prompt or as a greeting with the
 * account id, a logout row shown only when signed in, badges for updated tracking items and unread
 * news, and a seasonal image. onActivityCreated takes the login, news and tracking services from
 * HermesApplication. onResume registers a login listener and this fragment as a service listener
 * and refreshes the badges, and onPause removes both, so updates arrive only while the fragment is
 * resumed. Service callbacks switch to the UI thread before touching badges.
 */
package de.dallera.app.fragments

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

import de.dallera.app.HermesApplication
import de.dallera.app.R
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.account.UserProfile
import de.dallera.app.services.Login.LoginListenerAdapter
import de.dallera.app.services.Login.LoginService
import de.dallera.app.services.NewsService
import de.dallera.app.services.TrackingItemsStorageService

import java.util.Calendar

class MenuFragment : Fragment(), TrackingItemsStorageService.ServiceListener, NewsService.ServiceListener {

    private var loginListenerAdapter: LoginListenerAdapter? = null
    private var trackingItemsStorageService: TrackingItemsStorageService? = null
    private var newsService: NewsService? = null

    private var loginService: LoginService? = null


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_menu, container, false)
    }

    private fun fromHtmlLegcayCompatible(html: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(html)
        }
    }

    /**
     * True only when the profile has a non-empty first name and its salutation equals the first or
     * second entry of R.array.salutations. A null profile, a missing name or any other salutation
     * gives false, and the label then falls back to the plain greeting.
     */
    private fun isPersonWithFirstname(profile: UserProfile?): Boolean {
        val salutations = resources.getStringArray(R.array.salutations)
        if (profile?.firstname != null && profile.firstname!!.isNotEmpty()) {
            if (profile?.salutation != null) {
                if (profile?.salutation == salutations[0] || profile?.salutation == salutations[1]) {
                    return true
                }
            }
        }

        return false
    }

    private fun setAccountMenuLabel() {
        requireView().findViewById<TextView>(R.id.menuAccountItem).let {
            // Hours 0 to 9 give the morning greeting, 10 to 17 the noon one and 18 to 23 the
            // evening one; 17 gives noon and 18 evening.
            val hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            var greeting = getString(R.string.menu_greeting_default)
            when {
                hourOfDay < 10 -> {
                    greeting = getString(R.string.menu_greeting_morning)
                }
                hourOfDay < 18 -> {
                    greeting = getString(R.string.menu_greeting_noon)
                }
                hourOfDay <= 23 -> {
                    greeting = getString(R.string.menu_greeting_evening)
                }
            }

            val profile = loginService!!.userProfile
            // With no login the id after the short name is empty.
            val partnerId = loginService!!.login?.partnerId ?: ""
            val title = fromHtmlLegcayCompatible("<b>$greeting!</b><br><small>${getString(R.string.account_id_short_name)} $partnerId</small>")

            // A qualifying profile shows the first name in bold below the greeting; otherwise the
            // greeting title is used.
            var subtitle = if (isPersonWithFirstname(profile)) {
                fromHtmlLegcayCompatible("<small>$greeting,<br></small><b>${profile!!.firstname}</b><br><small>${getString(R.string.account_id_short_name)} $partnerId</small>")
            } else {
                title
            }

            it.text = subtitle
        }
    }

    private fun showAccountMenu() {
        val v = requireView()

        v.findViewById<TextView>(R.id.menuAccountItem).let {
            // The tag switches between "account_settings" here and "account_sign_in" in
            // showLoginMenu, marking which action the entry stands for.
            it.tag = "account_settings"
            setAccountMenuLabel()
        }
        v.findViewById<LinearLayout>(R.id.menuLogoutContainer).let {
            it.visibility = View.VISIBLE
        }
    }

    private fun showLoginMenu() {
        val v = requireView()

        v.findViewById<TextView>(R.id.menuAccountItem).let {
            it.tag = "account_sign_in"
            it.setText(R.string.menu_title_login)
        }
        v.findViewById<LinearLayout>(R.id.menuLogoutContainer).let {
            // INVISIBLE hides the logout row but keeps its space in the layout.
            it.visibility = View.INVISIBLE
        }
    }

    /**
     * A new adapter is made on each call, so onPause must remove it before the next resume adds
     * another. The menu is then matched to the current sign-in state, because the listener only
     * hears later changes.
     */
    private fun registerLoginListener(view: View?) {
        if (view == null) {
            return
        }

        loginListenerAdapter = object : LoginListenerAdapter() {

            override fun onLogin() {
                showAccountMenu()
            }

            override fun onLogout(timeout: Boolean) {
                showLoginMenu()

                val msg = if (timeout) {
                    getString(R.string.login_session_timeout)
                } else {
                    getString(R.string.logout_greeting)
                }
                // The snackbar is anchored on the view captured when the listener was registered.
                Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show()
            }

            override fun onRestore() {
                // A restored session updates the menu the same way as a fresh login.
                this.onLogin()
            }

            override fun onUpdateProfile() {
                setAccountMenuLabel()
            }

        }
        loginService!!.addLoginListener(loginListenerAdapter!!)

        if (loginService!!.isSignedIn) {
            showAccountMenu()
        } else {
            showLoginMenu()
        }
    }

    /**
     * Relies on registerLoginListener having set the adapter during onResume.
     */
    private fun removeLoginListener() {
        loginService!!.removeLoginListener(loginListenerAdapter!!)
    }

    private fun updateTrackingBadge() {
        setTrackingBadgeValue(trackingItemsStorageService!!.getUpdatedCount())
    }

    private fun updateNewsBadge() {
        setNewsBadgeValue(newsService!!.unreadCount)
    }

    /**
     * The services must be fetched here because onResume and onPause use them with non-null
     * assertions.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Utils.nonNull(activity)
        val app = activity!!.application as HermesApplication

        trackingItemsStorageService = app.trackingItemsStorageService
        newsService = app.newsService
        loginService = app.loginService
    }

    private fun isChristmasTime(): Boolean {
        val now = Calendar.getInstance()
        val currentMonth = now.get(Calendar.MONTH)
        val currentDay = now.get(Calendar.DAY_OF_MONTH)

        // True from 1 to 26 December inclusive; at any other time the image is made invisible.
        return (currentMonth == Calendar.DECEMBER) && currentDay <= 26
    }

    private fun showXmasPromo() {
        view?.let { v ->
            v.findViewById<ImageView>(R.id.xmas).let {
                it.visibility = if (isChristmasTime()) View.VISIBLE else View.INVISIBLE
            }
        }

    }

    override fun onResume() {
        super.onResume()

        val v = Utils.nonNull<View>(view)
        if (v != null) {
            registerLoginListener(v)
        }

        trackingItemsStorageService!!.addServiceListener(this)
        newsService?.addServiceListener(this)

        updateNewsBadge()
        updateTrackingBadge()
        showXmasPromo()
    }

    override fun onPause() {
        super.onPause()

        removeLoginListener()

        trackingItemsStorageService!!.removeServiceListener(this)
        newsService!!.removeServiceListener(this)
    }

    override fun onServiceUpdate(service: TrackingItemsStorageService) {
        // Without an attached activity the update is dropped; otherwise the badge is refreshed on
        // the UI thread.
        activity?.runOnUiThread(Runnable {
            updateTrackingBadge()
        })
    }

    override fun onServiceUpdate(service: NewsService) {
        activity?.runOnUiThread(Runnable {
            updateNewsBadge()
        })
    }

    private fun setTrackingBadgeValue(value: Int) {
        setBadgeValue(requireView()!!.findViewById(R.id.trackingBadge), value)
    }

    private fun setNewsBadgeValue(value: Int) {
        setBadgeValue(requireView()!!.findViewById(R.id.newsBadge), value)
    }

    /**
     * Looks the badge up again by id inside the fragment's view and returns if there is none. Zero
     * hides it with GONE so it takes no space; for example, 3 shows "3".
     */
    private fun setBadgeValue(badge: View?, value: Int) {
        val v = view ?: return
        val tv: TextView = v.findViewById(badge!!.id) ?: return
        tv.text = value.toString()
        tv.setVisibility(if (value == 0) View.GONE else View.VISIBLE)
    }
}
