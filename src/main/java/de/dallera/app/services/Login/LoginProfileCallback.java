/*
 * Second step of sign-in: receives the profile fetched with freshly issued tokens and ends the
 * login for the caller who started it. With a profile, it stores tokens and profile through the
 * shared LoginService, which persists them and fires onLogin, and then reports TRUE. A null
 * profile or any error reaches the caller as an error instead.
 */
package de.dallera.app.services.Login;

import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.models.gson.account.LoginTokens;
import de.dallera.app.models.gson.account.UserProfile;
import de.dallera.app.services.ResultOrErrorCallback;
import de.dallera.app.tasks.nextgeneration.RestError;

import kotlin.jvm.internal.Intrinsics;

public final class LoginProfileCallback implements ResultOrErrorCallback<UserProfile, RestError<HermesValidationError>> {
    final LoginTokensCallback loginCallback;
    final LoginTokens tokens;

    LoginProfileCallback(LoginTokensCallback loginCallback, LoginTokens tokens) {
        this.loginCallback = loginCallback;
        this.tokens = tokens;
    }

    @Override
    public void onError(RestError<HermesValidationError> error) {
        Intrinsics.checkParameterIsNotNull(error, "error");
        loginCallback.resultOrErrorCallback.onError(error);
    }

    @Override
    public void onResult(UserProfile profile) {
        if (profile != null) {
            loginCallback.loginService.setUserInformation(tokens, profile);
            loginCallback.resultOrErrorCallback.onResult(Boolean.TRUE);
        } else {
            // A null profile counts as a server failure, so the caller never sees TRUE unless user
            // data has been stored.
            loginCallback.resultOrErrorCallback.onError(new RestError<>(RestError.TransportErrorType.SERVER));
        }
    }
}
