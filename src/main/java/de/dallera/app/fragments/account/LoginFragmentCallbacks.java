/*
 * Host callbacks that let account screens switch to registration, login, terms or login-reset
 * screens.
 */
package de.dallera.app.fragments.account;

public interface LoginFragmentCallbacks {

    void openRegistrationFragment();

    void openLoginFragment();

    void openTermsAndConditionFragment();

    void openResetLoginFragment();

}
