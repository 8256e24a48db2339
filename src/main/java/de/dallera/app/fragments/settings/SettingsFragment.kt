/*
 * Drives the settings screen: a push switch with a detail button, a data-usage button and, outside
 * production releases, test-notification and test-crash actions. Tapping the switch asks the
 * notification service to enable or disable itself and shows a progress overlay. The service
 * answers later by local broadcast, and the receiver hides the overlay and shows a snackbar or, on
 * failure, reverts the switch. All setup happens in onViewCreated, before the receiver is first
 * registered in onResume and before any click can reach the test actions.
 */
package de.dallera.app.fragments.settings

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.snackbar.Snackbar

import de.dallera.app.Config
import de.dallera.app.MainActivity
import de.dallera.app.R
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.services.RemoteConfigService
import de.dallera.app.services.notifications.NotificationService
import de.dallera.app.usercentrics.UsercentricsActivity
import de.dallera.app.util.ApiMonitor
import de.dallera.app.util.hide
import de.dallera.app.util.show

import java.util.Random

class SettingsFragment : TitleFragment() {

    companion object {
        const val TAG = "dalleRa.settings"
    }

    /**
     * Created once in onViewCreated, registered in onResume and unregistered in onPause, so
     * service results are handled only while the screen is resumed.
     */
    private var notificationBroadcastReceiver: BroadcastReceiver? = null
    /**
     * Assigned in setupTestNotificationAction during onViewCreated; sendNotification reads it, so
     * the test button cannot fire before it is set.
     */
    private lateinit var notificationManager: NotificationManager

    // region overrides

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onPause() {
        super.onPause()
        unregisterBroadcastReceiver()
    }

    override fun onResume() {
        super.onResume()
        registerBroadcastReceiver()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        setTitle(getString(R.string.menu_title_settings))
        setupNotificationSettings()
        setupBroadcastReceiver()
        setupDataUsage()
        setupCrashButton()
    }

    // endregion

    // region business logic

    private val configService: RemoteConfigService?
        get() = application?.remoteConfigService

    /**
     * Both services are looked up through application on every access, so they are null whenever
     * it is, and callers fall back through safe calls.
     */
    private val notificationService: NotificationService?
        get() = application?.notificationService

    /**
     * A missing service counts as disabled.
     */
    private fun isPushEnabled() = notificationService?.isEnabled ?: false

    private fun registerBroadcastReceiver() {
        context?.let { context ->
            notificationBroadcastReceiver?.let {
                // The filter's action and the extra the receiver reads share the name
                // "notification.service.events"; LocalBroadcastManager delivers only broadcasts
                // sent inside this app's process.
                LocalBroadcastManager.getInstance(context).registerReceiver(
                    it, IntentFilter("notification.service.events")
                )
            }
        }
    }

    // Shows a test notification for a randomly picked stored shipment
    private fun sendNotification() {
        // A null list does nothing; an empty list shows a toast instead.
        val trackingItems = application?.trackingItemsStorageService?.getTrackingItems()

        if (trackingItems != null) {
            if (trackingItems.size == 0) {
                Toast.makeText(context, "keine Sendungen", Toast.LENGTH_SHORT).show()
                return
            }

            // nextInt(size) gives 0 to size−1, so the id runs from 1 to size and id−1 indexes the
            // list: with three items, id 2 shows item 1. Picking the same shipment again reuses
            // the id, so its notification is replaced and FLAG_UPDATE_CURRENT refreshes the
            // intent's extra.
            val newNotificationId = Random().nextInt(trackingItems.size) + 1

            val resultIntent = Intent(context, MainActivity::class.java)
            resultIntent.putExtra("shipmentId", trackingItems[newNotificationId - 1].trackingId)
            // The notification id is used as the request code, so each shipment's notification
            // keeps its own PendingIntent. Tapping one opens the shipment it shows.
            val resultPendingIntent = PendingIntent.getActivity(context, newNotificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val notificationBuilder =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The "Test" channel is created in setupTestNotificationAction; on Android 8
                    // and later the notification only appears through an existing channel.
                    Notification.Builder(context, "Test")
                } else {
                    Notification.Builder(context)
                }

            val notification =
                notificationBuilder
                    .setContentTitle("Test Benachrichtigung für Sendung")
                    .setContentText(trackingItems[newNotificationId - 1].name + " - " + trackingItems[newNotificationId - 1].trackingId)
                    .setSmallIcon(R.drawable.ic_launcher_swing_blue)
                    .setContentIntent(resultPendingIntent)
                    .build()

            // Auto-cancel removes the notification once it is tapped.
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

            notificationManager.notify(newNotificationId, notification)
        }
    }

    private fun setupBroadcastReceiver() {
        notificationBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent != null) {
                    // The event name travels in an extra; a missing success flag counts as
                    // failure, and unknown events are ignored.
                    val event = intent.getStringExtra("notification.service.events")
                    val success = intent.getBooleanExtra("notification.event.success", false)
                    if (event != null) {
                        when (event) {
                            "events.service_enabled" -> onServiceEnabled(success)
                            "events.service_disabled" -> onServiceDisabled(success)
                        }
                    }
                }
            }

            // The click handler already toggled the switch before the service answered, so a
            // failure flips it back and re-syncs the edit button with it. The receiver is
            // registered only while resumed, when the view exists for requireView.
            private fun onEventFailure() {
                showSnackBar("FEHLER! Versuch es später nochmal.")
                requireView().findViewById<Switch>(R.id.pushSwitch).isChecked =
                    !(requireView().findViewById<Switch>(R.id.pushSwitch).isChecked)
                requireView().findViewById<Button>(R.id.editPushButton).isEnabled =
                    requireView().findViewById<Switch>(R.id.pushSwitch).isChecked
            }

            private fun onServiceDisabled(success: Boolean) {
                if (success) {
                    showSnackBar("Benachrichtigungen deaktiviert")
                } else {
                    onEventFailure()
                }
            }

            private fun onServiceEnabled(success: Boolean) {
                if (success) {
                    showSnackBar("Benachrichtigungen aktiviert")
                } else {
                    onEventFailure()
                }
            }

            private fun showSnackBar(text: String) {
                // Every result, success or failure, ends here, which removes the progress overlay
                // shown by the switch click.
                showNotificationProgressBar(false)
                view?.let { view -> Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show() }
            }
        }
    }

    private fun setupDataUsage() {
        requireView().findViewById<Button>(R.id.editDataUsageButton).setOnClickListener {
            startActivity(Intent(activity, UsercentricsActivity::class.java))
        }
    }

    private fun setupNotificationDetailOption() {
        // Only an empty list of notification types hides the button; a missing config service or
        // list leaves it shown.
        if (configService?.getNotificationTypes()?.isEmpty() == true) {
            hide(requireView().findViewById<Button>(R.id.editPushButton))
        } else {
            show(requireView().findViewById<Button>(R.id.editPushButton))
        }

        requireView().findViewById<Button>(R.id.editPushButton).setOnClickListener {
            pushFragment(SettingsNotificationFragment())
        }

        // The button is usable only while push is enabled; the switch click handler keeps this in
        // step afterwards.
        requireView().findViewById<Button>(R.id.editPushButton).isEnabled = isPushEnabled()
    }

    private fun setupNotificationSettings() {
        setupNotificationSwitch()
        setupNotificationDetailOption()
        setupTestNotificationAction()
    }

    private fun setupNotificationSwitch() {
        requireView().findViewById<Switch>(R.id.pushSwitch).setOnClickListener {
            // By the time the click listener runs, the switch has already changed, so isChecked is
            // the requested state; the overlay stays until the service's broadcast arrives.
            requireView().findViewById<Button>(R.id.editPushButton).isEnabled =
                requireView().findViewById<Switch>(R.id.pushSwitch).isChecked
            showNotificationProgressBar(true)

            if (requireView().findViewById<Switch>(R.id.pushSwitch).isChecked) {
                notificationService?.enableService()
            } else {
                notificationService?.disableService()
            }
        }

        // Setting isChecked from code does not fire the click listener, so the initial state
        // triggers no service call.
        requireView().findViewById<Switch>(R.id.pushSwitch).isChecked = isPushEnabled()
    }

    private fun setupTestNotificationAction() {
        if (Config.isProductionRelease()) {
            // Production builds hide the section, but the listener and channel below are still set
            // up.
            hide(requireView().findViewById<ConstraintLayout>(R.id.testNotificationLayout))
        }

        notificationManager = (activity?.getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager
        requireView().findViewById<Button>(R.id.testNotification).setOnClickListener {
            sendNotification()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance; creating a channel whose id already exists does not add a second
            // one.
            val channel = NotificationChannel("Test", "Test", NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun showNotificationProgressBar(show: Boolean) {
        if (show) {
            show(requireView().findViewById<ProgressBar>(R.id.notificationProgressBar))
            // The dimmer view is shown and hidden together with the bar.
            show(requireView().findViewById<View>(R.id.notificationProgressDimmer))
        } else {
            hide(requireView().findViewById<ProgressBar>(R.id.notificationProgressBar))
            hide(requireView().findViewById<View>(R.id.notificationProgressDimmer))
        }
    }

    private fun unregisterBroadcastReceiver() {
        context?.let { context ->
            notificationBroadcastReceiver?.let {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(it)
            }
        }
    }

    // endregion

    fun setupCrashButton() {
        if (Config.isProductionRelease()) {
            hide(requireView().findViewById<ConstraintLayout>(R.id.testCrashLayout))
        }

        requireView().findViewById<Button>(R.id.testCrash).setOnClickListener {
            // The exception is logged through ApiMonitor first, then an uncaught exception is
            // thrown from the click handler, which ends the app process.
            ApiMonitor.logException(java.lang.RuntimeException("This is a crash"), "https://app.parcels.example/development/test_crash", "999")
            throw RuntimeException("Test Crash")
        }
    }

}
