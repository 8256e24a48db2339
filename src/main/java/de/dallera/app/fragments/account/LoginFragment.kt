/*
 * Hosts the login screen as child fragments in two slots. The primary slot holds a SignInFragment.
 * On tablets a secondary slot shows registration, password reset or an EmptyFragment placeholder.
 * On phones those screens are pushed and popped through pushFragment and popFragment instead. The
 * class implements LoginFragmentCallbacks so the child fragments can drive this navigation. The
 * callback is handed to each SignInFragment and RegistrationFragment it creates, and again to a
 * restored SignInFragment after recreation.
 */
package de.dallera.app.fragments.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import de.dallera.app.R
import de.dallera.app.fragments.EmptyFragment
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.fragments.legal.InfoFragment

class LoginFragment : TitleFragment(), LoginFragmentCallbacks  {
    /**
     * This runs after onViewCreated, so requireView already works here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only on first creation: after a restore the fragment manager brings back whatever the
        // secondary slot held, and replacing it here would discard that screen.
        if (isTabletMode && savedInstanceState == null) {
            val transaction = childFragmentManager.beginTransaction()
            val secondaryFragmentLayout: FrameLayout = requireView().findViewById(R.id.secondaryFragment)
            transaction.replace(secondaryFragmentLayout.id, EmptyFragment())
            transaction.commit()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(getString(R.string.menu_title_login))

        // A fresh SignInFragment is created only on first creation; on restore the fragment
        // manager recreates the child itself.
        if (savedInstanceState == null) {
            val fragment = SignInFragment()
            fragment.setControllerCallback(this)

            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(R.id.primaryFragment, fragment)
            transaction.commit()
        } else {
            // The recreated SignInFragment is a new instance that never received this callback, so
            // it is wired again; the is-check guards the cast, and nothing is wired if the slot
            // holds another fragment.
            if (childFragmentManager.findFragmentById(R.id.primaryFragment) is SignInFragment) {

                val fragment = childFragmentManager
                        .findFragmentById(R.id.primaryFragment) as SignInFragment
                fragment.setControllerCallback(this)
            }
        }

    }

    /**
     * Serves as "back to login": tablets reset the secondary slot to the EmptyFragment
     * placeholder, and phones pop the screen pushed by the open methods below.
     */
    override fun openLoginFragment() {
        if (isTabletMode) {
            val transaction = childFragmentManager.beginTransaction()
            val secondaryFragmentLayout: FrameLayout = requireView().findViewById(R.id.secondaryFragment)
            transaction.replace(secondaryFragmentLayout.id, EmptyFragment())
            transaction.commit()
        } else {
            popFragment()
        }
    }

    /**
     * On tablets this works as a toggle: if the secondary slot already shows a
     * RegistrationFragment, calling it again returns to the placeholder; otherwise the new
     * fragment replaces the slot's content.
     */
    override fun openRegistrationFragment() {
        val fragment = RegistrationFragment()
        fragment.setControllerCallback(this)
        if (isTabletMode) {
            if (childFragmentManager.findFragmentById(requireView().findViewById<FrameLayout>(R.id.secondaryFragment).id)
                    is RegistrationFragment) {
                openLoginFragment()
            } else {
                val transaction = childFragmentManager.beginTransaction()
                val secondaryFragmentLayout: FrameLayout = requireView().findViewById(R.id.secondaryFragment)
                transaction.replace(secondaryFragmentLayout.id, fragment)
                transaction.commit()
            }
        } else {
            // On phones registration is pushed over the login screen, and openLoginFragment pops
            // it again.
            pushFragment(fragment)
        }
    }

    /**
     * Same toggle as registration, except the ResetLoginFragment receives no controller callback.
     */
    override fun openResetLoginFragment() {
        val fragment = ResetLoginFragment()
        if (isTabletMode) {
            if (childFragmentManager.findFragmentById(requireView().findViewById<FrameLayout>(R.id.secondaryFragment).id)
                    is ResetLoginFragment) {
                openLoginFragment()
            } else {
                val transaction = childFragmentManager.beginTransaction()
                val secondaryFragmentLayout: FrameLayout = requireView().findViewById(R.id.secondaryFragment)
                transaction.replace(secondaryFragmentLayout.id, fragment)
                transaction.commit()
            }
        } else {
            pushFragment(fragment)
        }
    }

    /**
     * Built from the privacy title string and the file name "privacy.html"; tablets show it as a
     * dialog instead of using the secondary slot, and phones push it.
     */
    override fun openTermsAndConditionFragment() {
        val string = getString(R.string.fragment_title_privacy)
        val fragment = InfoFragment.instance(string, "privacy.html")

        if (isTabletMode) {
            showDialog(fragment)
        } else {
            pushFragment(fragment)
        }
    }
}
