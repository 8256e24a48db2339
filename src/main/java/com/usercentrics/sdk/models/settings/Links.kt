/*
 * Groups three non-null Link values (cookie policy, imprint, privacy policy) for serialization.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

@Serializable
data class Links(
    var cookiePolicy: Link,
    var imprint: Link,
    var privacyPolicy: Link
)
