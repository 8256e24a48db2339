/*
 * Holds the signed-in state, tokens and user profile, in memory, mirrors it into the "appData"
 * shared preferences, and tells registered LoginListenerAdapter objects about each change. Sign-in
 * runs through AccountService via LoginTokensCallback and LoginProfileCallback, which end in
 * setUserInformation. Logout and session expiry go through clear, which fires pre-logout with the
 * old tokens before both fields are nulled. Token renewal is shared: getNewAccessToken starts a
 * refresh only when none is running and renewalTimeout is not cooling down. It queues each
 * caller's callback, and when refreshAccessToken returns, the whole queue is answered.
 */
package de.dallera.app.services.Login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.dallera.app.models.gson.GsonUtil;
import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.models.gson.account.LoginRequest;
import de.dallera.app.models.gson.account.LoginTokens;
import de.dallera.app.models.gson.account.UserProfile;
import de.dallera.app.models.util.Timeout;
import de.dallera.app.models.util.TripleBoolean;
import de.dallera.app.services.AccountService;
import de.dallera.app.services.DI;
import de.dallera.app.services.ResultOrErrorCallback;
import de.dallera.app.tasks.Task;
import de.dallera.app.tasks.nextgeneration.RestError;
import de.dallera.app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class LoginService {
    /**
     * All keys, including the push-permission prefix, live in the "appData" preferences;
     * clearUserPreference removes only the login and profile entries, so the last username and
     * push choices survive logout.
     */
    private static final String PREFERENCE_CURRENT_PROFILE_KEY = "dalleRaProfile_current";
    private static final String PREFERENCE_LAST_USERNAME_KEY = "dalleRaLastKnownUsername";
    private static final String PREFERENCE_LOGIN_KEY = "dalleRaLogin";
    /**
     * Minimum spacing between refresh starts: 60 seconds, converted to milliseconds by DateUtil.
     * The value is also logged when a request is turned away.
     */
    private static final long RENEWAL_TIMEOUT_INTERVAL = DateUtil.Companion.secondsToMillis(60.0d);
    private static final String USER_PUSH_SERVICE_PERMISSION_KEY = "dalleRa.user.push.permission.";
    public static final Companion Companion = new Companion(null);
    private final Context context;
    private LoginTokens login;
    /**
     * Listeners are kept in registration order; add does not check for duplicates, so a listener
     * added twice gets each event twice.
     */
    private final List<LoginListenerAdapter> loginListenerAdapters;
    /**
     * Callbacks of callers waiting for the refresh in flight; all of them are answered together
     * and then the queue is emptied.
     */
    private final ArrayList<ResultOrErrorCallback<LoginTokens, RestError<HermesValidationError>>> renewalCallbackQueue;
    private final Timeout renewalTimeout;
    /**
     * Non-null while a refresh is running, which blocks new refreshes; it is set back to null once
     * the queue has been answered.
     */
    private Task renewalTask;
    private UserProfile userProfile;

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object marker) {
            this();
        }
    }

    public LoginService(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
        this.renewalCallbackQueue = new ArrayList<>();
        this.loginListenerAdapters = new ArrayList<>();
        this.renewalTimeout = new Timeout(RENEWAL_TIMEOUT_INTERVAL);
        // The state is restored here, before any listener can be added, so a tokens-only restore
        // through setLogin notifies no one.
        readUserInformationFromPreference();
    }

    private final void answerRenewalErrorCallback(RestError<HermesValidationError> restError) {
        // Unlike answerRenewalResultCallback, the error path resets the cooldown before the queue
        // is answered.
        this.renewalTimeout.reset();
        for (ResultOrErrorCallback<LoginTokens, RestError<HermesValidationError>> callback : this.renewalCallbackQueue) {
            callback.onError(restError);
        }
        String simpleName = LoginService.class.getSimpleName();
        Log.e(simpleName, ">>> Session expired, send event to: " + this.renewalCallbackQueue.size() + " waiting tasks");
        // Ends the renewal, so the next getNewAccessToken call may start a new refresh.
        resetRenewalProcess();
    }

    private final void answerRenewalResultCallback(LoginTokens loginTokens) {
        for (ResultOrErrorCallback<LoginTokens, RestError<HermesValidationError>> callback : this.renewalCallbackQueue) {
            // All waiting callers get the same new tokens, which setLogin has already stored by
            // this point.
            callback.onResult(loginTokens);
        }
        String simpleName = LoginService.class.getSimpleName();
        Log.i(simpleName, ">>> New access token received, send event to: " + this.renewalCallbackQueue.size() + " waiting tasks");
        resetRenewalProcess();
    }

    private final void clearUserPreference() {
        // Mode 0 is Context.MODE_PRIVATE; the two removals are separate edits, each applied on its
        // own.
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("appData", 0);
        sharedPreferences.edit().remove(PREFERENCE_LOGIN_KEY).apply();
        sharedPreferences.edit().remove(PREFERENCE_CURRENT_PROFILE_KEY).apply();
    }

    private final void notifyChangedLoginEvent() {
        // onUpdateLogin fires only when tokens are present; with setLogin as the caller they
        // always are.
        if (this.login != null) {
            for (LoginListenerAdapter adapter : this.loginListenerAdapters) {
                adapter.onUpdateLogin();
            }
        }
    }

    private final void notifyLoginEvent() {
        // Either field is enough, so onLogin also fires with tokens but no profile, as on the
        // error path in tryToReloginOnStartUp.
        if (this.userProfile != null || this.login != null) {
            for (LoginListenerAdapter adapter : this.loginListenerAdapters) {
                adapter.onLogin();
            }
        }
    }

    private final void notifyLogoutEvent(boolean sessionExpired) {
        for (LoginListenerAdapter adapter : this.loginListenerAdapters) {
            adapter.onLogout(sessionExpired);
        }
    }

    private final void notifyPreLogoutEvent(boolean sessionExpired, LoginTokens loginTokens) {
        for (LoginListenerAdapter adapter : this.loginListenerAdapters) {
            // The tokens are checked inside the loop, so a null value throws only when at least
            // one listener is registered.
            if (loginTokens == null) {
                Intrinsics.throwNpe();
            }
            adapter.onPreLogout(sessionExpired, loginTokens);
        }
    }

    private final void notifyRestoreEvent() {
        if (this.userProfile != null || this.login != null) {
            for (LoginListenerAdapter adapter : this.loginListenerAdapters) {
                adapter.onRestore();
            }
        }
    }

    private final void notifyUpdateProfileEvent() {
        // setUserProfile never stores null, so on that path this check always passes.
        if (this.userProfile != null) {
            for (LoginListenerAdapter adapter : this.loginListenerAdapters) {
                adapter.onUpdateProfile();
            }
        }
    }

    private final void onSessionExpired() {
        // Only a full sign-in, with tokens and profile, is cleared; a tokens-only state keeps its
        // stored entries and fires no logout.
        if (isSignedIn()) {
            clearUserPreference();
            clear(true);
        }
    }

    private final String readInformationFromPreference(String key) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("appData", 0);
        // A null preferences object makes every key read as absent.
        if (sharedPreferences != null) {
            return sharedPreferences.getString(key, null);
        }
        return null;
    }

    private final void readUserInformationFromPreference() {
        UserProfile profile = null;
        LoginTokens loginTokens = null;
        String loginJson = readInformationFromPreference(PREFERENCE_LOGIN_KEY);
        String profileJson = readInformationFromPreference(PREFERENCE_CURRENT_PROFILE_KEY);
        // A broken login entry skips the profile; a broken profile keeps the parsed login
        try {
            if (loginJson != null) {
                loginTokens = GsonUtil.createGson().fromJson(loginJson, LoginTokens.class);
            }
            if (profileJson != null) {
                profile = GsonUtil.createGson().fromJson(profileJson, UserProfile.class);
            }
        } catch (Exception unused) {
        }
        // If both values parsed, the fields are set with no write-back and no event. If only the
        // tokens parsed, setLogin persists them again and fires onUpdateLogin. If neither parsed,
        // the current fields are left as they were, not cleared.
        if (profile == null || loginTokens == null) {
            if (loginTokens != null) {
                setLogin(loginTokens);
            }
        } else {
            setRestoredUserInformation(loginTokens, profile);
        }
    }

    private final Task refreshAccessToken(Activity activity, LoginTokens loginTokens) {
        return DI.INSTANCE.get(AccountService.class).refreshTokens(activity, loginTokens, new ResultOrErrorCallback<LoginTokens, RestError<HermesValidationError>>() {
            @Override
            public void onError(RestError<HermesValidationError> error) {
                Intrinsics.checkParameterIsNotNull(error, "error");
                // Both 403 and 500 count as an expired session: a signed-in user is logged out
                // before the waiting callers get the error, while other statuses are only
                // forwarded.
                if (error.getHttpStatus() == 403 || error.getHttpStatus() == 500) {
                    Log.i(LoginService.class.getSimpleName(), ">>> Session expired code: " + error.getHttpStatus());
                    LoginService.this.onSessionExpired();
                }
                LoginService.this.answerRenewalErrorCallback(error);
            }

            @Override
            public void onResult(LoginTokens tokens) {
                // The tokens are stored and persisted before the queue is answered, so callers
                // that read getLogin already see the new tokens.
                if (tokens != null) {
                    LoginService.this.setLogin(tokens);
                    LoginService.this.answerRenewalResultCallback(tokens);
                } else {
                    // A response without tokens reaches every waiting caller as a transmission
                    // error.
                    LoginService.this.answerRenewalErrorCallback(new RestError<>(RestError.TransportErrorType.TRANSMISSION));
                }
            }
        });
    }

    private final void removeFromRenewalQueue(ResultOrErrorCallback<LoginTokens, RestError<HermesValidationError>> resultOrErrorCallback) {
        // Called when a caller cancels its task; the refresh itself keeps running for the rest of
        // the queue.
        this.renewalCallbackQueue.remove(resultOrErrorCallback);
    }

    private final void resetRenewalProcess() {
        this.renewalTask = null;
        this.renewalCallbackQueue.clear();
    }

    private final void saveInformationToPreference(String key, String value) {
        SharedPreferences.Editor edit = this.context.getSharedPreferences("appData", 0).edit();
        edit.putString(key, value);
        edit.apply();
    }

    private final void saveUserInformationToPreference() {
        // Both keys are rewritten on every save, including a field that is still null.
        String loginJson = GsonUtil.createGson().toJson(getLogin());
        String profileJson = GsonUtil.createGson().toJson(getUserProfile());
        saveInformationToPreference(PREFERENCE_LOGIN_KEY, loginJson);
        saveInformationToPreference(PREFERENCE_CURRENT_PROFILE_KEY, profileJson);
    }

    /**
     * Package-private for LoginTokensCallback, which calls it on every login response.
     */
    final void saveUsernameToPreference(String username) {
        saveInformationToPreference(PREFERENCE_LAST_USERNAME_KEY, username);
    }

    private final void setRestoredUserInformation(LoginTokens loginTokens, UserProfile profile) {
        // Plain assignment with no save and no event; setUserInformation adds both.
        this.login = loginTokens;
        this.userProfile = profile;
    }

    public final void addLoginListener(LoginListenerAdapter listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        this.loginListenerAdapters.add(listener);
    }

    public final void clear(boolean sessionExpired) {
        // Pre-logout gets the tokens about to be dropped; onLogout then runs with both fields
        // already null. Preferences are untouched here, and doLogout and onSessionExpired clear
        // them first.
        notifyPreLogoutEvent(sessionExpired, this.login);
        this.userProfile = null;
        this.login = null;
        notifyLogoutEvent(sessionExpired);
    }

    /**
     * The returned Task first holds the login request, and LoginTokensCallback later adds the
     * profile request to it, so the caller has one handle for the whole sign-in; TRUE arrives only
     * after the profile has been stored.
     */
    public final Task doLogin(Activity activity, LoginRequest loginRequest, ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> resultOrErrorCallback) {
        Intrinsics.checkParameterIsNotNull(loginRequest, "loginRequest");
        Intrinsics.checkParameterIsNotNull(resultOrErrorCallback, "resultOrErrorCallback");
        Task task = new Task();
        AccountService accountService = DI.INSTANCE.get(AccountService.class);
        task.add(accountService.doLogin(activity, loginRequest, new LoginTokensCallback(this, loginRequest, resultOrErrorCallback, task, accountService, activity)));
        return task;
    }

    public final void doLogout() {
        // Preferences are cleared first, so listeners reacting to onLogout find no stored login.
        clearUserPreference();
        clear(false);
    }

    public final String getLastKnownUsername() {
        return readInformationFromPreference(PREFERENCE_LAST_USERNAME_KEY);
    }

    public final LoginTokens getLogin() {
        return this.login;
    }

    public final Task getNewAccessToken(Activity activity, LoginTokens loginTokens, ResultOrErrorCallback<LoginTokens, RestError<HermesValidationError>> callback) {
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        // Cancelling this task drops the callback from the queue so it is never answered; the
        // shared refresh is not stopped.
        Task task = new Task() {
            @Override
            public void cancel() {
                super.cancel();
                LoginService.this.removeFromRenewalQueue(callback);
            }
        };
        // There are three cases. With no refresh running and no cooldown, one is started and the
        // callback is queued. With a refresh running, the callback is only queued. With no refresh
        // but the cooldown still on, the callback is answered at once. Example: once a successful
        // refresh has emptied the queue, a request made during the cooldown gets back the very
        // tokens it passed in, with no network call.
        if (this.renewalTask == null && !this.renewalTimeout.isCoolingDown()) {
            String simpleName = LoginService.class.getSimpleName();
            Log.i(simpleName, ">>> start refreshing access token");
            this.renewalTimeout.newEvent();
            this.renewalTask = refreshAccessToken(activity, loginTokens);
            this.renewalCallbackQueue.clear();
        } else if (this.renewalTask != null || !this.renewalTimeout.isCoolingDown()) {
            Log.i(LoginService.class.getSimpleName(), ">>> store additional refresh request");
        } else {
            Log.w(LoginService.class.getSimpleName(), ">>> invalid renewal request");
            Log.w(LoginService.class.getSimpleName(), ">>> the tokens are up to date");
            Log.w(LoginService.class.getSimpleName(), ">>> the interval between renewals are " + RENEWAL_TIMEOUT_INTERVAL + " millis");
            // The callback runs synchronously inside this call and is never queued.
            callback.onResult(loginTokens);
            return task;
        }
        this.renewalCallbackQueue.add(callback);
        return task;
    }

    public final UserProfile getUserProfile() {
        return this.userProfile;
    }

    public final boolean hasPushPermission(String partnerID) {
        Intrinsics.checkParameterIsNotNull(partnerID, "partnerID");
        // Each partner ID has its own key: the prefix followed by the ID.
        String storedValue = readInformationFromPreference(USER_PUSH_SERVICE_PERMISSION_KEY + partnerID);
        TripleBoolean tripleBoolean = TripleBoolean.UNKNOWN;
        if (storedValue != null) {
            try {
                Object parsed = GsonUtil.createGson().fromJson(storedValue, TripleBoolean.class);
                Intrinsics.checkExpressionValueIsNotNull(parsed, "GsonUtil.createGson().fr…ripleBoolean::class.java)");
                tripleBoolean = (TripleBoolean) parsed;
            } catch (Exception unused) {
            }
        }
        // Missing or unreadable values count as UNKNOWN, so only an explicit FALSE returns false.
        // Example: with nothing saved for a partner the result is true; after
        // saveDeliveryPushForUser(false, id) it is false.
        return tripleBoolean == TripleBoolean.TRUE || tripleBoolean == TripleBoolean.UNKNOWN;
    }

    public final boolean isSignedIn() {
        // Tokens alone are not enough: a restore with no stored profile counts as signed out here.
        return this.login != null && this.userProfile != null;
    }

    public final void reLoginOnAppRestore() {
        if (isSignedIn()) {
            // isSignedIn already requires both fields, so notifyRestoreEvent always reaches its
            // listeners on this path.
            notifyRestoreEvent();
        }
    }

    public final void removeLoginListener(LoginListenerAdapter listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        this.loginListenerAdapters.remove(listener);
    }

    public final void saveDeliveryPushForUser(boolean enabled, String partnerID) {
        TripleBoolean tripleBoolean;
        // Only TRUE or FALSE is ever saved; UNKNOWN exists only as the default when reading.
        if (enabled) {
            tripleBoolean = TripleBoolean.TRUE;
        } else {
            tripleBoolean = TripleBoolean.FALSE;
        }
        String json = GsonUtil.createGson().toJson(tripleBoolean);
        StringBuilder sb = new StringBuilder();
        sb.append(USER_PUSH_SERVICE_PERMISSION_KEY);
        // A null partnerID throws before anything is written.
        if (partnerID == null) {
            Intrinsics.throwNpe();
        }
        sb.append(partnerID);
        saveInformationToPreference(sb.toString(), json);
    }

    public final void setLogin(LoginTokens login) {
        Intrinsics.checkParameterIsNotNull(login, "login");
        this.login = login;
        // Both keys are persisted, so the current profile is rewritten along with the new tokens;
        // listeners get onUpdateLogin, not onLogin.
        saveUserInformationToPreference();
        notifyChangedLoginEvent();
    }

    public final void setUserInformation(LoginTokens loginTokens, UserProfile userProfile) {
        Intrinsics.checkParameterIsNotNull(loginTokens, "loginTokens");
        Intrinsics.checkParameterIsNotNull(userProfile, "userProfile");
        setRestoredUserInformation(loginTokens, userProfile);
        saveUserInformationToPreference();
        // onLogin fires only after both values have been saved.
        notifyLoginEvent();
    }

    public final void setUserProfile(UserProfile userProfile) {
        Intrinsics.checkParameterIsNotNull(userProfile, "userProfile");
        this.userProfile = userProfile;
        saveUserInformationToPreference();
        notifyUpdateProfileEvent();
    }

    /**
     * Re-reads preferences, then asks the server for the profile. With tokens and a profile, the
     * stored session stays usable while it is refreshed. With tokens only, the fetched profile
     * completes the login. With no tokens, an empty task is returned.
     */
    public final Task tryToReloginOnStartUp(Activity activity) {
        Task task = new Task();
        readUserInformationFromPreference();
        if (getLogin() != null && getUserProfile() != null) {
            AccountService accountService = DI.INSTANCE.get(AccountService.class);
            LoginTokens currentLogin = getLogin();
            task.add(accountService.getUserProfile(activity, currentLogin, new ResultOrErrorCallback<UserProfile, RestError<HermesValidationError>>() {
                @Override
                public void onError(RestError<HermesValidationError> error) {
                    Intrinsics.checkParameterIsNotNull(error, "error");
                    // Only 403 counts as expired here, while refreshAccessToken also treats 500
                    // that way; any other error still fires onLogin with the stored data.
                    if (error.getHttpStatus() == 403) {
                        LoginService.this.onSessionExpired();
                    } else {
                        LoginService.this.notifyLoginEvent();
                    }
                }

                @Override
                public void onResult(UserProfile profile) {
                    // A null profile changes nothing and fires no event.
                    if (profile != null) {
                        LoginService service = LoginService.this;
                        LoginTokens login = service.getLogin();
                        if (login == null) {
                            Intrinsics.throwNpe();
                        }
                        service.setUserInformation(login, profile);
                    }
                }
            }));
        } else if (getLogin() == null || getUserProfile() != null) {
            return task;
        } else {
            AccountService accountService = DI.INSTANCE.get(AccountService.class);
            LoginTokens currentLogin = getLogin();
            task.add(accountService.getUserProfile(activity, currentLogin, new ResultOrErrorCallback<UserProfile, RestError<HermesValidationError>>() {
                @Override
                public void onError(RestError<HermesValidationError> error) {
                    Intrinsics.checkParameterIsNotNull(error, "error");
                    // Storage is cleared, but the tokens stay in memory and no listener is told.
                    LoginService.this.clearUserPreference();
                }

                @Override
                public void onResult(UserProfile profile) {
                    if (profile != null) {
                        LoginService service = LoginService.this;
                        LoginTokens login = service.getLogin();
                        if (login == null) {
                            Intrinsics.throwNpe();
                        }
                        service.setUserInformation(login, profile);
                    }
                }
            }));
        }
        return task;
    }

    /**
     * These four accessors read and write the fields directly, with no save to preferences and no
     * listener event.
     */
    public final LoginTokens getLogin$Hermes_v7_0_2__275_productionRelease() {
        return this.login;
    }

    public final void setLogin$Hermes_v7_0_2__275_productionRelease(LoginTokens loginTokens) {
        this.login = loginTokens;
    }

    public final UserProfile getUserProfile$Hermes_v7_0_2__275_productionRelease() {
        return this.userProfile;
    }

    public final void setUserProfile$Hermes_v7_0_2__275_productionRelease(UserProfile profile) {
        this.userProfile = profile;
    }
}
