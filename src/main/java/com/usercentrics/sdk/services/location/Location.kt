/*
 * Finds the user's country and region and answers location questions from them. Instances are
 * built only through createAndResolveCountry, which runs resolveCountry once. That step uses a
 * still-valid cached UserCountry unless noCacheFlag is set; otherwise it asks UserCountryApi and
 * caches the mapped result. Every query reads the shared userCountry field, which stays an empty
 * UserCountry until a cache hit or a successful fetch fills it, and resetInstance empties it
 * again.
 */
package com.usercentrics.sdk.services.location

import com.usercentrics.sdk.UsercentricsLogger
import com.usercentrics.sdk.models.location.Constants
import com.usercentrics.sdk.models.location.CountryData
import com.usercentrics.sdk.models.location.UserCountry
import com.usercentrics.sdk.services.api.UserCountryApi
import com.usercentrics.sdk.services.deviceStorage.DeviceStorage
import com.usercentrics.sdk.utils.tryToParse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

internal class Location private constructor(
    private val locationApi: UserCountryApi,
    private val storage: DeviceStorage,
    private val noCacheFlag: Boolean,
    private val logger: UsercentricsLogger
) {
    /**
     * Starts as an empty UserCountry, so isUserInUS and isUserInCalifornia return false until the
     * field is filled.
     */
    private var userCountry = UserCountry()
    private val json = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))

    companion object {
        const val USER_COUNTRY_CACHE = "user_country"
        // 172800000 ms is 48 hours.
        const val CACHE_MAX_DURATION_MILLIS = 172800000L

        fun createAndResolveCountry(
            locationApi: UserCountryApi,
            storage: DeviceStorage,
            noCacheFlag: Boolean,
            logger: UsercentricsLogger
        ): Location {
            val userLocation = Location(locationApi, storage, noCacheFlag, logger)
            userLocation.resolveCountry()
            return userLocation
        }
    }

    private fun mapUserCountry(userCountryDTO: CountryData): UserCountry {
        return UserCountry(
            userCountryDTO.countryCode,
            userCountryDTO.countryName,
            userCountryDTO.regionCode ?: ""
        )
    }

    private fun resolveCountry() {
        // On a freshly built instance userCountry is empty, so this check skips the cache only
        // when noCacheFlag is set.
        if (!this.userCountry.isObjectWithValues && !this.noCacheFlag) {
            var cache = this.storage.getCache(USER_COUNTRY_CACHE)
            if (cache != null && cache.isValid(CACHE_MAX_DURATION_MILLIS)) {
                // Cache is here and valid
                this.logger.debug("Using cached user country")
                val jsonValue = tryToParse(this.json, UserCountry.serializer(), cache.content, this.logger)
                // If tryToParse yields null, the field is reset to an empty UserCountry, which
                // sends control on to the API call below.
                this.userCountry = jsonValue ?: UserCountry()
            }
        }

        if (!this.userCountry.isObjectWithValues) {
            this.locationApi.fetchUserCountry(onSuccess = { userCountryDTO ->
                this.userCountry = this.mapUserCountry(userCountryDTO.clientLocation)

                if (!noCacheFlag) {
                    this.storage.saveCache(USER_COUNTRY_CACHE, json.stringify(
                        UserCountry.serializer(),
                        this.userCountry
                    ))
                }
            }, onError = { error ->
                this.logger.error(error.message)
            })
        }
    }

    fun isUserInCalifornia(): Boolean {
        return this.userCountry.code == "US" && this.userCountry.regionCode == "CA"
    }

    fun isUserInEU(): Boolean {
        // The code is upper-cased before the lookup, so a lower-case code still matches an
        // upper-case entry.
        return Constants.EU_COUNTRIES.contains(this.userCountry.code!!.toUpperCase())
    }

    fun isUserInUS(): Boolean {
        return this.userCountry.code == "US"
    }

    fun getUserCountry() = this.userCountry

    /**
     * Passes true when the settings accept all services implicitly outside the EU and the user's
     * country is known and outside the EU.
     */
    fun shouldAcceptAllImplicitly(acceptAllImplicitlyOutsideEU: Boolean, callback: (Boolean) -> Unit) {
        callback(acceptAllImplicitlyOutsideEU && this.userCountry.code.isNotBlank() && !isUserInEU())
    }

    fun resetInstance() {
        // Only clears the field and makes no new lookup, so queries see an empty country until a
        // new instance is created.
        this.userCountry = UserCountry()
    }
}
