/*
 * Events LoginService sends to its registered listeners: sign-in, the step before logout, logout,
 * restore, new tokens and profile change.
 */
package de.dallera.app.services.Login;

import de.dallera.app.models.gson.account.LoginTokens;

public interface LoginListener {
    void onLogin();

    void onLogout(boolean sessionExpired);

    void onPreLogout(boolean sessionExpired, LoginTokens loginTokens);

    void onRestore();

    void onUpdateLogin();

    void onUpdateProfile();
}
