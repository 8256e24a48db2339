package de.dallera.app.services

import android.app.Activity
import android.content.Context
import android.util.Log
import de.dallera.app.models.gson.GsonRequestBody
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.gson.account.LoginRequest
import de.dallera.app.models.gson.account.LoginTokens
import de.dallera.app.models.gson.account.RefreshTokenRequest
import de.dallera.app.models.gson.account.ResetPasswordRequest
import de.dallera.app.models.gson.account.UserProfile
import de.dallera.app.models.gson.account.UsernameRequest
import de.dallera.app.services.Login.LoginService
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.HermesRestServiceTask
import de.dallera.app.tasks.nextgeneration.RestError
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Service class for all account related calls.
 * All available calls are defined in this class.
 * To execute a call use following pattern:
 *
 *      AccountService service = new AccountService(...);
 *      Task task = service.doLogin(..., new ResultOrErrorCallback<LoginTokens, RestError<HermesValidationError>>() {
 *          public void onResult(LoginTokens result) {
 *              // do something with the result (= tokens)
 *          }
 *
 *          public void onError(RestError<HermesValidationError> error) {
 *              // do something with the error
 *          }
 *      });
 *
 * The rest service call is executed asynchronously and this method returns immediately.
 */
class AccountService(
        internal val context: Context,

        /**
         * Http client used for the calls.
         */
        private val okHttpClient: OkHttpClient,

        /**
         * Base url of the Hermes api endpoint.
         */
        private val apiBaseUrlV2: String,

        private val loginService: LoginService
) {
    /**
     * Sends a request to the Server to delete the users profile data.
     *
     * @param tokens   (optional) The stored login tokens.
     * @param callback Callback which will be called as soon as the call result is available.
     */
    fun deleteProfile(activity: Activity?, tokens: LoginTokens?, callback: ResultOrErrorCallback<Boolean, RestError<HermesValidationError>>): Task {
        // The request is built inside doExecuteCall, so it uses the tokens and callback that
        // executeCall hands in. The inner parameters shadow the ones passed to deleteProfile.
        val call = object : TokenRefreshRequest<Boolean>() {
            override fun doExecuteCall(tokens: LoginTokens?, callback: ResultOrErrorCallback<Boolean, RestError<HermesValidationError>>): Task {
                val restServiceStatusCallTask: HermesRestServiceTask<Void> = object : HermesRestServiceTask<Void>(
                        activity,
                        context,
                        okHttpClient,
                        Void::class.java) {
                    override fun onSuccess(result: Void?) {
                        callback.onResult(true)
                    }

                    override fun onError(error: RestError<HermesValidationError>) {
                        callback.onError(error)
                    }
                }
                // The reply body is read as Void, so success carries no data. Only 204 counts as
                // success, and the callback then receives a plain true.
                restServiceStatusCallTask.setSuccessResultCodes(204)
                // 409 is expected here in addition to the codes listed for the read-only calls.
                restServiceStatusCallTask.setErrorResultCodes(400, 403, 404, 409, 500)
                // A null tokens object, or a null field inside it, falls back to the placeholder
                // constants. The request is still sent.
                val accessToken: String = if (tokens != null && tokens.accessToken != null) tokens.accessToken!! else INVALID_ACCESS_TOKEN
                val partnerId: String = if (tokens != null && tokens.partnerId != null) tokens.partnerId!! else INVALID_USER_ID
                val request: Request = Request.Builder()
                        .delete()
                        .url("${apiBaseUrlV2}users/$partnerId")
                        .addHeader("Authorization", "Bearer $accessToken")
                        .build()
                restServiceStatusCallTask.setRequest(request)
                // execute() starts the task, and the method returns immediately. Results arrive
                // later through the callback, not through the returned Task.
                return Task.wrap(restServiceStatusCallTask.execute())
            }
        }
        // The non-null assertion throws a NullPointerException if executeCall returns null instead
        // of a Task.
        return call.executeCall(loginService, tokens, callback)!!
    }

    /**
     * Tries to login the user with the given username or email, and the given password.
     *
     * @param login    username or e-Mail and password of the user
     * @param callback Callback which will be called as soon as the call result is available.
     */
    fun doLogin(activity: Activity?, login: LoginRequest, callback: ResultOrErrorCallback<LoginTokens, RestError<HermesValidationError>>): Task {
        val restServiceStatusCallTask: HermesRestServiceTask<LoginTokens> = object : HermesRestServiceTask<LoginTokens>(
                activity,
                context,
                okHttpClient,
                LoginTokens::class.java) {
            override fun onSuccess(result: LoginTokens?) {
                callback.onResult(result)
            }

            override fun onError(error: RestError<HermesValidationError>) {
                callback.onError(error)
            }
        }
        // A 200 reply is parsed into LoginTokens. The result passed on may still be null,
        // depending on the parsed body.
        restServiceStatusCallTask.setSuccessResultCodes(200)
        restServiceStatusCallTask.setErrorResultCodes(400, 404, 403, 500)
        // The login request is serialised to JSON via Gson. No Authorization header is sent,
        // because this call is what produces the tokens.
        val body = GsonRequestBody(login)
        val request: Request = Request.Builder()
                .post(body)
                .url("${apiBaseUrlV2}users/login")
                .build()
        restServiceStatusCallTask.setRequest(request)
        return Task.wrap(restServiceStatusCallTask.execute())
    }

    /**
     * Registers a new user with the given profile data.
     *
     * @param userProfile the users profile informations to register a new hermes user
     * @param callback    Callback which will be called with the id of the created user as soon as the call result is available.
     */
    fun doRegistration(activity: Activity?, userProfile: UserProfile, callback: ResultOrErrorCallback<String, RestError<HermesValidationError>>): Task {
        val restServiceStatusCallTask: HermesRestServiceTask<Void> = object : HermesRestServiceTask<Void>(
                activity,
                context,
                okHttpClient,
                Void::class.java) {
            /**
             * Extract the id of the created user from the Location response header.
             */
            override fun onSuccess(result: Void?) {
                var partnerId: String? = null;
                if (this.response != null) {
                    val location: String? = this.response!!.header("Location")
                    if (location != null) {
                        // The partner id is whatever remains of the Location header after removing
                        // the "<apiBaseUrlV2>users/" prefix. For example,
                        // "<apiBaseUrlV2>users/123" becomes "123". If the header holds a relative
                        // path or a different base, nothing is removed and the whole header value
                        // is passed on. The match is case-sensitive.
                        partnerId = location.replace(apiBaseUrlV2 + "users/", "", false);
                    }
                }
                // A 201 reply still yields null here when there is no response object or no
                // Location header, so callers must accept a null id on success.
                callback.onResult(partnerId)
            }

            override fun onError(error: RestError<HermesValidationError>) {
                callback.onError(error)
            }
        }
        // Only 201 (Created) counts as success. Its body is ignored, and the new id comes from the
        // Location header instead.
        restServiceStatusCallTask.setSuccessResultCodes(201)
        restServiceStatusCallTask.setErrorResultCodes(400, 404, 409, 500)
        val body = GsonRequestBody(userProfile)
        val request: Request = Request.Builder()
                .post(body)
                .url("${apiBaseUrlV2}users")
                .build()
        restServiceStatusCallTask.setRequest(request)
        return Task.wrap(restServiceStatusCallTask.execute())
    }

    /**
     * Get the user profiles.
     *
     * @param tokens   (optional) The stored login tokens.
     * @param callback Callback which will be called as soon as the call result is available.
     *
     */
    fun getUserProfile(activity: Activity?, tokens: LoginTokens?, callback: ResultOrErrorCallback<UserProfile, RestError<HermesValidationError>>): Task {
        val call = object : TokenRefreshRequest<UserProfile>() {
            // As in deleteProfile, the tokens used for the header and URL are the ones given to
            // doExecuteCall, not the method argument.
            override fun doExecuteCall(tokens: LoginTokens?, callback: ResultOrErrorCallback<UserProfile, RestError<HermesValidationError>>): Task {
                val restServiceCallTask: HermesRestServiceTask<UserProfile> = object : HermesRestServiceTask<UserProfile>(
                        activity,
                        context,
                        okHttpClient,
                        UserProfile::class.java) {
                    override fun onSuccess(result: UserProfile?) {
                        callback.onResult(result)
                    }

                    override fun onError(error: RestError<HermesValidationError>) {
                        callback.onError(error)
                    }
                }
                restServiceCallTask.setSuccessResultCodes(200)
                restServiceCallTask.setErrorResultCodes(400, 404, 403, 500)
                // Missing token fields fall back to the placeholder constants, so the GET is still
                // sent.
                val accessToken = if (tokens != null && tokens.accessToken != null) tokens.accessToken!! else INVALID_ACCESS_TOKEN
                val partnerId = if (tokens != null && tokens.partnerId != null) tokens.partnerId!! else INVALID_USER_ID
                val request: Request = Request.Builder()
                        .get()
                        .url("${apiBaseUrlV2}users/$partnerId")
                        .addHeader("Authorization", "Bearer $accessToken")
                        .build()
                restServiceCallTask.setRequest(request)
                return Task.wrap(restServiceCallTask.execute())
            }
        }
        // The non-null assertion throws a NullPointerException if executeCall returns null instead
        // of a Task.
        return call.executeCall(loginService, tokens, callback)!!
    }

    /**
     * Refresh the refreshToken.
     *
     * @param tokens   the existing tokens and tokenIds to refresh
     * @param callback Callback which will be called as soon as the call result is available.
     */
    fun refreshTokens(activity: Activity?, tokens: LoginTokens?, callback: ResultOrErrorCallback<LoginTokens, RestError<HermesValidationError>>): Task {
        val restServiceStatusCallTask: HermesRestServiceTask<LoginTokens> = object : HermesRestServiceTask<LoginTokens>(
                activity,
                context,
                okHttpClient,
                LoginTokens::class.java) {
            override fun onSuccess(result: LoginTokens?) {
                // The log lines only report which path was taken and never include token values.
                Log.i(AccountService::class.java.simpleName, ">>> received new login")
                callback.onResult(result)
            }

            override fun onError(error: RestError<HermesValidationError>) {
                Log.e(AccountService::class.java.simpleName, ">>> receiving new login failed")
                callback.onError(error)
            }
        }
        restServiceStatusCallTask.setSuccessResultCodes(200)
        restServiceStatusCallTask.setErrorResultCodes(400, 403, 404, 500)
        // Tokens travel in the JSON body rather than in an Authorization header. A null tokens
        // value is passed straight into RefreshTokenRequest.
        val body = GsonRequestBody(RefreshTokenRequest(tokens))
        val request: Request = Request.Builder()
                .post(body)
                .url("${apiBaseUrlV2}users/refreshtoken")
                .build()
        // This log line is written before execute(), so it appears even if the task never reaches
        // the server.
        Log.i(AccountService::class.java.simpleName, ">>> execute refresh request")
        restServiceStatusCallTask.setRequest(request)
        return Task.wrap(restServiceStatusCallTask.execute())
    }

    /**
     * Send reset password request.
     *
     * @param userData the user data of the request
     * @param callback Callback which will be called as soon as the call result is available.
     */
    fun resetPassword(activity: Activity?, userData: ResetPasswordRequest, callback: ResultOrErrorCallback<Boolean, RestError<HermesValidationError>>): Task {
        val restServiceStatusCallTask: HermesRestServiceTask<Void> = object : HermesRestServiceTask<Void>(
                activity,
                context,
                okHttpClient,
                Void::class.java) {
            override fun onSuccess(result: Void?) {
                callback.onResult(true)
            }

            override fun onError(error: RestError<HermesValidationError>) {
                callback.onError(error)
            }
        }
        // A 204 reply carries no body, so the callback gets true and never false. Failures arrive
        // only through onError.
        restServiceStatusCallTask.setSuccessResultCodes(204)
        restServiceStatusCallTask.setErrorResultCodes(400, 404, 500)
        val body = GsonRequestBody(userData)
        val request: Request = Request.Builder()
                .post(body)
                .url("${apiBaseUrlV2}users/resetpassword")
                .build()
        restServiceStatusCallTask.setRequest(request)
        return Task.wrap(restServiceStatusCallTask.execute())
    }

    /**
     * Send username request.
     *
     * @param userData the user data of the request
     * @param callback Callback which will be called as soon as the call result is available.
     */
    fun sendUsername(activity: Activity?, userData: UsernameRequest, callback: ResultOrErrorCallback<Boolean, RestError<HermesValidationError>>): Task {
        val restServiceStatusCallTask: HermesRestServiceTask<Void> = object : HermesRestServiceTask<Void>(
                activity,
                context,
                okHttpClient,
                Void::class.java) {
            override fun onSuccess(result: Void?) {
                callback.onResult(true)
            }

            override fun onError(error: RestError<HermesValidationError>) {
                callback.onError(error)
            }
        }
        // A 204 reply carries no body, so the callback gets true and never false. Failures arrive
        // only through onError.
        restServiceStatusCallTask.setSuccessResultCodes(204)
        restServiceStatusCallTask.setErrorResultCodes(400, 404, 500)
        val body = GsonRequestBody(userData)
        val request: Request = Request.Builder()
                .post(body)
                .url("${apiBaseUrlV2}users/sendusername")
                .build()
        restServiceStatusCallTask.setRequest(request)
        return Task.wrap(restServiceStatusCallTask.execute())
    }

    /**
     * Updates an existing user with his new profile data.
     *
     * @param tokens      (optional) The stored login tokens.
     * @param userProfile The user profile data to update
     * @param callback    Callback which will be called as soon as the call result is available.
     */
    fun updateProfile(activity: Activity?, tokens: LoginTokens?, userProfile: UserProfile, callback: ResultOrErrorCallback<Boolean, RestError<HermesValidationError>>): Task {
        val call = object : TokenRefreshRequest<Boolean>() {
            // The profile is sent with PUT to the same users/<partnerId> resource that
            // getUserProfile reads and deleteProfile removes.
            override fun doExecuteCall(tokens: LoginTokens?, callback: ResultOrErrorCallback<Boolean, RestError<HermesValidationError>>): Task {
                val restServiceStatusCallTask: HermesRestServiceTask<Void> = object : HermesRestServiceTask<Void>(
                        activity,
                        context,
                        okHttpClient,
                        Void::class.java) {
                    override fun onSuccess(result: Void?) {
                        callback.onResult(true)
                    }

                    override fun onError(error: RestError<HermesValidationError>) {
                        callback.onError(error)
                    }
                }
                restServiceStatusCallTask.setSuccessResultCodes(204)
                restServiceStatusCallTask.setErrorResultCodes(400, 403, 404, 409, 500)
                val body = GsonRequestBody(userProfile)
                // Missing token fields fall back to the placeholder constants, as in the other
                // authenticated calls.
                val accessToken = if (tokens != null && tokens.accessToken != null) tokens.accessToken!! else INVALID_ACCESS_TOKEN
                val partnerId = if (tokens != null && tokens.partnerId != null) tokens.partnerId!! else INVALID_USER_ID
                val request: Request = Request.Builder()
                        .put(body)
                        .url("${apiBaseUrlV2}users/$partnerId")
                        .addHeader("Authorization", "Bearer $accessToken")
                        .build()
                restServiceStatusCallTask.setRequest(request)
                return Task.wrap(restServiceStatusCallTask.execute())
            }
        }
        // The non-null assertion throws a NullPointerException if executeCall returns null instead
        // of a Task.
        return call.executeCall(loginService, tokens, callback)!!
    }

    companion object {
        /**
         * These stand in for a missing partnerId or accessToken. That way the authenticated
         * requests can always be built and sent, and a reply with one of the listed error codes is
         * reported through onError like any other failure.
         */
        private const val INVALID_USER_ID = "0"
        private const val INVALID_ACCESS_TOKEN = "42"
    }
}
