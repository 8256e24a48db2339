/*
 * First step of sign-in, handed to AccountService.doLogin by LoginService.doLogin. It remembers
 * the username and, once it has tokens, starts the profile request through LoginProfileCallback,
 * which reads this object's fields to reach the service and the caller's callback. The profile
 * request is added to the same Task that carries the login request.
 */
package de.dallera.app.services.Login;

import android.app.Activity;

import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.models.gson.account.LoginRequest;
import de.dallera.app.models.gson.account.LoginTokens;
import de.dallera.app.services.AccountService;
import de.dallera.app.services.ResultOrErrorCallback;
import de.dallera.app.tasks.Task;
import de.dallera.app.tasks.nextgeneration.RestError;

import kotlin.jvm.internal.Intrinsics;

public final class LoginTokensCallback implements ResultOrErrorCallback<LoginTokens, RestError<HermesValidationError>> {
    final LoginService loginService;
    final LoginRequest loginRequest;
    /**
     * Raw type: the caller receives Boolean.TRUE on success or a RestError, from this class or
     * from LoginProfileCallback.
     */
    final ResultOrErrorCallback resultOrErrorCallback;
    final Task task;
    final AccountService accountService;
    final Activity activity;

    LoginTokensCallback(LoginService loginService, LoginRequest loginRequest, ResultOrErrorCallback resultOrErrorCallback, Task task,
            AccountService accountService, Activity activity) {
        this.loginService = loginService;
        this.loginRequest = loginRequest;
        this.resultOrErrorCallback = resultOrErrorCallback;
        this.task = task;
        this.accountService = accountService;
        this.activity = activity;
    }

    @Override
    public void onError(RestError<HermesValidationError> error) {
        Intrinsics.checkParameterIsNotNull(error, "error");
        resultOrErrorCallback.onError(error);
    }

    @Override
    public void onResult(LoginTokens tokens) {
        // The username is stored before the tokens are checked, so a response without tokens still
        // updates the last known username; onError does not store it.
        loginService.saveUsernameToPreference(loginRequest.getUsername());
        if (tokens == null) {
            resultOrErrorCallback.onError(new RestError<>(RestError.TransportErrorType.SERVER));
            return;
        }
        // The login only completes once the profile for the new tokens is loaded
        task.add(accountService.getUserProfile(activity, tokens, new LoginProfileCallback(this, tokens)));
    }
}
