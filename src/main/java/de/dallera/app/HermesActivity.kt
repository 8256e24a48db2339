/*
 * Hosts the app's main screen: it shows a splash screen on first start, puts a menu fragment in a
 * navigation drawer, and routes incoming intents (survey notifications, push or local shipment
 * notifications, deep links) and local broadcasts to fragment screens. onCreate builds the toolbar
 * and drawer toggle, creates the broadcast receiver and processes the launch intent. onResume
 * registers the receiver and a login listener and reprocesses the intent, directly or after a
 * background tracking refresh; onPause unregisters both. The isIntentConsumed flag is saved across
 * recreation and reset by onNewIntent, so each intent's extras are acted on once. Login state
 * changes re-check which screens may stay visible.
 */
package de.dallera.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import de.dallera.app.error.ServerErrorActivity
import de.dallera.app.fragments.MenuFragment
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.fragments.VideosFragment
import de.dallera.app.fragments.account.EditProfileFragment
import de.dallera.app.fragments.account.LoginFragment
import de.dallera.app.fragments.tracking.TrackingDetailFragment
import de.dallera.app.models.PushNotification
import de.dallera.app.models.notifications.PushTrackingExtraKeys
import de.dallera.app.models.remote.RatingType
import de.dallera.app.services.BackgroundUpdateReceiver
import de.dallera.app.services.Callback
import de.dallera.app.services.DI
import de.dallera.app.services.Login.LoginListenerAdapter
import de.dallera.app.services.Login.LoginService
import de.dallera.app.services.PermissionService
import de.dallera.app.services.RemoteConfigService
import de.dallera.app.services.TrackingItemsStorageService
import de.dallera.app.services.TrackingService
import de.dallera.app.services.TrackingURLIntentHandler
import de.dallera.app.notifications.local.SatisfactionSurveyNotification
import de.dallera.app.notifications.local.ShipmentUpdateNotification
import de.dallera.app.survey.SatisfactionSurvey
import de.dallera.app.tasks.Task
import de.dallera.app.widgets.rating.AppRater

class HermesActivity : HermesBaseActivity() {

    /**
     * Bundle key under which isIntentConsumed survives recreation; written in onSaveInstanceState
     * and read back in onCreate before the intent is checked.
     */
    private val SAVED_CONSUMED_INTENT_KEY = "SAVED_CONSUMED_INTENT"

    private var drawerToggle: ActionBarDrawerToggle? = null
    /**
     * True on screens at least 600dp wide; then the drawer is never opened or closed by code and
     * the toggle does not handle home taps.
     */
    private var hasStaticDrawer: Boolean = false
    /**
     * Set once checkIntentForExtras has run for the current intent, whether or not anything
     * matched; only onNewIntent clears it.
     */
    private var isIntentConsumed = false
    /**
     * Collects the startup relogin attempts from checkForUser so onDetachedFromWindow can cancel
     * them.
     */
    private val reloginTask: Task = Task()
    /**
     * A new listener is built on every resume; unregisterLoginListener removes it with !!, so
     * onPause relies on a preceding onResume having set it.
     */
    private var loginListener: LoginListenerAdapter? = null
    /**
     * Lets the rating prompt run at most once per activity instance; later back presses fall
     * through to default handling.
     */
    private var hasAskedForRating = false

    private val loginService: LoginService
        get() = (application as HermesApplication).loginService

    private val trackingStorage: TrackingItemsStorageService
        get() = (application as HermesApplication).trackingItemsStorageService

    /**
     * Last entry of the fragment manager's list, or null when it is empty; unlike isPlayingVideo
     * it does not look at one container.
     */
    private val currentFragment: Fragment?
        get() {
            val fragments = supportFragmentManager.fragments
            return if (fragments.any()) fragments[fragments.size - 1] else null
        }

    /**
     * TAG is the action the receiver listens for, EVENT_TAG names the extra carrying the event,
     * and the other three are values of that extra that pick a handler.
     */
    internal enum class BroadcastEvents(val key: String) {
        TAG("HermesActivity"),
        EVENT_TAG("broadcast.event"),
        TRACKING_URL("event.tracking_url"),
        PUSH("event.push_received"),
        SERVER_ERROR("event.server_down")
    }

    /**
     * Created once in onCreate; registered in onResume and unregistered in onPause, with
     * isReceiverRegistered keeping registration from happening twice.
     */
    private var eventBroadcastReceiver: BroadcastReceiver? = null
    private var isReceiverRegistered: Boolean = false

    /**
     * The flag is set first, so the onBackPressed calls here reach super instead of looping. If
     * rating is disabled or no dialog is returned, the back press is replayed and behaves
     * normally; only a shown dialog swallows it.
     */
    private fun askForRating() {
        hasAskedForRating = true
        val remoteConfig = DI.get(RemoteConfigService::class.java).remoteConfiguration
        if (!remoteConfig.isRatingEnabled(RatingType.LEGACY)) {
            onBackPressed()
            return
        }

        val dialog = AppRater.showRatingDialog(this)
        if (dialog == null) {
            onBackPressed()
        }
    }

    private fun hideSoftKeys() {}

    /**
     * Runs on every resume: when signed out, the startup relogin is added to reloginTask so it
     * stays cancellable; when signed in, the session is refreshed through reLoginOnAppRestore.
     */
    private fun checkForUser() {
        if (!loginService.isSignedIn) {
            reloginTask.add(loginService.tryToReloginOnStartUp(null))
        } else {
            loginService.reLoginOnAppRestore()
        }
    }

    /**
     * Redirects away from screens that do not match the login state: login while signed in goes to
     * Tracking, profile editing while signed out goes to SignIn, tracking details while signed out
     * go to Tracking. The loop stops after the first redirect.
     */
    private fun checkFragmentConstraint() {
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is LoginFragment && loginService.isSignedIn) {
                showFragment(Screen.Tracking)
                break
            } else if (fragment is EditProfileFragment && !loginService.isSignedIn) {
                showFragment(Screen.SignIn)
                break
            } else if (fragment is TrackingDetailFragment && !loginService.isSignedIn) {
                showFragment(Screen.Tracking)
                break
            }
        }
    }

    /**
     * Priority is survey flag, then shipment notification, then deep link data; a survey flag
     * without a shipment id starts nothing but still marks the intent consumed.
     */
    private fun checkIntentForExtras() {
        if (isIntentConsumed) return
        val intent = intent ?: return

        if (intent.getBooleanExtra(SatisfactionSurveyNotification.SATISFACTION_SURVEY_INTENT, false)) {
            intent.getStringExtra(SatisfactionSurveyNotification.SATISFACTION_SURVEY_SHIPMENT_ID)?.let { SatisfactionSurvey.startSurvey(this, it) }
        } else if (!handleNotificationExtras(intent)) {
            handleDeepLinkExtras(intent)
        }

        isIntentConsumed = true
    }

    /**
     * Returns true only on SUCCESS. A user-resolvable error shows the library's error dialog, any
     * other error finishes the activity, and both return false, so no push token is requested.
     */
    private fun checkPlayServices(): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result))
                googleAPI.getErrorDialog(this, result, 9000).show()
            else {
                Log.i(HermesActivity::class.java.simpleName, "This device is not supported.")
                finish()
            }
            return false
        }
        return true
    }

    /**
     * Prefixes are compared against the whole URI string in this order. The label link with a
     * parameter must be tested before the bare label link, because the bare link is a prefix of
     * it. Example: a tracking link ending in "?TrackID=123" yields the id "123".
     */
    private fun handleDeepLinkExtras(intent : Intent) {
        //handle all supported deep links for openings different tabs
        val data: Uri? = intent.data
        if (data == null){
            return
        }
        if(data.toString().startsWith("https://tracking.parcelo.example/?TrackID=")){
            handleDeepLinkOfTrackingContent(data.toString().replace("https://tracking.parcelo.example/?TrackID=",""))
        }
        else if(data.toString().startsWith("https://www.parcelo.example/versenden/paketschein-erstellen?_autaclid=")){
            handleDeepLinkOfParcelLabelContent(data.toString().replace("https://www.parcelo.example/versenden/paketschein-erstellen?_autaclid=",""))
        }
        else if(data.toString().startsWith("https://www.parcelo.example/versenden/paketschein-erstellen")){
            handleDeepLinkOfParcelLabelContent()
        }
    }

    /**
     * A bare label link passes null, which is stored under the key as a null string.
     */
    private fun handleDeepLinkOfParcelLabelContent(labelProcess : String? = null) {
        openParcelLabelFragmentWithNewLabel("ParcelLabel.start.label.process", labelProcess)
    }

    /**
     * A shipment already in storage opens its details at once. Otherwise the id goes to
     * TrackingURLIntentHandler; a TRACKING_URL broadcast carrying the same extra key is handled by
     * this activity's receiver by opening details.
     */
    private fun handleDeepLinkOfTrackingContent(trackingId : String) {

        val trackingItem =
            DI.get(TrackingItemsStorageService::class.java).findTrackingItemById(trackingId)

        if (trackingItem == null) {

            val handlerIntent = Intent(this, TrackingURLIntentHandler::class.java)
            handlerIntent.putExtra("TrackingURLIntentHandler.trackingID", trackingId)
            startService(handlerIntent)

        } else {

            openTrackingFragmentWithExtra(
                "TrackingFragment.open.details",
                trackingId
            )

        }
    }

    /**
     * Returns true when a notification was handled, so the caller skips deep links. A remote push
     * carries the shipment id directly and also updates storage from the extras. A local
     * notification needs both the update flag and a PushNotification with a shipment id.
     */
    private fun handleNotificationExtras(intent: Intent): Boolean {
        val shipmentId = intent.extras?.getString(PushTrackingExtraKeys.SHIPMENT_ID.key)

        if (shipmentId != null) {
            trackingStorage.updateFromPushNotification(intent.extras)
            openTrackingFragmentWithExtra(
                "TrackingFragment.open.details",
                shipmentId
            )
            return true
        }
        // A local "delivered" notification names its shipment in a PushNotification extra.
        val localShipmentId = (intent.getSerializableExtra(ShipmentUpdateNotification.HERMES_PUSH_NOTIFICATION) as? PushNotification)?.shipmentID
        if (intent.getBooleanExtra(ShipmentUpdateNotification.UPDATE_PUSH_INTENT, false) && localShipmentId != null) {
            openTrackingFragmentWithExtra("TrackingFragment.open.details", localShipmentId)
            return true
        }

        return false
    }

    /**
     * Used for the home button: the back stack is popped only while the activity is alive.
     * isDestroyed exists only from API 17, so older versions check isFinishing alone.
     */
    private fun ifActivityIsNotDestroyed() {
        val notDestroyed =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                !this.isFinishing && !this.isDestroyed
            else
                !this.isFinishing

        if (notDestroyed) {
            supportFragmentManager.popBackStack()
        }
    }

    /**
     * Returns whether a video is shown in full screen.
     */
    private val isPlayingVideo: Boolean
        get() {
            // Only the fragment in contentContainer is checked; a VideosFragment that is not in
            // full screen does not count.
            val currentFragment = supportFragmentManager.findFragmentById(R.id.contentContainer)
            return currentFragment is VideosFragment && currentFragment.isFullScreen
        }

    /**
     * The value may be null when the label link has no parameter.
     */
    private fun openParcelLabelFragmentWithNewLabel(extraKey: String, shipmentId: String?){
        val args = Bundle()
        args.putString(extraKey, shipmentId)
        showFragment(Screen.ParcelLabels, args)
    }

    /**
     * Does nothing on wide screens or in layouts without a DrawerLayout.
     */
    private fun openSideBar() {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)

        if (drawerLayout != null && !hasStaticDrawer) {
            drawerLayout.openDrawer(Gravity.START)
        }
    }

    private fun openTrackingFragmentWithExtra(extraKey: String, shipmentId: String?) {
        val args = Bundle()
        args.putString(extraKey, shipmentId)
        showFragment(Screen.Tracking, args)
    }

    private fun registerListener() {
        registerLoginListener()
    }

    private fun registerLoginListener() {
        this.loginListener = object : LoginListenerAdapter() {
            override fun onLogin() {
                checkFragmentConstraint()
            }

            override fun onLogout(showSignIn: Boolean) {
                if (showSignIn) {
                    showFragment(Screen.SignIn)
                } else {
                    checkFragmentConstraint()
                }
            }

            override fun onRestore() {
                checkFragmentConstraint()
            }
        }

        loginService.addLoginListener(loginListener!!)
    }

    /**
     * Listens only for the BroadcastEvents.TAG action. The !! relies on setupBroadcastReceiver
     * having run in onCreate.
     */
    private fun registerReceiver() {
        if (!this.isReceiverRegistered) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(this)
            localBroadcastManager.registerReceiver(this.eventBroadcastReceiver!!, IntentFilter(BroadcastEvents.TAG.key))
            this.isReceiverRegistered = true
        }
    }

    /**
     * Forwards the "smRespondent" extra as the survey response, together with a finished flag,
     * through a global broadcast rather than the local manager; null data gives a null response.
     */
    private fun sendSurveyBroadcast(data: Intent?) {
        val surveyString = data?.getStringExtra("smRespondent")
        val surveyIntent = Intent(this, SatisfactionSurvey::class.java)

        surveyIntent.putExtra("survey_was_finished", true)
        surveyIntent.putExtra("survey_response", surveyString)
        sendBroadcast(surveyIntent)
    }

    /**
     * Events are told apart by the EVENT_TAG extra; a missing or unknown value is ignored.
     */
    private fun setupBroadcastReceiver() {
        this.eventBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent == null) return
                val event = intent.getStringExtra(BroadcastEvents.EVENT_TAG.key)
                if (event == BroadcastEvents.TRACKING_URL.key) {
                    handleTrackingUrlEvent(intent)
                } else if (event == BroadcastEvents.PUSH.key) {
                    handlePushEvent(intent)
                } else if (event == BroadcastEvents.SERVER_ERROR.key) {
                    startErrorActivity()
                }
            }

            private fun handleTrackingUrlEvent(intent: Intent) {
                val trackingID = intent.getStringExtra("TrackingURLIntentHandler.trackingID")
                openTrackingFragmentWithExtra("TrackingFragment.open.details", trackingID)
            }

            private fun handlePushEvent(intent: Intent) {
                trackingStorage.updateFromPushNotification(intent.extras)
            }

            // Swaps this activity for the error screen with no transition animation, so it does
            // not stay on the back stack.
            private fun startErrorActivity() {
                Log.d("ServiceError", "broadcast received")
                val intent = Intent(this@HermesActivity, ServerErrorActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0, 0)
                finish()
            }
        }
    }

    /**
     * Runs on every resume, but only when Play services are available and the app is in the
     * foreground. A received token goes to the application's notification service; a failed
     * request is only logged.
     */
    private fun setupPushToken() {
        if (checkPlayServices() && HermesApplication.isRunningInForeground()) {
            val instanceId = FirebaseInstanceId.getInstance()

            instanceId.instanceId.addOnCompleteListener(
                object : OnCompleteListener<InstanceIdResult> {
                    override fun onComplete(task: com.google.android.gms.tasks.Task<InstanceIdResult>) {
                        if (!task.isSuccessful) {
                            Log.d("Parcelo Firebase", "couldn't receive Push-Token")
                            return
                        }
                        task.result?.token?.let {
                            Log.d("PUSH", "received Push-Token from Firebase")
                            (application as? HermesApplication)
                                ?.notificationService
                                ?.registerPushToken(it)
                        }
                    }
                }
            )
        }
    }

    /**
     * Showing the back arrow turns the drawer indicator off, and hiding it turns the indicator
     * back on.
     */
    private fun showBackButton(isVisible: Boolean) {
        drawerToggle?.setDrawerIndicatorEnabled(!isVisible)
    }

    /**
     * The activity finishes after the toast, so the app closes.
     */
    private fun showGooglePlayServiceHint() {
        Toast.makeText(this, R.string.message_error_missing_play_services, Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * Called from every onResume, so each return to the foreground schedules the next background
     * update.
     */
    private fun startBackgroundUpdateService() {
        Log.d(HermesActivity.TAG, "starting schedule for background updates")
        BackgroundUpdateReceiver.scheduleNextUpdate(this)
    }

    private fun stopPlayingVideo() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.contentContainer)
        if (currentFragment is VideosFragment) {
            currentFragment.stopFullScreen()
        }
    }

    private fun unregisterListener() {
        unregisterLoginListener()
    }

    private fun unregisterLoginListener() {
        loginService.removeLoginListener(this.loginListener!!)
    }


    private fun unregisterReceiver() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.unregisterReceiver(this.eventBroadcastReceiver!!)
        this.isReceiverRegistered = false
    }

    /**
     * The drawer icon shows only while the back stack is empty: with 0 entries the indicator is
     * on, and with 2 entries the up arrow shows.
     */
    private fun updateDrawerIndicatorState() {
        val drawerToggle = drawerToggle ?: return

        val isShowingDrawePermanent = this.supportFragmentManager.backStackEntryCount > 0
        drawerToggle.setDrawerIndicatorEnabled(!isShowingDrawePermanent)
    }

    /**
     * On the tracking screen, extras are handled at once; on any other screen, tracking items are
     * refreshed in the background first and extras are handled in the callback. After onCreate has
     * consumed the intent, this is a no-op until onNewIntent resets the flag.
     */
    private fun updateTracking() {
        when (currentFragmentId) {
            "tracking" -> { checkIntentForExtras() }
            else -> {
                DI.get(TrackingService::class.java).updateTrackingItemsInBackground(
                    this,
                    true,
                    Callback<Boolean> { checkIntentForExtras() }
                )
            }
        }
    }

    /**
     * Hides the keyboard for the focused view; with no focused view nothing happens.
     */
    fun hideKeyboard() {
        val view = currentFocus
        if (view != null) {
            (this.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(view.windowToken, 0
            )
        }
    }

    /**
     * Request code 1 is the splash screen, and a result of 1 from it opens the sidebar. A
     * cancelled 1001 shows the services hint and finishes, and 24537 with RESULT_OK forwards
     * survey data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1001 && resultCode == Activity.RESULT_CANCELED) {
            showGooglePlayServiceHint()
        } else if (requestCode == 24537 &&
            resultCode == Activity.RESULT_OK) {
            sendSurveyBroadcast(data)
        } else when (requestCode) {
            // 1 is the request code the splash screen is started with
            1 -> if (resultCode == 1) openSideBar()
            1001 ->
                if (resultCode == Activity.RESULT_CANCELED) showGooglePlayServiceHint()
            24537 ->
                if (resultCode == Activity.RESULT_OK) sendSurveyBroadcast(data)
        }
    }

    /**
     * Order: a full-screen video is stopped first; then a TitleFragment may consume the press;
     * then the one-time rating prompt; only then the default back behaviour.
     */
    public override fun onBackPressed() {
        if (isPlayingVideo) {
            stopPlayingVideo()
        } else {
            val currentFragment = currentFragment
            if ((currentFragment is TitleFragment) && (currentFragment as TitleFragment).onBackPressed()) {
                return
            }

            if (!hasAskedForRating) {
                askForRating()
            } else {
                super.onBackPressed()
            }
        }
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        drawerToggle?.onConfigurationChanged(newConfig)
    }

    /**
     * The theme must be set before super.onCreate. The consumed flag is restored before
     * checkIntentForExtras runs at the end, so a rotated activity does not reopen a handled link.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        hideSoftKeys()
        //keep track if the current intent has already been processed
        if (savedInstanceState != null) {
            isIntentConsumed = savedInstanceState.getBoolean(SAVED_CONSUMED_INTENT_KEY)
        }
        //enforce the orientation of this activity
        HermesApplication.forceOrientation(this)

        //Show the splash screen unless the application is already flagged as returned from background
        val myApp = application as HermesApplication
        // The application-wide flag makes the splash screen show once per process, not on each
        // recreation.
        if (!myApp.wasReturnedFromBackground()) {
            myApp.setWasReturnedFromBackground(true)
            val splashIntent = Intent(this, SplashScreenActivity::class.java)
            startActivityForResult(splashIntent, 1)
        }

        //Load the menu fragment
        val menuFragment = MenuFragment()
        supportFragmentManager
            .beginTransaction()
            .add(R.id.menuContainer, menuFragment)
            .commit()
        //Checking for the screen estate the device is offering
        hasStaticDrawer = resources.configuration.screenWidthDp >= 600
        //Use the toolbar as the action bar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
        }
        //Configure the toggle of the navigation bar
        val actionBar = supportActionBar
        if (actionBar != null) {
            val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
            // Opening the drawer hides the keyboard and the title, and closing it brings the title
            // back.
            drawerToggle = object : ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
                override fun onDrawerClosed(drawerView: View) {
                    super.onDrawerClosed(drawerView)
                    actionBar.setDisplayShowTitleEnabled(true)
                }

                override fun onDrawerOpened(drawerView: View) {
                    super.onDrawerOpened(drawerView)
                    hideKeyboard()
                    actionBar.setDisplayShowTitleEnabled(false)
                }
            }
            // The toggle must be a drawer listener for its indicator to follow the drawer.
            drawerLayout.addDrawerListener(drawerToggle!!)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(false)
            actionBar.show()
            //Update the drawer indicator whenever the back stack changes.
            supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    updateDrawerIndicatorState()
                }
            })
            // Initial sync, because the listener fires only on later back stack changes.
            updateDrawerIndicatorState()
        }

        if (savedInstanceState == null) {
            // On recreation, the fragment manager restores the screens, so the first screen is
            // chosen only on a fresh start, falling back to Tracking for an unknown id.
            showFragment(Screen.fromRaw(currentFragmentId) ?: Screen.Tracking)
        }
        // Must run before onResume, whose registerReceiver dereferences the receiver with !!.
        setupBroadcastReceiver()
        checkIntentForExtras()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Stops pending relogin attempts once the window is gone.
        reloginTask.cancel()
    }

    /**
     * The view's tag must be a String screen id, or the cast throws. Tapping the screen already
     * shown only closes the drawer.
     */
    fun onMenuSelected(view: View) {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)

        if (drawerLayout != null && !hasStaticDrawer) {
            drawerLayout.closeDrawers()
        }

        val screen = Screen.fromRaw(view.tag as String)

        //Check if fragment is already active.
        if (screen == null || currentFragmentId == screen.id) return

        //go directly to the new fragment
        showFragment(screen)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Replacing the stored intent and clearing the flag lets the following onResume handle the
        // new extras once.
        setIntent(intent)
        isIntentConsumed = false
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (!hasStaticDrawer) {
            // On wide screens, home taps skip the toggle and go straight to the back stack pop.
            if (drawerToggle?.onOptionsItemSelected(item) == true) {
                return true
            }
        }
        when (item.itemId) {
            android.R.id.home -> {
                ifActivityIsNotDestroyed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()

        // Mirrors onResume, so broadcasts and login events only reach a resumed activity.
        unregisterReceiver()
        unregisterListener()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle?.syncState()
    }

    override fun onPostResume() {
        super.onPostResume()

        // Runs after onResume has registered the login listener, so relogin results reach
        // checkFragmentConstraint.
        checkForUser()
        setupPushToken()
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results are also passed to PermissionService, so requests made through it get their
        // answers.
        DI.get(PermissionService::class.java).onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        hideSoftKeys()
        registerReceiver()
        registerListener()
        updateTracking()
        startBackgroundUpdateService()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets onCreate skip an intent that was already handled before the activity was destroyed.
        outState.putBoolean(SAVED_CONSUMED_INTENT_KEY, isIntentConsumed)
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSoftKeys()
        }
    }

    /**
     * Opens the drawer after a login, under the same wide-screen and layout conditions as
     * openSideBar.
     */
    override fun openSidebarOnLogin() {
        openSideBar()
    }

    override fun pushFragment(fragment: Fragment) {
        // A pushed fragment always shows the back arrow instead of the drawer icon.
        showBackButton(true)
        super.pushFragment(fragment)
    }

    override fun showFragment(screen: Screen, args: Bundle?, callback: (() -> Unit)?) {
        // Once the base class has shown the screen, the drawer indicator is turned back on.
        super.showFragment(screen, args) {
            showBackButton(false)
        }
    }

    companion object {
        private val PRIVACY_INFO_KEY = "dalleRa_privacy_info_key"
        /**
         * Log tag used by startBackgroundUpdateService.
         */
        private val TAG = HermesActivity::class.java.simpleName
    }
}
