/*
 * No-op base for LoginListener, so a listener overrides only the events it needs; LoginService
 * accepts listeners only through this type.
 */
package de.dallera.app.services.Login;

import de.dallera.app.models.gson.account.LoginTokens;

import kotlin.jvm.internal.Intrinsics;

public class LoginListenerAdapter implements LoginListener {
    @Override
    public void onLogin() {
    }

    @Override
    public void onLogout(boolean sessionExpired) {
    }

    @Override
    public void onPreLogout(boolean sessionExpired, LoginTokens loginTokens) {
        // Even when this method is not overridden, a null loginTokens throws here through the
        // Kotlin parameter check.
        Intrinsics.checkParameterIsNotNull(loginTokens, "loginTokens");
    }

    @Override
    public void onRestore() {
    }

    @Override
    public void onUpdateLogin() {
    }

    @Override
    public void onUpdateProfile() {
    }
}
