/*
 * Keeps the SDK's current ExtendedSettings in memory and answers queries about categories,
 * services, TCF and CCPA flags from it. initSettings fetches the settings JSON through SettingsApi
 * and passes it through removeDeactivatedServices. It then fetches aggregated services for every
 * consent template and sub-consent through ServicesApi, maps both into ExtendedSettings, drops
 * categories without services and stores the result. Because settings is lateinit, initSettings,
 * setSettings or resetInstance must run before any getter or mutator. The consent helpers return
 * copied services and leave essential services unchanged.
 */
package com.usercentrics.sdk.services.settings

import com.usercentrics.sdk.UsercentricsLogger
import com.usercentrics.sdk.models.api.ApiAggregatorService
import com.usercentrics.sdk.models.api.ApiBaseServiceInterface
import com.usercentrics.sdk.models.api.ApiSettings
import com.usercentrics.sdk.models.common.UCError
import com.usercentrics.sdk.models.common.UserDecision
import com.usercentrics.sdk.models.settings.Category
import com.usercentrics.sdk.models.settings.ConsentStatus
import com.usercentrics.sdk.models.settings.ExtendedSettings
import com.usercentrics.sdk.models.settings.Service
import com.usercentrics.sdk.models.settings.Settings
import com.usercentrics.sdk.models.settings.SettingsVersion
import com.usercentrics.sdk.models.tcf.TCFChangedPurposes
import com.usercentrics.sdk.services.api.ServicesApi
import com.usercentrics.sdk.services.api.SettingsApi
import com.usercentrics.sdk.services.deviceStorage.DeviceStorage
import com.usercentrics.sdk.services.location.Location

internal class SettingsService(
    private val settingsApi: SettingsApi,
    private val servicesApi: ServicesApi,
    private val locationInstance: Location,
    private val storageInstance: DeviceStorage,
    private val logger: UsercentricsLogger
    ) {

    /**
     * Shared by every method here; reading it before the first assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var settings: ExtendedSettings

    fun getSettings(): ExtendedSettings = settings

    fun setSettings(settings: ExtendedSettings) {
        this.settings = settings
    }

    /**
     * Copies only six fields into a plain Settings, so categories, TCF and CCPA data are left out.
     */
    fun getBaseSettings(): Settings {
        return Settings(
                controllerId = settings.controllerId,
                id = settings.id,
                ui = settings.ui,
                ccpaui = settings.ccpaui,
                tcfui = settings.tcfui,
                version = settings.version
        )
    }

    fun getCategories() = settings.categories

    fun getCategoryBySlug(categorySlug: String) = getCategories().find { it.slug == categorySlug }

    fun getControllerId() = settings.controllerId

    fun getDataExchangeSettings() = settings.dataExchangeSettings

    /**
     * Keeps the categories' original order and returns an empty list when there are none.
     */
    fun getEssentialCategories(): List<Category> {
        val arrayList = arrayListOf<Category>()
        for (category in getCategories()) {
            if (category.isEssential) {
                arrayList.add(category)
            }
        }
        return arrayList
    }

    /**
     * Only an explicit false from the TCF gdprApplies flag forces false. A null tcf, a null flag
     * or true all defer to the location check. onError is never called here.
     */
    fun getGdprApplies(onSuccess: (Boolean) -> Unit, onError: (UCError) -> Unit) {
        onSuccess(
            when(settings.tcf?.gdprApplies) {
                false -> false
                else -> locationInstance.isUserInEU()
            }
        )
    }

    fun getNonEssentialCategories(): List<Category> {
        val arrayList = arrayListOf<Category>()
        for (category in getCategories()) {
            if (!category.isEssential) {
                arrayList.add(category)
            }
        }
        return arrayList
    }

    fun getServices(): List<Service> {
        val categories = getCategories()
        return when {
            categories.isNotEmpty() -> getServicesFromCategories(categories)
            else -> listOf()
        }
    }

    /**
     * Unlike getServices, this drops categories with the slug "none" before filtering. The result
     * follows category order, not the order of ids, and a service listed in two categories appears
     * twice.
     */
    fun getServicesByIds(ids: List<String>): List<Service> {
        val categories = getCategories()
        val cats = if (categories.isNotEmpty()) removeNoneCategory(categories) else listOf()
        return getServicesFromCategories(cats).filter { ids.contains(it.id) }
    }

    /**
     * Concatenates services in category order without removing duplicates, so two categories
     * holding the same service yield it twice.
     */
    fun getServicesFromCategories(categories: List<Category>): List<Service> {
        return arrayListOf<Service>().run {
            categories.forEach { category ->
                addAll(category.services)
            }
            this
        }
    }

    fun getServicesFromCategory(categorySlug: String): List<Service> = getCategoryBySlug(categorySlug)?.services ?: listOf()

    fun getServicesWithConsent(): List<Service> = getServices().filter { it.consent.status }

    fun getTCFChangedPurposes(): TCFChangedPurposes {
        return settings.tcf?.changedPurposes ?: TCFChangedPurposes(listOf(), listOf())
    }

    fun getTCFIsServiceSpecific(): Boolean {
        return settings.tcf?.isServiceSpecific ?: false
    }

    /**
     * A null or blank code such as "  " becomes an empty string, so callers never receive null.
     */
    fun getTCFPublisherCountryCode(): String {
        val countryCode = settings.tcf?.publisherCountryCode
        return countryCode.let { if (it.isNullOrBlank()) "" else it }
    }

    fun getTCFPurposeOneTreatment(): Boolean {
        return settings.tcf?.purposeOneTreatment ?: false
    }

    fun getTCFStacksIds(): List<Int> {
        return settings.tcf?.stackIds ?: listOf()
    }

    fun getTCFVendorIds(): List<Int> {
        return settings.tcf?.vendorIds ?: listOf()
    }

    fun isCCPAEnabled() = settings.ccpa?.isActive ?: false

    fun isTCFEnabled() = settings.isTcfEnabled

    /**
     * Each service is replaced by the first updated service with the same id, and unmatched
     * services stay as they were. Updated services not found in any category are dropped. The
     * result is returned, not stored.
     */
    fun mergeServicesIntoExistingCategories(updatedServices: List<Service>): List<Category> {
        return getCategories().map { cat ->
            cat.copy(services = cat.services.map { service -> updatedServices.find { it.id == service.id } ?: service })
        }
    }

    /**
     * Works on the settings passed in, not the stored field, so it can clean a freshly mapped
     * object before it is stored.
     */
    fun removeEmptyCategories(settings: ExtendedSettings): ExtendedSettings {
        return settings.copy(
            categories = settings.categories
                .filter { it.services.isNotEmpty() }
        )
    }

    fun removeNoneCategory(categories: List<Category>): List<Category> { // removes the "none" category
        return arrayListOf<Category>().run {
            categories.forEach { cat ->
                if (cat.slug != "none") add(cat)
            }
            this
        }
    }

    /**
     * Assigns a default ExtendedSettings so that later getters do not hit the uninitialized
     * lateinit field.
     */
    fun resetInstance() {
        settings = ExtendedSettings()
    }

    /**
     * Mutates the stored settings object in place, so it needs settings to be initialized first.
     */
    fun setCategories(categories: List<Category>) {
        settings.categories = categories
    }

    fun setControllerId(controllerId: String) {
        settings.controllerId = controllerId
    }

    /**
     * Runs two nested asynchronous calls, and callback fires only after both succeed and the new
     * settings are stored. A failure in either call goes to onError and leaves the previously
     * stored settings untouched. controllerId is passed on to mapSettings.
     */
    fun initSettings(settingsId: String, jsonFileVersion: String, jsonFileLanguage: String, controllerId: String? = null, callback: () -> Unit, onError: (UCError) -> Unit) {
        settingsApi.fetchSettingsJson(settingsId, jsonFileVersion, jsonFileLanguage, { getApiSettings -> // on Success
            run {
                val apiSettings = removeDeactivatedServices(getApiSettings)
                fetchServices(apiSettings, { aggregatorServices -> // on Success
                    run {
                        val extendedSettings = removeEmptyCategories(mapSettings(apiSettings, aggregatorServices, controllerId))
                        setSettings(extendedSettings)

                        logger.debug(message = "Init Settings: $settings")
                        logger.debug(message = "Services: $aggregatorServices")
                        callback()
                    }
                }, onError)
            }
        }, onError)
    }

    /**
     * shouldAcceptAll is read right after shouldAcceptAllImplicitly returns, so only a callback
     * invoked synchronously changes the result. The CCPA branch wins over the EU flag. With CCPA
     * off, acceptAllImplicitlyOutsideEU true and TCF enabled, the result stays false.
     */
    fun shouldAcceptAllImplicitlyOnInit(callback: (Boolean) -> Unit, onError: (UCError) -> Unit) {
        var shouldAcceptAll = false

        when {
            isCCPAEnabled() -> { // if CCPA is active, then check location
                locationInstance.shouldAcceptAllImplicitly(true) { shouldAcceptAll = it }
            }
            settings.acceptAllImplicitlyOutsideEU -> {
                if (!settings.isTcfEnabled) {
                    locationInstance.shouldAcceptAllImplicitly(true) { shouldAcceptAll = it }
                }
            }
        }
        callback(shouldAcceptAll)
    }

    /**
     * Example: saved "1.2.3" and published "1.3.0" with the MINOR ordinal flagged give true,
     * because the second parts differ. A missing or empty saved version, or no flags, gives false.
     * Both versions need at least three dot-separated parts, or indexing throws.
     */
    fun shouldShowFirstLayerOnVersionChange(): Boolean {
        val savedVersion = storageInstance.fetchSettingsVersion() ?: ""
        if (savedVersion != "") {
            if (!settings.showFirstLayerOnVersionChange.isNullOrEmpty()) {
                val publishedVer = settings.version.split('.')
                val savedVer = savedVersion.split('.')

                // show first layer if any flagged version part changed
                val shouldShowLayer =
                    (settings.showFirstLayerOnVersionChange.contains(SettingsVersion.MAJOR.ordinal) && publishedVer[0] != savedVer[0]) ||
                    (settings.showFirstLayerOnVersionChange.contains(SettingsVersion.MINOR.ordinal) && publishedVer[1] != savedVer[1]) ||
                    (settings.showFirstLayerOnVersionChange.contains(SettingsVersion.PATCH.ordinal) && publishedVer[2] != savedVer[2])
                return shouldShowLayer
            }
        }
        return false
    }

    /**
     * Only ConsentStatus.TRUE yields consent true, and every other status sets false. Essential
     * services are returned as they are.
     */
    fun updateServicesWithConsent(services: List<Service>, status: ConsentStatus): List<Service> {
        return services.map {
            when(it.isEssential) {
                true -> it
                else -> it.copy(consent = it.consent.copy(status = (status == ConsentStatus.TRUE)))
            }
        }
    }

    /**
     * Every non-essential service needs a decision with a matching serviceId, because a missing
     * one makes the cast of null throw. If several decisions match, the first one is used.
     */
    fun updateServicesWithConsents(services: List<Service>, userDecisions: List<UserDecision>): List<Service> {
        return services.map {
            when(it.isEssential) {
                true -> it
                else -> it.copy(consent = it.consent.copy(status = (userDecisions.find { decision -> decision.serviceId == it.id } as UserDecision).status))
            }
        }
    }

    /**
     * Flattens templates and their sub-consents into a map keyed by templateId, so a repeated id
     * keeps the last put. The values are sorted by templateId before the request. Errors are
     * forwarded unchanged to onError.
     */
    private fun fetchServices(settings: ApiSettings, onSuccess: (List<ApiAggregatorService>) -> Unit, onError: (UCError) -> Unit) {
        val flattenedTemplates = mutableMapOf<String, ApiBaseServiceInterface>().apply {
            settings.consentTemplates.forEach { template ->
                put(template.templateId, template)
                template.subConsents.forEach { subService ->
                    put(subService.templateId, subService)
                }
            }
        }.values.sortedBy { it.templateId }

        servicesApi.fetchServicesJson(settings.language, flattenedTemplates, { fetchedServices ->
            onSuccess(fetchedServices)
        }, { error ->
            onError(error)
        })
    }
}
