/*
 * Acts as the app's process-wide holder: it starts consent handling, analytics, crash reporting
 * and remote configuration, and it builds every backend service lazily around one shared OkHttp
 * client. onCreate must run first because it sets the version that later services and tracking
 * events read, and then it starts the frameworks in a fixed order. Each service getter locks the
 * application instance, so nested getters, such as trackingService calling
 * shipmentTrackingService, take the same lock again on the same thread and do not block. Tracking
 * calls check the consent helper on every call, so a change of consent applies at once.
 */
package de.dallera.app

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.StrictMode
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.usercentrics.sdk.models.settings.Service

import de.dallera.app.error.ServerErrorActivity
import de.dallera.app.services.AccountService
import de.dallera.app.services.AddressService
import de.dallera.app.services.DI
import de.dallera.app.services.EDLService
import de.dallera.app.services.KillService
import de.dallera.app.services.LifecycleHandler
import de.dallera.app.services.Login.LoginService
import de.dallera.app.services.NewsService
import de.dallera.app.services.ParcelLabelService
import de.dallera.app.services.PermissionService
import de.dallera.app.services.PricingService
import de.dallera.app.services.RemoteConfigService
import de.dallera.app.services.ServerFailureRequest
import de.dallera.app.services.ShipmentTrackingService
import de.dallera.app.services.ShopsService
import de.dallera.app.services.StorageService
import de.dallera.app.services.TrackingItemsStorageService
import de.dallera.app.services.TrackingService
import de.dallera.app.services.TrackingServiceApiV2Impl
import de.dallera.app.services.TrackingServiceSignOnSwitchImpl
import de.dallera.app.services.notifications.NotificationService
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.enableTls12OnPreLollipop
import de.dallera.app.usercentrics.ConsentService
import de.dallera.app.usercentrics.UsercentricsUtil
import de.dallera.app.util.RemoteConfigKey
import de.dallera.app.widgets.rating.AppRater

import androidx.multidex.MultiDexApplication

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.OkHttpClient

import u.a.a.e
import u.a.a.f
import u.a.a.j_2
import u.a.a.k_2

class HermesApplication : MultiDexApplication() {

    /**
     * Only stored and read through setWasReturnedFromBackground and wasReturnedFromBackground;
     * nothing in this class sets it on its own.
     */
    private var returnedFromBackground = false
    /**
     * Stays "0.0.0" until retrieveVersionNumber runs in onCreate, so anything that reads it
     * earlier gets that placeholder.
     */
    var version = "0.0.0"
        private set
    var versionPlusBuilderNumber: String? = null
        private set

    /**
     * Each backing field is null until its getter first runs and is never reset, so each service
     * is built at most once per process.
     */
    private var _loginService: LoginService? = null
    private var _accountService: AccountService? = null
    private var _trackingService: TrackingService? = null
    private var _shipmentTrackingService: ShipmentTrackingService? = null
    private var _edlService: EDLService? = null
    private var _pricingService: PricingService? = null
    private var _addressService: AddressService? = null
    private var _parcelLabelService: ParcelLabelService? = null
    private var _trackingItemsStorageService: TrackingItemsStorageService? = null
    private var _notificationService: NotificationService? = null
    private var _permissionService: PermissionService? = null
    private var _remoteConfigService: RemoteConfigService? = null
    private var _killService: KillService? = null
    private var _newsService: NewsService? = null

    private var usercentrics: UsercentricsUtil? = null

    val usercentricsUtil: UsercentricsUtil?
        @Synchronized get() = usercentrics

    /**
     * Uses Kotlin's own synchronized lazy rather than the application lock that the other getters
     * take.
     */
    val shopsService: ShopsService by lazy {
        ShopsService(this, okHttpClient)
    }

    val newsService: NewsService
        @Synchronized get() {
            // The first access also starts the background news fetch. Later accesses reuse the
            // instance and do not fetch again. The version is captured at construction, so this
            // should not be touched before onCreate.
            if (_newsService == null) {
                _newsService = NewsService(this, okHttpClient, version)
                _newsService!!.getNewsItemsInBackground()
            }
            return _newsService!!
        }

    val notificationService: NotificationService
        @Synchronized get() {
            if (_notificationService == null) {
                _notificationService =
                    NotificationService(
                        okHttpClient,
                        this,
                        loginService,
                        trackingItemsStorageService
                    )
            }
            return _notificationService!!
        }

    val pricingService: PricingService
        @Synchronized get() {
            if (_pricingService == null) {
                _pricingService = PricingService(this, okHttpClient)
            }
            return _pricingService!!
        }

    val remoteConfigService: RemoteConfigService
        @Synchronized get() {
            if (_remoteConfigService == null) {
                _remoteConfigService = RemoteConfigService(this, okHttpClient)
            }
            return _remoteConfigService!!
        }

    val edlService: EDLService
        /**
         * Keeps the Java getter name in capitals so Java callers use getEDLService.
         */
        @JvmName("getEDLService")
        @Synchronized get() {
            if (_edlService == null) {
                _edlService = EDLService(this,
                    okHttpClient,
                    Config.getApiBaseUrlV2(),
                    loginService
                )
            }
            return _edlService!!
        }

    val accountService: AccountService
        @Synchronized get() {
            if (_accountService == null) {
                _accountService = AccountService(
                    this,
                    okHttpClient,
                    Config.getApiBaseUrlV2(),
                    loginService
                )
            }
            return _accountService!!
        }

    val shipmentTrackingService: ShipmentTrackingService
        @Synchronized get() {
            if (_shipmentTrackingService == null) {
                _shipmentTrackingService = ShipmentTrackingService(
                    this,
                    okHttpClient,
                    Config.getApiBaseUrlV2(),
                    loginService
                )
            }
            return _shipmentTrackingService!!
        }

    val loginService: LoginService
        @Synchronized get() {
            if (_loginService == null) {
                _loginService = LoginService(this)
            }
            return _loginService!!
        }

    val trackingItemsStorageService: TrackingItemsStorageService
        @Synchronized get() {
            if (_trackingItemsStorageService == null) {
                _trackingItemsStorageService =
                    TrackingItemsStorageService(
                        StorageService(this, TrackingItemsStorageService::class.java.name),
                        loginService,
                        getString(R.string.tracking_unnamed)
                    )
            }
            return _trackingItemsStorageService!!
        }

    val addressService: AddressService
        @Synchronized get() {
            if (_addressService == null) {
                _addressService = AddressService(this)
            }
            return _addressService!!
        }

    val parcelLabelService: ParcelLabelService
        @Synchronized get() {
            if (_parcelLabelService == null) {
                _parcelLabelService = ParcelLabelService(this, okHttpClient)
            }
            return _parcelLabelService!!
        }

    val trackingService: TrackingService
        @Synchronized get() {
            if (_trackingService == null) {
                // Builds the API-backed implementation from three shared services and wraps it in
                // the sign-on switch, which gets loginService as well.
                _trackingService = TrackingServiceSignOnSwitchImpl(this,
                    TrackingServiceApiV2Impl(
                        shipmentTrackingService,
                        trackingItemsStorageService,
                        loginService
                    ), loginService
                )
            }
            return _trackingService!!
        }

    val killService: KillService
        @Synchronized get() {
            if (_killService == null) {
                // Derived with newBuilder, so it keeps the shared client's cache and other
                // settings. Only the three timeouts drop to 3 seconds, which lets the kill check
                // fail fast.
                val killOkHttpClient =
                    okHttpClient.newBuilder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .readTimeout(3, TimeUnit.SECONDS)
                        .writeTimeout(3, TimeUnit.SECONDS)
                        .build()
                _killService = KillService(this, killOkHttpClient)
            }
            return _killService!!
        }

    val permissionService: PermissionService
        @Synchronized get() {
            if (_permissionService == null) {
                _permissionService = PermissionService()
            }
            return _permissionService!!
        }

    /**
     * Created on first use with the default timeouts of 15/25/15 seconds and a cache under
     * cacheDir. Every service except killService uses this client exactly as it is.
     */
    private val okHttpClient: OkHttpClient by lazy {
        createAndConfigureOkHttpClient(cacheDir)
    }

    private fun configCaldalin() {
        // The first argument is true only when the consent helper exists and caldalin is not
        // enabled in it.
        j_2.f.a().f(usercentrics != null && !usercentrics!!.serviceEnabled(ConsentService.caldalin), true)
    }

    /**
     * Collection is on only when the consent helper exists and reports crashlytics as enabled. A
     * null helper turns collection off, which is the opposite of how trackPageEvent treats a null
     * helper.
     */
    private fun initCrashlytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(
            usercentrics != null && usercentrics!!.serviceEnabled(
                ConsentService.crashlytics
            )
        )
    }

    /**
     * The order matters: the consent helper must exist before tracking starts, and services
     * register last.
     */
    private fun initFrameworks() {
        initUsercentrics()
        initCaldalinTracking()
        initServices()
    }

    private fun initRemoteConfiguration() {
        val remoteConfig = Firebase.remoteConfig
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings {
            // Reads the cooldown from the config that is active at that moment, before the
            // defaults below are set. fetchAndActivate is started but not awaited, so its values
            // apply later.
            minimumFetchIntervalInSeconds = Firebase.remoteConfig.getLong(RemoteConfigKey.cooldown_config_update.key)
        })
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        remoteConfig.fetchAndActivate()
    }

    private fun initServices() {

        initRemoteConfiguration()

        // Only lambdas are registered here. No service is built until something resolves it
        // through the getter.
        DI.register(AccountService::class.java) { this.accountService }
        DI.register(ShipmentTrackingService::class.java) { this.shipmentTrackingService }
        DI.register(EDLService::class.java) { this.edlService }
        DI.register(PricingService::class.java) { this.pricingService }
        DI.register(AddressService::class.java) { this.addressService }
        DI.register(ParcelLabelService::class.java) { this.parcelLabelService }
        DI.register(TrackingItemsStorageService::class.java) { this.trackingItemsStorageService }
        DI.register(NotificationService::class.java) { this.notificationService }
        DI.register(TrackingService::class.java) { this.trackingService }
        DI.register(PermissionService::class.java) { this.permissionService }
        DI.register(RemoteConfigService::class.java) { this.remoteConfigService }

        if (Build.VERSION.SDK_INT >= 18) {
            setupFileExposure()
        }
        AppRater.countAppLaunches(applicationContext)
    }

    private fun initUsercentrics() {
        // The lambda reads the usercentrics field when it runs, not when it is created. If the
        // callback fires before this assignment finishes, it passes null and onConsentUpdate
        // returns early.
        usercentrics = UsercentricsUtil { onConsentUpdate(usercentrics?.lastKnownServices) }
    }

    private fun initCaldalinTracking() {
        val configBuilder = k_2.a(listOf("YOUR_CALDALIN_TRACK_ID"), "https://tracking.example")
        configBuilder.b()
        val caldalinConfig = configBuilder.a()
        j_2.f.a().d(this, caldalinConfig)
    }

    /**
     * Handles only caldalin and crashlytics by re-applying their setup from the helper's current
     * state. Other known services are only logged. A name that ConsentService.by does not match is
     * logged as unknown.
     */
    private fun onConsentUpdate(services: List<Service>?) {
        if (null == services)
            return
        for (service in services) {
            val consentService: ConsentService? = ConsentService.by(service.name)

            if (null != consentService) {
                when (consentService) {
                    ConsentService.caldalin -> configCaldalin()
                    ConsentService.crashlytics -> initCrashlytics()
                    else -> {}
                }
                // The logged status comes from the service's own consent flag, but the branches
                // above read the helper directly.
                Log.d(
                    "Usercentrics",
                    (if (service.consent.status) "enable" else "disable") + " " + service.name
                )
            } else {
                Log.d("Usercentrics", "unknown service " + service.name)

            }
        }
    }

    private fun retrieveVersionNumber() {
        try {
            val packageName = packageName
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // For versionName "2.3.1" and versionCode 45, versionPlusBuilderNumber becomes "2.3.1
            // (45)".
            version = pInfo.versionName
            versionPlusBuilderNumber = version + " (" + pInfo.versionCode + ")"
        } catch (e: PackageManager.NameNotFoundException) {
            // The app's own package should always be found. If it is not, it is rethrown as an
            // Error and ends the process.
            throw Error(e)
        }

    }

    private fun setupFileExposure() {
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
    }

    /**
     * When ServerErrorActivity says to revalidate, a live availability check runs, and its outcome
     * is stored before onResult is called. Otherwise the stored error state is returned directly,
     * probably on the caller's thread, without any network call.
     */
    fun isServerDown(onResult: (Boolean) -> Unit) {
        if (ServerErrorActivity.shouldRevalidate(this)) {
            ServerFailureRequest
                .create<Any>(this, okHttpClient) { Task() }
                .executeServerAvailabilityCheck(
                    {
                        ServerErrorActivity.eraseErrorState(this)
                        onResult(/* hasError = */ false)
                    },
                    {
                        ServerErrorActivity.rememberErrorState(this)
                        onResult(/* hasError = */ true)
                    })
        } else onResult(ServerErrorActivity.isErrorState(this))
    }

    override fun onCreate() {
        super.onCreate()

        // Registered before anything else, so isRunningInForeground can see every activity from
        // the first one on.
        registerActivityLifecycleCallbacks(LifecycleHandler())
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // Must run before initFrameworks so that services and tracking events get the real
        // version.
        retrieveVersionNumber()
        initFrameworks()
    }

    fun setWasReturnedFromBackground(wasReturnedFromBackground: Boolean) {
        this.returnedFromBackground = wasReturnedFromBackground
    }

    fun trackClickEvent(
            eventName: String,
            force: Boolean = false
    ) {
        // Dropped only when the helper exists, caldalin is disabled, and force is false. force =
        // true sends the event despite missing consent, and a null helper also lets the event
        // through.
        if (usercentrics != null && !usercentrics!!.serviceEnabled(ConsentService.caldalin) && !force) return

        var clickProperties = mutableMapOf<String, String>()

        // Each click event carries one property: the app version under the key from
        // f.a(e.SESSION_PARAM, 1).
        clickProperties.putAll(mapOf(f.a(e.SESSION_PARAM, 1) to version))

        j_2.f.a().g(eventName, clickProperties)
    }

    fun trackPageEvent(pageName: String, parameters: LinkedHashMap<String, String> = LinkedHashMap()) {
        // Returns only when the helper exists and caldalin is not enabled; a null helper lets the
        // event through.
        if (usercentrics != null && usercentrics!!.serviceEnabled(ConsentService.caldalin) != true) return
        // apply writes the version entry into the map it is given, so a map passed in by the
        // caller is changed in place. The default argument creates a new map on each call.
        j_2.f.a().h(pageName, parameters.apply { put(f.a(e.SESSION_PARAM, 1), version) })
    }

    fun wasReturnedFromBackground(): Boolean {
        return returnedFromBackground
    }

    fun wasTrackingDisabledByUser(): Boolean {
        val sharedPref = getSharedPreferences(CALDALIN_SETTINGS_NAME, Context.MODE_PRIVATE)
        // Reads the opt-out flag from the private "caldalin.settings" preferences and returns
        // false if it was never written. The track methods do not check it.
        return sharedPref.getBoolean("optOut", false)
    }

    companion object {
        private const val CALDALIN_SETTINGS_NAME = "caldalin.settings"

        private fun createAndConfigureOkHttpClient(
            cacheDir: File,
            connectTimeout: Long = 15,
            readTimeout: Long = 25,
            writeTimeout: Long = 15
        ): OkHttpClient {
            return (
                OkHttpClient.Builder()
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                    .cache(Cache(File(cacheDir, "http-cache"), (5 * 1024 * 1024).toLong()))
            ).enableTls12OnPreLollipop().build()
        }

        fun isRunningInForeground(): Boolean {
            // Delegates to LifecycleHandler, which gets activity callbacks only after onCreate has
            // registered it.
            return LifecycleHandler.isApplicationInForeground()
        }

        fun forceOrientation(activity: Activity) {
            // Sensor portrait allows both normal and upside-down portrait as the device turns, but
            // never landscape.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }
}
