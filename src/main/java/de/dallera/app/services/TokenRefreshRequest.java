/*
 * Runs an authenticated call and, when it fails with an expired-token error, gets a new access
 * token from LoginService and runs the call once more with the new tokens. Subclasses, or the
 * Function2 passed to create, supply doExecuteCall, which starts the call and returns its Task.
 * executeCall has to run first, because it stores that Task and both the refresh request and the
 * retried call are added to it. The retry reports straight to the caller's callback, so a second
 * expiry is passed on rather than refreshed again.
 */
package de.dallera.app.services;

import android.util.Log;

import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.models.gson.account.LoginTokens;
import de.dallera.app.services.Login.LoginService;
import de.dallera.app.tasks.Task;
import de.dallera.app.tasks.nextgeneration.RestError;

import java.util.List;

import kotlin.jvm.functions.Function2;

public abstract class TokenRefreshRequest<Result> {
    public static final Companion Companion = new Companion();

    // Companion members that Kotlin code calls as statics of this class.
    public static <Result> TokenRefreshRequest<Result> create(final Function2<? super LoginTokens, ? super ResultOrErrorCallback<Result, RestError<HermesValidationError>>, ? extends Task> function2) {
        return Companion.create(function2);
    }

    private static final String TAG = TokenRefreshRequest.class.getSimpleName();
    /**
     * Task from the latest executeCall; refreshTokenAndRetry adds its follow-up tasks to it and
     * does nothing while it is null.
     */
    private Task task;

    protected abstract Task doExecuteCall(LoginTokens loginTokens, ResultOrErrorCallback<Result, RestError<HermesValidationError>> resultOrErrorCallback);

    public final Task executeCall(final LoginService loginService, LoginTokens loginTokens, final ResultOrErrorCallback<Result, RestError<HermesValidationError>> resultOrErrorCallback) {
        // Wraps the caller's callback so that results pass straight through and only errors are
        // checked for token expiry.
        Task doExecuteCall = doExecuteCall(loginTokens, new ResultOrErrorCallback<Result, RestError<HermesValidationError>>() {
            @Override // de.dallera.app.services.ResultOrErrorCallback
            public void onResult(Result Result) {
                resultOrErrorCallback.onResult(Result);
            }

            @Override // de.dallera.app.services.ResultOrErrorCallback
            public void onError(RestError<HermesValidationError> error) {
                if (TokenRefreshRequest.this.isTokenExpired(error)) {
                    TokenRefreshRequest.this.refreshTokenAndRetry(loginService, resultOrErrorCallback);
                } else {
                    resultOrErrorCallback.onError(error);
                }
            }
        });
        // Stored so that a later refresh can attach its requests to this Task.
        this.task = doExecuteCall;
        return doExecuteCall;
    }

    /**
     * True only for HTTP 403 with API errors, unless the first API error has code 202. For
     * example, 403 with a first code of 202 gives false, 403 with a null error list gives true,
     * and 401 always gives false.
     */
    protected final boolean isTokenExpired(RestError<HermesValidationError> error) {
        boolean z = false;
        if (error.getHttpStatus() == 403 && error.hasApiErrors()) {
            List<HermesValidationError> apiErrors = error.getApiErrors();

            z = true;
            if (apiErrors != null) {
                HermesValidationError hermesValidationError = apiErrors.get(0);
                if (hermesValidationError != null && hermesValidationError.getCode() == 202) {
                    z = false;
                }
            }

        }
        return z;
    }

    protected final void refreshTokenAndRetry(LoginService loginService, final ResultOrErrorCallback<Result, RestError<HermesValidationError>> resultOrErrorCallback) {
        Log.d(TAG, "try to get a new access token");
        Task task = this.task;
        if (task != null) {
            // Passes null as the first argument along with the login held by loginService; a
            // failed refresh hands the refresh error to the caller's onError.
            task.add(loginService.getNewAccessToken(null, loginService.getLogin$Hermes_v7_0_2__275_productionRelease(), new ResultOrErrorCallback<LoginTokens, RestError<HermesValidationError>>() {
                @Override // de.dallera.app.services.ResultOrErrorCallback
                public void onError(RestError<HermesValidationError> error) {
                    Log.d(TokenRefreshRequest.Companion.getTAG(), "failed to refresh access token");
                    resultOrErrorCallback.onError(error);
                }

                @Override // de.dallera.app.services.ResultOrErrorCallback
                public void onResult(LoginTokens loginTokens) {
                    if (loginTokens != null) {
                        Log.d(TokenRefreshRequest.Companion.getTAG(), "new access token received");
                        // Retries with the caller's callback rather than the expiry-checking
                        // wrapper, so a repeated 403 reaches the caller's onError instead of
                        // triggering another refresh.
                        Task doExecuteCall = TokenRefreshRequest.this.doExecuteCall(loginTokens, resultOrErrorCallback);
                        // When doExecuteCall returns null or no task is held, the retry is not
                        // added to the held task and nothing more happens here.
                        if (doExecuteCall != null) {
                            Task task = TokenRefreshRequest.this.task;
                            if (task != null) {
                                task.add(doExecuteCall);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    // A refresh that yields no tokens is reported as a null result, not as an
                    // error.
                    resultOrErrorCallback.onResult(null);
                }
            }));
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Adapts a two-argument function into a request whose doExecuteCall calls it with the
         * tokens and callback.
         */
        public final <Result> TokenRefreshRequest<Result> create(final Function2<? super LoginTokens, ? super ResultOrErrorCallback<Result, RestError<HermesValidationError>>, ? extends Task> function2) {
            return new TokenRefreshRequest<Result>() {
                @Override // de.dallera.app.services.TokenRefreshRequest
                protected Task doExecuteCall(LoginTokens loginTokens, ResultOrErrorCallback<Result, RestError<HermesValidationError>> resultOrErrorCallback) {
                    return function2.invoke(loginTokens, resultOrErrorCallback);
                }
            };
        }

        /**
         * Exposes the private tag so the anonymous callbacks can use it in their log lines.
         */
        public final String getTAG() {
            return TokenRefreshRequest.TAG;
        }
    }
}
