/*
 * Base activity that turns each Screen into a fragment or a side action and swaps fragments into
 * the content container, keeping the last shown screen id in shared preferences. Top-level
 * navigation goes through showFragment(screen): it builds the fragment with fragmentForId, merges
 * extra arguments, runs an optional callback, then clears the back stack and replaces the
 * container. pushFragment, replaceFragment and showDialog instead add entries to the back stack.
 * Results with resultCode 1002 are stored in onActivityResult and only acted on in onResume, where
 * they open the parcel label screen.
 */
package de.dallera.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import de.dallera.app.fragments.EmptyFragment
import de.dallera.app.fragments.VideosFragment
import de.dallera.app.fragments.WebViewFragment
import de.dallera.app.fragments.account.EditProfileFragment
import de.dallera.app.fragments.account.LoginFragment
import de.dallera.app.fragments.legal.ContactFragment
import de.dallera.app.fragments.legal.InfoFragment
import de.dallera.app.fragments.news.NewsFragment
import de.dallera.app.fragments.parcellabel.LabelOverviewFragment
import de.dallera.app.fragments.pricing.PricingFragment
import de.dallera.app.fragments.settings.SettingsFragment
import de.dallera.app.fragments.shop.ShopsFragment
import de.dallera.app.fragments.tracking.TrackingFragment
import de.dallera.app.util.Extra

abstract class HermesBaseActivity : AppCompatActivity() {
    var isTabletMode = false
    open var activityResult: ActivityResult? = null

    /**
     * Each access reads or writes shared preferences, so the value outlives the activity; when
     * nothing is stored it falls back to "tracking".
     */
    var currentFragmentId: String
        get() = getSharedPreferences("", 0).getString("fragmentId", "tracking") ?: "tracking"
        set(fragmentId) {
            getSharedPreferences("", 0).edit().putString("fragmentId", fragmentId).apply()
        }

    /**
     * Returns a new fragment for screens shown in the container. Career, RecommendApp and SignOut
     * start an activity or dialog and return null, as does any unlisted screen, so showFragment
     * then neither changes currentFragmentId nor swaps fragments.
     */
    private fun fragmentForId(screen: Screen): Fragment? {
        return when (screen) {
            Screen.Empty -> EmptyFragment()
            Screen.Tracking -> TrackingFragment()
            Screen.PaketShops -> ShopsFragment()
            Screen.ParcelLabels -> LabelOverviewFragment()

            Screen.PriceCalculator -> PricingFragment()
            Screen.YoutubeChannel -> VideosFragment()
            Screen.DesiredDeliveryFAQ -> WebViewFragment.instance(
                getString(R.string.edl_desired_delivery_title),
                getString(R.string.url_edl_landing_page),
            )
            Screen.News -> NewsFragment()
            Screen.Career -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_career))))
                null
            }
            Screen.Contact -> ContactFragment()
            Screen.Imprint -> InfoFragment.instance(getString(R.string.fragment_title_info), "info.html")
            Screen.Privacy -> InfoFragment.instance(getString(R.string.fragment_title_privacy), "privacy.html")
            Screen.SignIn -> LoginFragment()
            Screen.AccountSettings -> EditProfileFragment()
            Screen.AppSettings -> SettingsFragment()
            Screen.RecommendApp -> {
                recommendApplication()
                null
            }
            Screen.SignOut -> {
                onLogoutPressed()
                null
            }
            else -> null
        }
    }

    private fun onLogoutPressed() {
        val title = R.string.title_logout
        val message = R.string.logout_confirm_message
        // Logout runs only on the positive button; cancel or dismissing the dialog closes it
        // without action, and the click is tracked before doLogout is called.
        AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(true)
            .setPositiveButton(R.string.button_ok) { _: DialogInterface?, _: Int ->
                (application as HermesApplication).apply {
                    trackClickEvent(getString(R.string.caldalin_click_logout))
                    loginService.doLogout()
                }
            }.setNegativeButton(R.string.button_cancel, null).show()
    }

    private fun openParcelLabelDetailsFrom(intent: Intent?) {
        if (intent != null) {
            // A missing extra yields -1, which is still passed on in the bundle.
            val parcelLabelId = intent.getIntExtra(Extra.parcelLabelId.name, -1)

            val bundle = Bundle()
            bundle.putInt(Extra.parcelLabelId.name, parcelLabelId)
            showFragment(Screen.ParcelLabels, bundle)
        }
    }

    private fun performActivityResultWithLifecycle() {
        activityResult?.let {
            // 1002: result that leads to the parcel label overview
            if (it.resultCode == 1002) {
                openParcelLabelDetailsFrom(it.data)
            }
            // Cleared after handling, so each stored result is acted on at most once and a later
            // onResume does not reopen the label screen.
            activityResult = null
        }
    }

    private fun recommendApplication() {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject))
            .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text))

        startActivity(Intent.createChooser(intent, getString(R.string.label_share_via)))
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.apply {
            // A null name with the inclusive flag pops every back stack entry, so each top-level
            // screen starts with an empty stack.
            popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            val transaction = beginTransaction()
            transaction.replace(R.id.contentContainer, fragment)
            transaction.commit()
        }
    }

    /**
     * Only results with code 1002 are stored, and a newer one replaces an unhandled older one;
     * every result is still passed to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Keep the result until onResume() so it is handled within the lifecycle
        if (resultCode == 1002) {
            activityResult = ActivityResult(requestCode, resultCode, data)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()

        performActivityResultWithLifecycle()
    }

    open fun openSidebarOnLogin() {}

    fun popFragment() {
        supportFragmentManager.popBackStack()
    }

    /**
     * commitAllowingStateLoss lets the push go through even after the state was saved, but the
     * transaction can then be lost if the activity is restored.
     */
    open fun pushFragment(fragment: Fragment) {
        supportFragmentManager.apply {
            val fragmentTransaction = beginTransaction()
            fragmentTransaction.replace(R.id.contentContainer, fragment)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commitAllowingStateLoss()
        }
    }

    /**
     * Pops the top entry and adds the new fragment as a new entry, so the stack depth stays the
     * same, e.g. [A, B] becomes [A, C].
     */
    fun replaceFragment(fragment: Fragment) {
        supportFragmentManager.apply {
            popBackStack()
            val transaction = beginTransaction()
            transaction.replace(R.id.contentContainer, fragment)
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }

    /**
     * A null fragment is ignored; otherwise "modal" is set to true in its arguments, creating a
     * bundle if it has none, before pushing it.
     */
    fun showDialog(fragment: Fragment?) {
        if (fragment == null) return

        val arguments = fragment.arguments ?: Bundle().also { fragment.arguments = it }
        arguments.apply {
            putBoolean("modal", true)
        }
        pushFragment(fragment)
    }

    /**
     * currentFragmentId changes only when a fragment is returned. Bundle keys overwrite existing
     * arguments with the same key, and onBeforeShow runs after the arguments are set but before
     * the transaction.
     */
    open fun showFragment(screen: Screen, bundle: Bundle? = null, onBeforeShow: (() -> Unit)? = null) {
        fragmentForId(screen)?.let { fragment ->
            currentFragmentId = screen.id

            bundle?.let {
                if (fragment.arguments == null) {
                    fragment.arguments = it
                } else {
                    fragment.arguments!!.putAll(it)
                }
            }
            onBeforeShow?.invoke()

            showFragment(fragment)
        }
    }
}
