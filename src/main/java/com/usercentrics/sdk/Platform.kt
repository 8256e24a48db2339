package com.usercentrics.sdk

import android.os.Build
import com.usercentrics.sdk.models.common.UserAgentInfo
import com.usercentrics.sdk.utils.getApplicationVersion
import kotlinx.coroutines.CoroutineDispatcher
import java.util.Locale

/**
 * The dispatcher the HTTP callbacks run on (the main thread, see ApplicationDispatcherKt).
 */
internal val applicationDispatcher: CoroutineDispatcher
    get() = ApplicationDispatcherKt.getApplicationDispatcher()

/**
 * Package name of the app that embeds the SDK; set by Usercentrics from its context.
 */
internal var platformAppId: String = ""

internal fun platformUserAgent(): UserAgentInfo =
    UserAgentInfo("Android", Build.VERSION.RELEASE ?: "", getApplicationVersion(), platformAppId)

/**
 * The device language as a lower-case ISO 639 code, e.g. "de".
 */
internal fun platformLanguage(): String = Locale.getDefault().language

/**
 * Build constants of the SDK.
 */
object BuildKonfig {
    val tcf_cmp_version: Int = 3
    val sdk_version: String = "1.0.0"
}

/**
 * Callback types of the public API.
 */
typealias OnFailure = (com.usercentrics.sdk.models.common.UCError) -> Unit
typealias OnInitialUIValuesAvailable = (com.usercentrics.sdk.models.common.InitialUIValues) -> Unit
