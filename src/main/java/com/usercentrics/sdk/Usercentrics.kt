/*
 * Builds the consent SDK's object graph and exposes its public entry points. The constructor makes
 * one HTTP client, one JSON codec and one device storage, shares them with every API and service
 * object, and then retries any consents left in the stored buffer. initialize resolves the
 * language, loads settings, sets up CCPA or TCF, optionally restores a session and finally picks
 * the view through resolveInitialView and resolveUIVariant. Consent methods turn a choice into
 * updated services and hand them to dataFacadeInstance.execute. State such as activeControllerId,
 * jsonFileLanguage and isInitialized is shared by all these calls, and many public methods fail
 * through onFailure or return null until isInitialized is true.
 */
package com.usercentrics.sdk

import com.usercentrics.sdk.controllers.MainViewController
import com.usercentrics.sdk.models.api.GraphQLConsentString
import com.usercentrics.sdk.models.api.SaveConsentsData
import com.usercentrics.sdk.models.ccpa.CCPARegion
import com.usercentrics.sdk.models.common.CustomAssets
import com.usercentrics.sdk.models.common.InitialUIValues
import com.usercentrics.sdk.models.common.InitialView
import com.usercentrics.sdk.models.common.UCError
import com.usercentrics.sdk.models.common.UIVariant
import com.usercentrics.sdk.models.common.UserDecision
import com.usercentrics.sdk.models.common.UserOptions
import com.usercentrics.sdk.models.dataFacade.ConsentAction
import com.usercentrics.sdk.models.dataFacade.ConsentType
import com.usercentrics.sdk.models.dataFacade.DataTransferObject
import com.usercentrics.sdk.models.settings.Category
import com.usercentrics.sdk.models.settings.ConsentStatus
import com.usercentrics.sdk.models.settings.ExtendedSettings
import com.usercentrics.sdk.models.settings.Service
import com.usercentrics.sdk.models.settings.Settings
import com.usercentrics.sdk.services.api.ConsentsApi
import com.usercentrics.sdk.services.api.HttpRequests
import com.usercentrics.sdk.services.api.LanguageApi
import com.usercentrics.sdk.services.api.ServicesApi
import com.usercentrics.sdk.services.api.SettingsApi
import com.usercentrics.sdk.services.api.UserCountryApi
import com.usercentrics.sdk.services.ccpa.CCPA
import com.usercentrics.sdk.services.dataFacade.DataFacade
import com.usercentrics.sdk.services.deviceStorage.DeviceStorage
import com.usercentrics.sdk.services.eventDispatcher.EventDispatcher
import com.usercentrics.sdk.services.events.Event
import com.usercentrics.sdk.services.events.EventManager
import com.usercentrics.sdk.services.language.Language
import com.usercentrics.sdk.services.location.Location
import com.usercentrics.sdk.services.settings.SettingsService
import com.usercentrics.sdk.services.tcf.TCF
import com.usercentrics.sdk.services.tcf.TCF_DECISION_UI_LAYER
import com.usercentrics.sdk.services.tcf.interfaces.TCFData
import com.usercentrics.sdk.services.tcf.interfaces.TCFUserDecisions
import com.usercentrics.sdk.utils.tryToParse

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.features.HttpTimeout

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

import privacy.ccpa.data.CCPAData

import scheduler.timer.retry.core.RetryTimer

/**
 * Facade over the settings, location, language, TCF, CCPA and data-facade services; the context is
 * kept as Any and is only treated as an Android Context where a cast succeeds.
 */
@Suppress("unused")
class Usercentrics(
    settingsId: String,
    options: UserOptions?,
    context: Any
) {

    /**
     * Passing an empty string as context means the Context cast in init fails, so platformAppId is
     * not set from a package name.
     */
    constructor(settingsId: String, options: UserOptions?) : this(settingsId, options, "")

    internal val logger = UsercentricsLogger()

    /**
     * Set to true only inside success callbacks of initialize and the public getViewToShow; the
     * guarded public methods compare against it.
     */
    internal var isInitialized = false

    /**
     * Copied from options.predefinedUI; while false, usercentricsViewInstance is never assigned,
     * so getPredefinedUI must check this flag before touching it.
     */
    private var isPredefinedUIEnabled = false
    /**
     * Empty until options.defaultLanguage or the language resolved in initialize fills it;
     * changeLanguage compares against it to skip a reload.
     */
    internal var jsonFileLanguage: String = ""
    internal var jsonFileVersion: String = "latest"
    /**
     * Holds only a controller id passed in options; clearOnNewSettingsId and restoreUserSession
     * fall back to it.
     */
    private var initialControllerId: String = ""
    /**
     * The id sent with every consent save; it comes from options, from storage, or from
     * restoreUserSession, and an empty value means none is known yet.
     */
    internal var activeControllerId: String = ""

    /**
     * The same manager is given to eventDispatcherInstance and used by subscribeEvent, so
     * listeners registered here receive the dispatcher's events.
     */
    private var eventManager = EventManager()
    /**
     * Built during property initialisation, before init runs, so it already exists when
     * consentsApi receives it.
     */
    private val retryTimer: RetryTimer = createRetryTimer(300000)

    private var context = context

    internal var settingsId: String = settingsId
    /**
     * Read only when Language and Location are constructed, so changing it after construction has
     * no effect on them.
     */
    private var noCacheFlag = false

    private val httpClientConfig: HttpClientConfig<*>.() -> Unit
    private val httpInstance: HttpRequests
    private val jsonInstance: Json
    internal var storageInstance: DeviceStorage
    private val consentsApi: ConsentsApi
    private val languageApi: LanguageApi
    private val userCountryApi : UserCountryApi
    private val settingsApi: SettingsApi
    private val servicesApi: ServicesApi

    private var languageInstance: Language
    private var locationInstance: Location
    internal var settingsInstance: SettingsService
    internal var eventDispatcherInstance: EventDispatcher
    internal var dataFacadeInstance: DataFacade
    private var tcfInstance: TCF
    private var ccpaInstance: CCPA
    private lateinit var usercentricsViewInstance: UsercentricsView

    init {

        // Falls back to 10000 when options or its timeoutMillis is null.
        val httpTimeout = options?.timeoutMillis ?: 10000L
        // Applies the configured request timeout to the HTTP client
        httpClientConfig = {
            install(HttpTimeout) {
                requestTimeoutMillis = httpTimeout
            }
        }
        // A single client is shared by every API object and by TCF.
        httpInstance = HttpRequests(HttpClient(httpClientConfig))
        (context as? Context)?.let { platformAppId = it.packageName }
        // ignoreUnknownKeys lets responses carry fields the models do not declare without failing
        // decoding.
        jsonInstance = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))

        // Services
        storageInstance = DeviceStorage(Storage(null, context), logger)
        // Must run after storageInstance exists, because it reads the stored controller id, and
        // before Language and Location are built, because it sets noCacheFlag that they receive by
        // value.
        processOptions(options)

        // consentsApi gets the retry timer and storage so it can work with the consent buffer that
        // updateConsentBuffer later drains.
        consentsApi = ConsentsApi(
            logger,
            restClient = httpInstance,
            json = jsonInstance,
            storageInstance = storageInstance,
            retryTimer = retryTimer
        )
        languageApi = LanguageApi(
            logger,
            restClient = httpInstance,
            json = jsonInstance
        )
        userCountryApi = UserCountryApi(
            logger,
            restClient = httpInstance,
            json = jsonInstance
        )
        settingsApi = SettingsApi(
            logger,
            restClient = httpInstance,
            json = jsonInstance
        )
        servicesApi = ServicesApi(
            logger,
            restClient = httpInstance,
            json = jsonInstance
        )
        languageInstance = Language(languageApi, storageInstance, noCacheFlag, logger)

        // Country resolution starts here during construction rather than inside initialize.
        locationInstance = Location.createAndResolveCountry(
            locationApi = userCountryApi,
            storage = storageInstance,
            noCacheFlag = noCacheFlag,
            logger = logger
        )
        // The settings service needs location, so locationInstance must be assigned first.
        settingsInstance = SettingsService(settingsApi, servicesApi, locationInstance, storageInstance, logger)
        eventDispatcherInstance = EventDispatcher(eventManager)
        // The data facade ties together consents, settings, storage and events, so all of those
        // must already be assigned.
        dataFacadeInstance = DataFacade(consentsApi, settingsInstance, storageInstance, eventDispatcherInstance, jsonInstance, logger)
        tcfInstance = TCF(settingsInstance, storageInstance, consentsApi, httpInstance)
        // Named createOrReuse, so the returned CCPA instance may not be a fresh one; only the
        // shown call is relied on here.
        ccpaInstance = CCPA.createOrReuse(storageInstance, logger)
        // Called last because it uses consentsApi and storageInstance; any consents buffered by an
        // earlier run are sent right away.
        updateConsentBuffer()
    }

    /**
     * Every option is applied only when present; null options leave all defaults untouched.
     */
    private fun processOptions(options: UserOptions?) {
        // a controller id passed by the caller takes precedence over the stored one
        val controllerId = options?.controllerId
        if (!controllerId.isNullOrBlank()) {
            initialControllerId = controllerId
            // A caller id fills both fields, so clearOnNewSettingsId can later restore it as the
            // active id.
            activeControllerId = controllerId
        } else {
            val storedControllerId = storageInstance.getControllerId()
            if (!storedControllerId.isNullOrBlank()) {
                // A stored id becomes active but not initial, so a settings id change later resets
                // the active id to empty.
                activeControllerId = storedControllerId
            }
        }

        // override some default values from the caller if they are different from empty strings
        val defaultLanguage = options?.defaultLanguage
        if (!defaultLanguage.isNullOrBlank()) {
            jsonFileLanguage = defaultLanguage
        }
        val version = options?.version
        if (!version.isNullOrBlank()) {
            jsonFileVersion = version
        }

        options?.debugMode?.let {
            logger.isDebugMode = it
        }

        options?.predefinedUI?.let {
            isPredefinedUIEnabled = it
            if (it) {
                // The view is created only when predefinedUI is true; false still records the flag
                // but leaves the lateinit field unassigned.
                usercentricsViewInstance = UsercentricsView()
            }
        }

        options?.noCache?.let {
            noCacheFlag = it
        }
    }

    /**
     * Storage belongs to one settings id. For example, stored "A" and new "B" clears storage and
     * resets activeControllerId to initialControllerId, which is empty unless options gave one.
     */
    private fun clearOnNewSettingsId(settingsId: String) {
        if (settingsId != storageInstance.getSettingsId()) {
            storageInstance.clear()
            activeControllerId = initialControllerId
        }
    }

    // periodically retries sending the buffered consents
    private fun createRetryTimer(interval: Long): RetryTimer {
        // Each tick rereads the buffer from storage, so entries saved since the last run are
        // picked up too.
        return RetryTimer(interval) {
            updateConsentBuffer()
            true
        }
    }

    /**
     * Returns null when the stored buffer is an empty string or when tryToParse yields null;
     * otherwise a mutable copy whose iteration follows insertion order, so keys[0] is the first
     * stored entry.
     */
    private fun getConsentsMap(): MutableMap<Double, DataTransferObject>? {
        val json = Json(JsonConfiguration.Stable)
        val consentBuffer = storageInstance.getConsentBuffer()
        if (consentBuffer != "") {
            return tryToParse(
                json,
                MapSerializer(Double.serializer(), DataTransferObject.serializer()),
                consentBuffer,
                logger
            )?.toMutableMap()
        }
        return null
    }

    // sends the oldest buffered consent and continues with the next one once it was saved
    private fun sendConsentAndUpdate(dataTransferObject: DataTransferObject, storedConsents: MutableMap<Double, DataTransferObject>) {
        // Keys are snapshotted before the save so keys[0] still names the entry that was passed
        // in; both callers pass the first entry.
        var keys = storedConsents.keys.toList()
        consentsApi.saveConsents(SaveConsentsData(dataTransferObject, null)) {
            // Storage is rewritten after each successful save, so an interrupted chain loses at
            // most the entry in flight and the next timer tick resumes from storage.
            storedConsents.remove(keys[0])
            storageInstance.setConsentBuffer(storedConsents)
            keys = storedConsents.keys.toList()
            if (storedConsents.isNotEmpty()) {
                storedConsents[keys[0]]?.let {
                    sendConsentAndUpdate(it, storedConsents)
                }
            } else {
                // Stops the periodic retry once nothing is left; the chain only advances inside
                // the save callback.
                retryTimer.cancel()
            }
        }
    }

    private fun updateConsentBuffer() {
        // No buffer or an unparsable one ends here silently.
        val consentsMap = getConsentsMap() ?: return
        val keys = consentsMap.keys.toList()
        if (keys.isNotEmpty()) {
            consentsMap[keys[0]]?.let {
                sendConsentAndUpdate(it, consentsMap)
            }
        }
    }

    /**
     * The third parameter receives the version-change flag from the internal getViewToShow, so it
     * forces the first layer whenever that flag is true.
     */
    private fun resolveInitialView(skipViewAcceptAll: Boolean, isFirstVisit: Boolean, refreshLayer: Boolean): InitialUIValues {

        val initialUIValues = InitialUIValues(InitialView.NONE, resolveUIVariant())

        val isCCPAEnabled = settingsInstance.isCCPAEnabled()
        val ccpaShowOnPageLoad = settingsInstance.getSettings().ccpa?.showOnPageLoad ?: false
        // When CCPA is off this is always true once the early return below has passed, so
        // page-load display then depends only on isFirstVisit.
        val showViewWhenSkippingFirstLayer = if (isCCPAEnabled) { ccpaShowOnPageLoad } else { !skipViewAcceptAll }

        // Never show any view if skipViewAcceptAll is true
        if (skipViewAcceptAll) {
            initialUIValues.initialLayer = InitialView.NONE
            return initialUIValues
        }

        // We show the view on a page load if isFirstVisit and showViewWhenSkippingFirstLayer are true
        val shouldShowOnPageLoad = isFirstVisit && showViewWhenSkippingFirstLayer

        // Example: CCPA on, showOnPageLoad false and no user action gives false; CCPA off and no
        // user action gives true, so a user who never chose sees the first layer.
        val shouldShowOnMissingDecisions = if (isCCPAEnabled) {
            // when the user has not performed any action yet
            !(storageInstance.fetchUserActionPerformed()) && ccpaShowOnPageLoad
        } else {
            // when the user has not performed any action yet
            !(storageInstance.fetchUserActionPerformed())
        }

        val shouldShowFirstLayerOnNonDisclosedVendors =
            settingsInstance.isTCFEnabled() && tcfInstance.selectedVendorsIncludeNonDisclosed

        val showFirstLayerForCCPAUser = isCCPAEnabled && ccpaInstance.shouldShowFirstLayer()

        // Any one reason is enough. Example: CCPA off, returning visit, action already performed,
        // TCF off and refreshLayer false gives NONE; the same with no action performed gives
        // FIRST_LAYER.
        if (shouldShowOnPageLoad || refreshLayer || shouldShowOnMissingDecisions || shouldShowFirstLayerOnNonDisclosedVendors || showFirstLayerForCCPAUser) {
            initialUIValues.initialLayer = InitialView.FIRST_LAYER
        } else {
            initialUIValues.initialLayer = InitialView.NONE
        }
        return initialUIValues
    }

    /**
     * CCPA takes precedence over TCF, and TCF over the default variant.
     */
    private fun resolveUIVariant(): UIVariant {
        val isCCPAEnabled = settingsInstance.isCCPAEnabled()
        val isGDPREnabled = settingsInstance.isTCFEnabled()

        if (isCCPAEnabled) {
            // California only when no region is configured
            val regionSetting = settingsInstance.getSettings().ccpa?.region ?: CCPARegion.US_CA_ONLY
            val isUSAEnabled = locationInstance.isUserInUS() && regionSetting == CCPARegion.US
            val isCAEnabled = locationInstance.isUserInCalifornia() && regionSetting == CCPARegion.US_CA_ONLY
            // Example: region US_CA_ONLY and a user outside California falls through to TCF or
            // DEFAULT even though CCPA is enabled.
            if (isUSAEnabled || isCAEnabled) { return UIVariant.CCPA }
        }
        // The TCF check is used here as the GDPR switch.
        return if (isGDPREnabled) { UIVariant.TCF } else { UIVariant.DEFAULT }
    }

    /**
     * Order is settings, then CCPA or TCF setup, then the session restore or the event dispatcher,
     * and only then view resolution, which is what finally calls the callback.
     */
    internal fun initSettingsCallback(
        refreshLayer: Boolean,
        callback: (InitialUIValues) -> Unit,
        onFailure: OnFailure = { logger.error(it.message, it.cause) }
    ) {
        // CCPA is checked first, so when both CCPA and TCF are enabled only CCPA is initialised;
        // getSettings().ccpa is expected to be present whenever CCPA is enabled.
        if (settingsInstance.isCCPAEnabled()) {
            ccpaInstance.initialize(settingsInstance.getSettings().ccpa!!)
        } else if (settingsInstance.isTCFEnabled()) {
            // TCF has to be ready before the settings callback runs
            tcfInstance.initialize({
                restoreOrInitEvents(refreshLayer, callback, onFailure)
            }, onFailure)
            // Returns so restoreOrInitEvents runs once, from the TCF callback, and not also below.
            return
        }
        restoreOrInitEvents(refreshLayer, callback, onFailure)
    }

    private fun restoreOrInitEvents(
        refreshLayer: Boolean,
        callback: (InitialUIValues) -> Unit,
        onFailure: OnFailure
    ) {
        // The session is restored before the view is resolved, so the decision sees the restored
        // consents. Both branches initialise the event dispatcher first.
        if (refreshLayer) {
            // Read before the restore, which stores the served settings version.
            val versionChanged = settingsInstance.shouldShowFirstLayerOnVersionChange()
            // A missing data-exchange list is treated as empty rather than skipping dispatcher
            // setup.
            eventDispatcherInstance.init(settingsInstance.getDataExchangeSettings() ?: emptyList())
            dataFacadeInstance.restoreUserSession(activeControllerId, {
                getViewToShow(versionChanged, callback, onFailure)
            }, onFailure)
        } else {
            val firstVisit = settingsInstance.shouldShowFirstLayerOnVersionChange()
            eventDispatcherInstance.init(settingsInstance.getDataExchangeSettings() ?: emptyList())
            // Without a refresh no session restore runs; the version-change flag is passed
            // straight to the view decision.
            getViewToShow(firstVisit, callback, onFailure)
        }
    }

    /**
     * Shared by initialize, restoreUserSession and resetUserSession; firstVisit here is the
     * version-change flag, not the stored first-visit marker.
     */
    internal fun getViewToShow(
        firstVisit: Boolean,
        viewCallback: OnInitialUIValuesAvailable,
        onFailure: OnFailure = { logger.error(it.message, it.cause) }
    ) {
        // For the TCF variant the caller is only notified after TCF records the UI as open or
        // closed, matching the chosen layer.
        val callback = { initialValues: InitialUIValues ->
            if (initialValues.variant == UIVariant.TCF) {
                if (initialValues.initialLayer == InitialView.FIRST_LAYER) {
                    tcfInstance.setUIAsOpen({ viewCallback(initialValues) }, onFailure)
                } else {
                    tcfInstance.setUIAsClosed({ viewCallback(initialValues) }, onFailure)
                }
            } else {
                viewCallback(initialValues)
            }
        }
        // Captured before the asynchronous settings call, so it reflects storage as it was on
        // entry; it becomes the isFirstVisit argument below.
        val isNotUsercentricsRelatedStorageAvailable = !storageInstance.settingsExist()

        settingsInstance.shouldAcceptAllImplicitlyOnInit({ shouldAcceptAll: Boolean ->
            val initialUIValues = resolveInitialView(shouldAcceptAll, isNotUsercentricsRelatedStorageAvailable, firstVisit)
            if (shouldAcceptAll) {
                // This resolves to the overload taking a ConsentType, which checks isInitialized
                // and marks the user action as performed before the caller is notified.
                acceptAllServices(ConsentType.IMPLICIT, { callback(initialUIValues) }, onFailure)
            } else {
                callback(initialUIValues)
            }
        }, onFailure)
    }

    /**
     * Public variant that chooses the data-facade action itself. Both flags are read before the
     * asynchronous location check so they reflect state at call time.
     */
    fun getViewToShow(
        callback: (InitialUIValues) -> Unit,
        onFailure: (UCError) -> Unit = { logger.error(it.message, it.cause) }
    ) {
        val isFirstTimePageVisit = storageInstance.isFirstTimePageVisit()
        val shouldShowFirstLayerOnVersionChange = settingsInstance.shouldShowFirstLayerOnVersionChange()

        locationInstance.shouldAcceptAllImplicitly(settingsInstance.getSettings().acceptAllImplicitlyOutsideEU) { shouldAcceptAllImplicitly ->
            if (isFirstTimePageVisit) {
                if (shouldAcceptAllImplicitly) {
                    // First visit with implicit acceptance: every service is set to TRUE and saved
                    // as an implicit NON_EU_REGION action before the view is resolved.
                    dataFacadeInstance.execute(
                        activeControllerId,
                        settingsInstance.updateServicesWithConsent(settingsInstance.getServices(), ConsentStatus.TRUE),
                        ConsentAction.NON_EU_REGION,
                        ConsentType.IMPLICIT
                    ) {
                        isInitialized = true
                        // shouldAcceptAllImplicitly is true here, so resolveInitialView always
                        // returns NONE for the layer.
                        val initialValues = resolveInitialView(
                            shouldAcceptAllImplicitly,
                            isFirstTimePageVisit,
                            shouldShowFirstLayerOnVersionChange
                        )
                        if (initialValues.variant == UIVariant.TCF) {
                            if (initialValues.initialLayer == InitialView.FIRST_LAYER) {
                                tcfInstance.setUIAsOpen({ callback(initialValues) }, onFailure)
                            } else {
                                tcfInstance.setUIAsClosed({ callback(initialValues) }, onFailure)
                            }
                        } else {
                            callback(initialValues)
                        }
                    }
                } else {
                    // First visit without implicit acceptance saves the services as they are, as
                    // an implicit INITIAL_PAGE_LOAD action.
                    dataFacadeInstance.execute(
                        activeControllerId,
                        settingsInstance.getServices(),
                        ConsentAction.INITIAL_PAGE_LOAD,
                        ConsentType.IMPLICIT
                    ) {
                        isInitialized = true
                        val initialValues = resolveInitialView(
                            shouldAcceptAllImplicitly,
                            isFirstTimePageVisit,
                            shouldShowFirstLayerOnVersionChange
                        )
                        if (initialValues.variant == UIVariant.TCF) {
                            if (initialValues.initialLayer == InitialView.FIRST_LAYER) {
                                tcfInstance.setUIAsOpen({ callback(initialValues) }, onFailure)
                            } else {
                                tcfInstance.setUIAsClosed({ callback(initialValues) }, onFailure)
                            }
                        } else {
                            callback(initialValues)
                        }
                    }
                }
            } else {
                // A returning visit saves nothing new; it merges stored settings for the active
                // controller before resolving the view.
                dataFacadeInstance.mergeSettingsFromStorage(activeControllerId) {
                    isInitialized = true
                    val initialValues = resolveInitialView(
                        shouldAcceptAllImplicitly,
                        isFirstTimePageVisit,
                        shouldShowFirstLayerOnVersionChange
                    )
                    if (initialValues.variant == UIVariant.TCF) {
                        if (initialValues.initialLayer == InitialView.FIRST_LAYER) {
                            tcfInstance.setUIAsOpen({ callback(initialValues) }, onFailure)
                        } else {
                            tcfInstance.setUIAsClosed({ callback(initialValues) }, onFailure)
                        }
                    } else {
                        callback(initialValues)
                    }
                }
            }
        }
    }

    /**
     * Unlike the overload taking a ConsentType, this one neither checks isInitialized nor marks a
     * user action; onFailure is forwarded to execute.
     */
    fun acceptAllServices(
        callback: () -> Unit,
        onFailure: (UCError) -> Unit = { logger.error(it.message, it.cause) }
    ) {
        dataFacadeInstance.execute(
            activeControllerId,
            settingsInstance.updateServicesWithConsent(settingsInstance.getServices(), ConsentStatus.TRUE),
            ConsentAction.ACCEPT_ALL_SERVICES,
            ConsentType.EXPLICIT,
            onFailure,
            callback
        )
    }

    /**
     * Uses getServicesFromCategory and the ACCEPT_ALL_SERVICES action, whereas the ConsentType
     * overload looks up the category by slug, fails on an unknown slug and saves as
     * UPDATE_SERVICES.
     */
    fun acceptAllServicesInCategory(
        categorySlug: String,
        callback: () -> Unit,
        onFailure: (UCError) -> Unit = { logger.error(it.message, it.cause) }
    ) {
        dataFacadeInstance.execute(
            activeControllerId,
            settingsInstance.updateServicesWithConsent(
                settingsInstance.getServicesFromCategory(categorySlug),
                ConsentStatus.TRUE
            ),
            ConsentAction.ACCEPT_ALL_SERVICES,
            ConsentType.EXPLICIT,
            onFailure,
            callback
        )
    }

    /**
     * Same flow as acceptAllServices above with every service set to FALSE and the
     * DENY_ALL_SERVICES action.
     */
    fun denyAllServices(
        callback: () -> Unit,
        onFailure: (UCError) -> Unit = { logger.error(it.message, it.cause) }
    ) {
        dataFacadeInstance.execute(
            activeControllerId,
            settingsInstance.updateServicesWithConsent(settingsInstance.getServices(), ConsentStatus.FALSE),
            ConsentAction.DENY_ALL_SERVICES,
            ConsentType.EXPLICIT,
            onFailure,
            callback
        )
    }

    /**
     * Counterpart of the category accept above, setting the category's services to FALSE under
     * DENY_ALL_SERVICES.
     */
    fun denyAllServicesInCategory(
        categorySlug: String,
        callback: () -> Unit,
        onFailure: (UCError) -> Unit = { logger.error(it.message, it.cause) }
    ) {
        dataFacadeInstance.execute(
            activeControllerId,
            settingsInstance.updateServicesWithConsent(
                settingsInstance.getServicesFromCategory(categorySlug),
                ConsentStatus.FALSE
            ),
            ConsentAction.DENY_ALL_SERVICES,
            ConsentType.EXPLICIT,
            onFailure,
            callback
        )
    }

    /**
     * Only replaces this field; objects built in init keep the storage they received.
     */
    internal fun setStorage(newStorage: DeviceStorage) { storageInstance = newStorage }

    fun getTCFData(): TCFData {
        return tcfInstance.getTCFData()
    }

    fun getUSPData(): CCPAData {
        // When no CCPA data is stored, a value carrying only the CCPA version and null for the
        // other three fields is returned.
        return ccpaInstance.getCCPAData() ?: CCPAData(ccpaInstance.getCcpaVersion(), null, null, null)
    }

    /**
     * Clears storage on a settings id change first, then resolves the language, loads settings and
     * runs initSettingsCallback; the caller's callback fires only after view resolution.
     */
    fun initialize(
        callback: OnInitialUIValuesAvailable,
        onFailure: OnFailure = { logger.error(it.message, it.cause) },
    ) {
        clearOnNewSettingsId(settingsId)

        logger.debug("ControllerId: $activeControllerId")

        // The resolved language replaces jsonFileLanguage before settings load, so later
        // changeLanguage calls compare against it.
        val initializeWithLanguage = { language: String ->
            jsonFileLanguage = language
            settingsInstance.initSettings(
                settingsId,
                jsonFileVersion,
                language,
                // A blank active controller id is sent as null, so a new one is generated.
                controllerId = activeControllerId.ifBlank { null },
                callback = {
                    isInitialized = true
                    initSettingsCallback(activeControllerId.isNotBlank(), callback, onFailure)
                },
                onError = onFailure
            )
        }

        // The configured language is only a hint; the language handed to initializeWithLanguage is
        // what gets loaded.
        languageInstance.resolveLanguage(
            settingsId,
            jsonFileVersion,
            jsonFileLanguage,
            initializeWithLanguage,
            onFailure
        )
    }

    /**
     * Reloads settings in the new language and rebuilds them from stored consents, so choices
     * already made survive the switch.
     */
    fun changeLanguage(
        language: String,
        callback: () -> Unit,
        onFailure: OnFailure = { logger.error(it.message, it.cause) }
    ) {
        if (!isInitialized) {
            return onFailure(UCError("The UsercentricsSDK *must* be initialized before calling any method", IllegalStateException()))
        }
        if (!shouldChangeLanguage(language)) {
            // Returns without reloading both when the language is already active and when it is
            // not among the available languages.
            return callback()
        }
        jsonFileLanguage = language
        // jsonFileLanguage is updated before the reload, so a failed reload still leaves the new
        // code recorded.
        settingsInstance.initSettings(
            settingsId,
            jsonFileVersion,
            language,
            // The reloaded settings keep the current controller id.
            controllerId = activeControllerId.ifBlank { settingsInstance.getControllerId() },
            callback = {
                val mergedServicesAndSettingsFromStorage = dataFacadeInstance.getMergedServicesAndSettingsFromStorage()
                val mergedSettings = mergedServicesAndSettingsFromStorage.mergedSettings
                val mergedServices = mergedServicesAndSettingsFromStorage.mergedServices

                // Rebuild the settings so the stored services land in their categories
                settingsInstance.setSettings(ExtendedSettings(
                    mergedSettings.acceptAllImplicitlyOutsideEU,
                    settingsInstance.mergeServicesIntoExistingCategories(mergedServices),
                    mergedSettings.ccpa,
                    mergedSettings.ccpaui,
                    mergedSettings.controllerId,
                    mergedSettings.dataExchangeSettings,
                    mergedSettings.id,
                    mergedSettings.isTcfEnabled,
                    mergedSettings.showFirstLayerOnVersionChange,
                    mergedSettings.tcf,
                    mergedSettings.tcfui,
                    mergedSettings.ui,
                    mergedSettings.version
                ))
                storageInstance.saveSettings(storageInstance.mapStorageSettings(mergedSettings, mergedServices))

                if (settingsInstance.isTCFEnabled()) {
                    // In TCF mode the caller is notified only after TCF has also switched
                    // language.
                    tcfInstance.changeLanguage(language, { callback() }, onFailure)
                } else {
                    callback()
                }
            },
            onError = onFailure
        )
    }

    /**
     * Example: current "en" with available ["en","de"]: "de" returns true, "en" and "fr" return
     * false; when both ui and tcfui are null the list is empty and this is always false.
     */
    private fun shouldChangeLanguage(languageCode: String): Boolean {
        val ui = settingsInstance.getBaseSettings().ui
        val tcfui = settingsInstance.getBaseSettings().tcfui
        // The general UI languages win; TCF UI languages are used only when ui is null.
        val availableLanguages = ui?.let { ui.language.available } ?: tcfui?.let { tcfui.language.available } ?: listOf()
        return languageCode != jsonFileLanguage &&
            availableLanguages.contains(languageCode)
    }

    /**
     * Only services named in the decisions are touched; their consents are applied by
     * settingsInstance before saving.
     */
    fun updateServices(
        decisions: List<UserDecision>,
        consentType: ConsentType = ConsentType.EXPLICIT,
        callback: () -> Unit,
        onFailure: OnFailure = { logger.error(it.message, it.cause) }
    ) {
        if (!isInitialized) {
            return onFailure(UCError("The UsercentricsSDK *must* be initialized before calling any method", IllegalStateException()))
        }
        val ids: List<String> = decisions.map { item -> item.serviceId }
        val services = settingsInstance.getServicesByIds(ids)
        val updatedServices = settingsInstance.updateServicesWithConsents(services, decisions)

        // When no service comes back updated, nothing is saved and the user action is not marked,
        // but the callback still fires.
        if (updatedServices.isNotEmpty()) {
            dataFacadeInstance.execute(
                activeControllerId, updatedServices, ConsentAction.UPDATE_SERVICES, consentType
            ) {
                // Marking the action makes resolveInitialView stop showing the first layer for
                // missing decisions on later loads.
                storageInstance.setUserActionPerformed(true)
                callback()
            }
        } else {
            callback()
        }
    }

    /**
     * Rejects calls before initialisation, then saves every service as TRUE with the given consent
     * type and marks the user action.
     */
    fun acceptAllServices(
        consentType: ConsentType = ConsentType.EXPLICIT,
        callback: () -> Unit,
        onFailure: OnFailure = { logger.error(it.message, it.cause) }
    ) {
        if (!isInitialized) return onFailure(UCError("The UsercentricsSDK *must* be initialized before calling any method", IllegalStateException()))

        val serviceUpdates = settingsInstance.updateServicesWithConsent(settingsInstance.getServices(), ConsentStatus.TRUE)
        dataFacadeInstance.execute(
            activeControllerId, serviceUpdates, ConsentAction.ACCEPT_ALL_SERVICES, consentType
        ) {
            storageInstance.setUserActionPerformed(true)
            callback()
        }
    }
    /**
     * Mirror of the accept-all overload above with every service set to FALSE under
     * DENY_ALL_SERVICES.
     */
    fun denyAllServices(
            consentType: ConsentType = ConsentType.EXPLICIT,
            callback: () -> Unit,
            onFailure: OnFailure = { logger.error(it.message, it.cause) }
    ) {
        if (!isInitialized) return onFailure(UCError("The UsercentricsSDK *must* be initialized before calling any method", IllegalStateException()))

        val serviceUpdates = settingsInstance.updateServicesWithConsent(settingsInstance.getServices(), ConsentStatus.FALSE)
        dataFacadeInstance.execute(
                activeControllerId, serviceUpdates, ConsentAction.DENY_ALL_SERVICES, consentType
        ) {
            storageInstance.setUserActionPerformed(true)
            callback()
        }
    }

    /**
     * Saves under UPDATE_SERVICES, so only the category's services change and the action is
     * recorded as an update rather than an accept-all.
     */
    fun acceptAllServicesInCategory(
        categorySlug: String,
        consentType: ConsentType = ConsentType.EXPLICIT,
        callback: () -> Unit,
        onFailure: OnFailure = { logger.error(it.message, it.cause) }
    ) {
        if (!isInitialized) return onFailure(UCError("The UsercentricsSDK *must* be initialized before calling any method", IllegalStateException()))

        // An unknown slug ends in onFailure without saving anything.
        val category = settingsInstance.getCategoryBySlug(categorySlug)
            ?: return onFailure(UCError("No category was found for the given slug", IllegalArgumentException()))
        val serviceUpdates = settingsInstance.updateServicesWithConsent(category.services, ConsentStatus.TRUE)
        dataFacadeInstance.execute(
            activeControllerId, serviceUpdates, ConsentAction.UPDATE_SERVICES, consentType
        ) {
            storageInstance.setUserActionPerformed(true)
            callback()
        }
    }

    /**
     * Mirror of acceptAllServicesInCategory above, setting the found category's services to FALSE.
     */
    fun denyAllServicesInCategory(
        categorySlug: String,
        consentType: ConsentType = ConsentType.EXPLICIT,
        callback: () -> Unit,
        onFailure: OnFailure = { logger.error(it.message, it.cause) }
    ) {
        if (!isInitialized) return onFailure(UCError("The UsercentricsSDK *must* be initialized before calling any method", IllegalStateException()))

        val category = settingsInstance.getCategoryBySlug(categorySlug)
            ?: return onFailure(UCError("No category was found for the given slug", IllegalArgumentException()))
        val serviceUpdates = settingsInstance.updateServicesWithConsent(category.services, ConsentStatus.FALSE)
        dataFacadeInstance.execute(
            activeControllerId, serviceUpdates, ConsentAction.UPDATE_SERVICES, consentType
        ) {
            storageInstance.setUserActionPerformed(true)
            callback()
        }
    }

    /**
     * Does not check isInitialized; it requires CCPA to be enabled in the loaded settings instead.
     */
    fun saveOptOutForCcpa(
        isOptedOut: Boolean,
        consentType: ConsentType = ConsentType.EXPLICIT,
        callback: () -> Unit,
        onFailure: OnFailure = { logger.error(it.message, it.cause) }
    ) {
        if (!settingsInstance.isCCPAEnabled()) {
            return onFailure(UCError("CCPA is missing in setting", IllegalStateException()))
        }
        // nothing to save when the stored choice is the same
        if (ccpaInstance.isOptedOut() != null && ccpaInstance.isOptedOut() == isOptedOut) {
            // Example: stored opt-out true and isOptedOut true returns immediately; with no stored
            // choice (null) the save always runs.
            return callback()
        }
        // The CCPA storage is written before the consent string is read, so the string sent to
        // execute already reflects the new choice.
        ccpaInstance.setCcpaStorage(isOptedOut)
        // Opting out denies every service; opting in accepts every service.
        val consentStatus = if (isOptedOut) ConsentStatus.FALSE else ConsentStatus.TRUE
        val consentAction = if (isOptedOut) ConsentAction.DENY_ALL_SERVICES else ConsentAction.ACCEPT_ALL_SERVICES
        val ccpaDataAsString = ccpaInstance.getCCPADataAsString()
        val serviceUpdates = settingsInstance.updateServicesWithConsent(settingsInstance.getServices(), consentStatus)
        dataFacadeInstance.execute(
            activeControllerId, serviceUpdates, consentAction, consentType, GraphQLConsentString(ccpaDataAsString, null)
        ) {
            storageInstance.setUserActionPerformed(true)
            callback()
        }
    }

    /**
     * Succeeds only when TCF is enabled and the predefined UI is off. Example: TCF on with
     * predefinedUI true reaches onFailure even after initialisation.
     */
    fun setCMPID(
            id: String,
            onSuccess: () -> Unit,
            onFailure: OnFailure = { logger.error(it.message, it.cause) }
    ) {
        if (!isInitialized) return onFailure(UCError("The UsercentricsSDK *must* be initialized before calling any method", IllegalStateException()))

        val tcfEnabled = settingsInstance.isTCFEnabled() && !isPredefinedUIEnabled
        return if (tcfEnabled) {
            storageInstance.setCMPID(id)
            onSuccess()
        } else {
            onFailure(UCError("To set the CMP ID you *must* pass the predefinedUI Option as false and have the TCF settings enabled", IllegalStateException()))
        }
    }

    /**
     * These TCF pass-throughs do not check isInitialized; the TCF instance handles the decision
     * and its callbacks.
     */
    fun denyAllForTCF(fromLayer: TCF_DECISION_UI_LAYER, onSuccess: () -> Unit, onFailure: OnFailure) {
        tcfInstance.denyAllDisclosed(fromLayer, onSuccess, onFailure)
    }
    fun acceptAllForTCF(fromLayer: TCF_DECISION_UI_LAYER, onSuccess: () -> Unit, onFailure: OnFailure) {
        tcfInstance.acceptAllDisclosed(fromLayer, onSuccess, onFailure)
    }
    fun updateChoicesForTCF(
        decisions: TCFUserDecisions,
        fromLayer: TCF_DECISION_UI_LAYER,
        onSuccess: () -> Unit,
        onFailure: OnFailure
    ) {
        tcfInstance.updateChoices(decisions, fromLayer, onSuccess, onFailure)
    }

    fun setTCFUIAsOpen(onSuccess: () -> Unit, onFailure: OnFailure) {
        tcfInstance.setUIAsOpen(onSuccess, onFailure)
    }
    fun setTCFUIAsClosed(onSuccess: () -> Unit, onFailure: OnFailure) {
        tcfInstance.setUIAsClosed(onSuccess, onFailure)
    }

    /**
     * Returns the active id, or the id held by settings when none is active; before initialisation
     * it logs an error and returns null.
     */
    fun getControllerId(): String? {
        if (isInitialized) {
            return activeControllerId.ifBlank {
                settingsInstance.getControllerId()
            }
        }
        logger.error("The UsercentricsSDK *must* be initialized before calling any method", IllegalStateException())
        return null
    }

    /**
     * Switches to the given controller id, reloads settings for it, restores the stored session
     * and then resolves the view.
     */
    fun restoreUserSession(
        controllerId: String,
        callback: (InitialUIValues) -> Unit,
        onFailure: OnFailure = { logger.error(it.message, it.cause) }
    ) {
        logger.debug("Calling restoreUserSession with $controllerId")

        // The caller-supplied initial id wins; otherwise the currently active id is the one
        // compared against.
        val previousControllerId = initialControllerId.ifBlank { activeControllerId }
        // Set active controllerId
        activeControllerId = controllerId
        settingsInstance.setControllerId(controllerId)

        // Clean any user-related storage if the controllerId is different than the previous one
        if (!previousControllerId.isBlank() && controllerId != previousControllerId) {
            storageInstance.clear()
            settingsInstance.resetInstance()
        }

        settingsInstance.initSettings(
            settingsId,
            jsonFileVersion,
            jsonFileLanguage,
            controllerId,
            {
                // The dispatcher is initialised before the restore so events from the restore use
                // the reloaded data-exchange settings.
                eventDispatcherInstance.init(settingsInstance.getDataExchangeSettings() ?: listOf())
                // Read before the restore, matching restoreOrInitEvents, since the restore stores
                // the served settings version.
                val versionChanged = settingsInstance.shouldShowFirstLayerOnVersionChange()
                dataFacadeInstance.restoreUserSession(controllerId, {
                    getViewToShow(versionChanged, callback, onFailure)
                }, onFailure)
            },
            onFailure
        )
    }

    /**
     * Drops the current user completely: no active id, cleared storage and reset settings, then
     * settings are reloaded without a controller id.
     */
    fun resetUserSession(
        callback: (InitialUIValues) -> Unit,
        onFailure: OnFailure = { logger.error(it.message, it.cause) }
    ) {
        logger.debug("Calling resetUserSession")

        // Set active controllerId to an empty state
        activeControllerId = ""

        // Clean any user-related storage
        storageInstance.clear()

        // Reset before initSettings so the reload does not reuse state from the previous user.
        settingsInstance.resetInstance()
        settingsInstance.initSettings(
            settingsId,
            jsonFileVersion,
            jsonFileLanguage,
            callback = {
                val firstVisit = settingsInstance.shouldShowFirstLayerOnVersionChange()
                eventDispatcherInstance.init(settingsInstance.getDataExchangeSettings() ?: emptyList())
                this.getViewToShow(firstVisit, callback, onFailure)
            },
            onError = onFailure
        )
    }

    fun getCategories(): List<Category>? {
        if (isInitialized) {
            // The category returned by removeNoneCategory's filtering is dropped from the list
            // handed to callers.
            return settingsInstance.removeNoneCategory(settingsInstance.getCategories())
        }
        logger.error("The UsercentricsSDK *must* be initialized before calling any method", IllegalStateException())
        return null
    }

    /**
     * Returns the base settings; getExtendedSettings below returns the full extended object.
     */
    fun getSettings(): Settings? {
        if (isInitialized) {
            return settingsInstance.getBaseSettings()
        }
        logger.error("The UsercentricsSDK *must* be initialized before calling any method", IllegalStateException())
        return null
    }

    fun getExtendedSettings(): ExtendedSettings? {
        if (isInitialized) {
            return settingsInstance.getSettings()
        }
        logger.error("The UsercentricsSDK *must* be initialized before calling any method", IllegalStateException())
        return null
    }

    fun getServices(): List<Service>? {
        if (isInitialized) {
            return settingsInstance.getServices()
        }
        logger.error("The UsercentricsSDK *must* be initialized before calling any method", IllegalStateException())
        return null
    }

    /**
     * Works before initialisation because the manager exists from construction.
     */
    fun subscribeEvent(eventName: String, action: (Event) -> Unit) {
        eventManager.register(eventName, action)
    }

    /**
     * Returns a view only when initialised and built with predefinedUI true; otherwise it logs
     * which condition failed and returns null.
     */
    fun getPredefinedUI(assets: CustomAssets?, dismissView : () -> Unit): MainViewController? {
        if (isInitialized) {
            if (isPredefinedUIEnabled) {
                // The view is initialised on every call with the current variant, so a variant
                // change after settings reload is picked up.
                usercentricsViewInstance.initialize(this, resolveUIVariant())
                val savedFonts = assets?.customFontRegular
                val fonts = assets?.customFontBold
                // Custom fonts are used only as a pair: if either the regular or the bold font is
                // missing, no font map is passed.
                val fontsMap = if (savedFonts != null && fonts != null) {
                    mapOf(
                            "Regular" to savedFonts,
                            "Bold" to fonts
                    )
                } else {
                    null
                }
                // The context stored at construction is passed on as is, including a non-Android
                // value such as the empty string from the secondary constructor.
                return usercentricsViewInstance.getView(
                        context,
                        fontsMap,
                        dismissView
                )
            } else {
                logger.error("To use the Usercentrics Predefined UI you *must* pass the predefinedUI Option", IllegalStateException())
            }
        } else {
            logger.error("The UsercentricsSDK *must* be initialized before calling any method", IllegalStateException())
        }
        return null
    }

    /** DEVELOPER HELPERS **/

    fun setLoggerDelegate(delegate: UsercentricsLoggerDelegate?) {
        // Passing null installs a delegate whose debug, warning and error handlers are the no-op
        // ones, so logging is switched off rather than left unset.
        logger.logger = delegate ?: UsercentricsLoggerDelegate(NoOpLogDebug, NoOpLogWarning, NoOpLogError)
    }
}
