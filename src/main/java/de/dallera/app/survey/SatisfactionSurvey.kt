/*
 * Decides when to invite a user to a satisfaction survey about a recently delivered incoming
 * shipment, and records how each invitation ends in private shared preferences. A broadcast
 * carrying START_SURVEY_INVITATION runs checkForSurveyInvitation, which posts a notification for
 * at most one qualifying shipment. Later broadcasts report delay, deletion, start and finish, and
 * most of them store the participation date that holds back further invitations. To qualify, the
 * user must grant both location permissions and have a last known position inside one of the
 * remotely configured areas. Dates are stored as Gson JSON strings, so saving and loading must
 * both keep using GsonUtil.createGson.
 */
package de.dallera.app.survey

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.text.format.DateUtils
import android.util.Log

import androidx.core.content.ContextCompat

import com.calrelor.surveymonkeyandroidsdk.f

import de.dallera.app.HermesApplication
import de.dallera.app.models.ShipmentDirection
import de.dallera.app.models.TrackingItem
import de.dallera.app.models.gson.GsonUtil
import de.dallera.app.models.remote.AreaRange
import de.dallera.app.notifications.local.SatisfactionSurveyNotification
import de.dallera.app.services.DI
import de.dallera.app.services.RemoteConfigService
import de.dallera.app.services.TrackingItemsStorageService
import de.dallera.app.util.DateUtil

import android.content.pm.PackageManager

import java.util.Date

import org.json.JSONException
import org.json.JSONObject

/**
 * Receives the survey commands; startSurvey also sends SURVEY_HAS_STARTED to it, addressed
 * explicitly by class.
 */
class SatisfactionSurvey : BroadcastReceiver() {

    /**
     * Stores the participation date only when the result JSON has completion_status equal to
     * "completed". A null result stores nothing. Text that is not JSON, or that lacks the key,
     * raises JSONException, which is only printed.
     */
    private fun onSurveyPostProcess(context: Context, surveyResult: String?) {
        if (surveyResult != null) {
            try {
                val json = JSONObject(surveyResult)
                val completed = json["completion_status"] as String
                if ("completed" == completed) {
                    saveLastSurveyParticipationDate(context)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Each intent is handled by at most one branch, tested in this order, so an intent with
     * several flags set acts only on the first true one. A null intent is ignored.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null) {
            if (intent.getBooleanExtra(START_SURVEY_INVITATION, false)) {
                Log.d(TAG, "received invitation command");
                checkForSurveyInvitation(context)
            }
            // survey was delayed
            else if (intent.getBooleanExtra(SURVEY_WAS_DELAYED, false)) {
                Log.d(TAG, "received delay command")
                trackEvent(context, "umfrage_spaeter")
                // A delay only removes the notification and records no participation date, so the
                // next invitation check can invite again.
                SatisfactionSurveyNotification.cancelSurveyInvite(context)
            }
            // survey was deleted
            else if (intent.getBooleanExtra(SURVEY_WAS_DELETED, false)) {
                Log.d(TAG, "received delete command")
                // Deleting the invitation counts as participation, which blocks new invitations
                // for the rest of today.
                saveLastSurveyParticipationDate(context)
            }
            // survey was started
            else if (intent.getBooleanExtra(SURVEY_HAS_STARTED, false)) {
                Log.d(TAG, "received start command");
                trackEvent(context, "umfrage_teilnehmen")
                // The date is saved when the survey starts, not only when it is completed, so an
                // abandoned survey still prevents a second invitation on the same day.
                saveLastSurveyParticipationDate(context)
            }
            // survey was finished
            else if (intent.getBooleanExtra(SURVEY_WAS_FINISHED, false)) {
                Log.d(TAG, "received finish command")
                trackEvent(context, "umfrage_abgeschlossen")
                val surveyResult = intent.getStringExtra(SURVEY_RESPONSE)
                // The finish branch saves the date again only for a completed response,
                // overwriting the date written at start.
                onSurveyPostProcess(context, surveyResult)
            }
        }
    }

    companion object {
        private val TAG = SatisfactionSurvey::class.java.simpleName

        /**
         * Passed as the request code when the survey is launched from an activity, so that
         * activity can recognise the returning result.
         */
        const val SURVEY_REQUEST_CODE = 24537
        private const val SURVEY_MONKEY_HASH = "SURVEY_HASH_PLACEHOLDER"
        /**
         * Key names inside the SATISFACTION_SURVEY_TAG preferences file; each stored value is a
         * Gson-serialized Date.
         */
        private const val LAST_SURVEY_INVITATION_DATE = "date_of_last_invitation_of_satisfaction_survey"
        private const val LAST_SURVEY_PARTICIPATION_DATE = "date_of_last_participation_of_satisfaction_survey"
        private const val LAST_SURVEY_DELAY_DATE = "date_of_last_delay_of_satisfaction_survey"
        private const val SATISFACTION_SURVEY_TAG = "SatisfactionSurvey"

        const val START_SURVEY_INVITATION = "start_survey_invite_check"
        const val SURVEY_WAS_DELETED = "survey_was_deleted"
        const val SURVEY_HAS_STARTED = "survey_has_started"
        const val SURVEY_WAS_DELAYED = "survey_was_delayed"
        const val SURVEY_WAS_FINISHED = "survey_was_finished"
        const val SURVEY_RESPONSE = "survey_response"

        /**
         * Checks whether a survey invitation is pending for the given tracking item.
         */
        fun hasPendingSurvey(context: Context, item: TrackingItem): Boolean {
            // Answers the same question as checkForSurveyInvitation for a single item, but also
            // asks the remote config whether invitations may be created.
            val lastShipmentUpdate = item.lastModified

            // Only items with a modification time, state 5 and a direction other than FROM_ME can
            // have a pending survey.
            if (lastShipmentUpdate == null ||
                item.newState != 5 ||
                item.shipmentDirection == ShipmentDirection.FROM_ME) {
                return false
            }

            val isUserQualified = isUserQualifiedForSurvey(context)
            if (!isUserQualified) {
                return false
            }

            val remoteConfigService = DI.get(RemoteConfigService::class.java)
            val canCreateSurveyInvitations = remoteConfigService.canCreateSurveyInvitations()
            if (!canCreateSurveyInvitations) {
                return false
            }

            val surveyPreference = context.getSharedPreferences(SATISFACTION_SURVEY_TAG, Context.MODE_PRIVATE)
            val lastSurveyParticipationDate = surveyPreference.getString(LAST_SURVEY_PARTICIPATION_DATE, null)
            // For example, an item modified today is valid. One modified yesterday is valid unless
            // the stored participation date is also yesterday.
            val isValidForParticipation = isValidForParticipation(context, lastShipmentUpdate.time)

            // If the user never participated, the item's timing alone decides.
            if (lastSurveyParticipationDate == null && isValidForParticipation) {
                return true
            }

            if (lastSurveyParticipationDate == null) {
                return false
            }

            // The stored string was written by saveLastSurveyParticipationDate, so the same Gson
            // setup must read it back.
            val date = GsonUtil.createGson().fromJson(lastSurveyParticipationDate, Date::class.java)

            // A participation before today allows a new survey when the item's timing is valid; a
            // participation today always blocks it.
            return !DateUtils.isToday(date.time) && isValidForParticipation
        }

        /**
         * Opens the dialog to make a survey
         */
        fun startSurvey(activity: Activity, shipmentId: String) {
            // close opened notification
            SatisfactionSurveyNotification.cancelSurveyInvite(activity)
            // The shipment id reaches the survey as a custom variable; see getCustomVariables.
            val additionalParameters = getCustomVariables(shipmentId)

            // hand over shipmentId as additional parameter
            f().g(activity, SURVEY_REQUEST_CODE, SURVEY_MONKEY_HASH, additionalParameters)

            // notify the receiver that the survey was started
            val broadCast = Intent(activity, SatisfactionSurvey::class.java)
            // Sent through the receiver so that tracking and saving the participation date happen
            // in the same place as for the other commands.
            broadCast.putExtra(SURVEY_HAS_STARTED, true)
            activity.sendBroadcast(broadCast)
        }

        private fun checkForSurveyInvitation(context: Context) {
            val trackingItemService = DI.get(TrackingItemsStorageService::class.java)
            // Uses the same state value 5 that hasPendingSurvey requires.
            val deliveredShipments = trackingItemService.getTrackingItemsWithStatus(5)

            val isUserQualified = isUserQualifiedForSurvey(context)
            val hasAlreadyParticipateToday = hasAlreadyParticipateToday(context)
            // Checked once before the loop, because neither condition depends on the shipment.
            if (!isUserQualified || hasAlreadyParticipateToday) {
                return
            }

            // only the first matching shipment will be notified
            for (trackingItem in deliveredShipments) {
                val lastShipmentUpdate = trackingItem.lastModified
                // Items without a modification time, or sent by the user, are skipped. The first
                // item that passes all checks ends the loop, so at most one notification is sent
                // per call.
                if (lastShipmentUpdate != null
                    && isValidForParticipation(context, lastShipmentUpdate.time)
                    && trackingItem.shipmentDirection != ShipmentDirection.FROM_ME) {

                    // if the shipment qualifies for the survey, a notification will be sent
                    SatisfactionSurveyNotification.sendNotification(context, trackingItem)

                    trackEvent(context, "umfrageaufruf_eindeutig")
                    saveLastSurveyInvitationDate(context)
                    return
                }
            }
        }

        private fun loadLastSurveyParticipationDate(context: Context): Date? {
            val surveyPreference = context.getSharedPreferences(SATISFACTION_SURVEY_TAG, Context.MODE_PRIVATE)
            val lastSurveyParticipationDate = surveyPreference.getString(LAST_SURVEY_PARTICIPATION_DATE, null)
            // When nothing has been stored the string is null, and Gson's fromJson returns null
            // for null input, which means "never participated".
            return GsonUtil.createGson().fromJson(lastSurveyParticipationDate, Date::class.java)
        }

        private fun saveLastSurveyParticipationDate(context: Context) {
            val surveyPreference = context.getSharedPreferences(SATISFACTION_SURVEY_TAG, Context.MODE_PRIVATE)
            val editor = surveyPreference.edit()
            val dateAsString = GsonUtil.createGson().toJson(Date())
            editor.putString(LAST_SURVEY_PARTICIPATION_DATE, dateAsString)
            // Recording a participation clears any stored delay date in the same apply.
            editor.putString(LAST_SURVEY_DELAY_DATE, null)
            editor.apply()
        }

        private fun saveLastSurveyInvitationDate(context: Context) {
            val surveyPreference = context.getSharedPreferences(SATISFACTION_SURVEY_TAG, Context.MODE_PRIVATE)
            val editor = surveyPreference.edit()
            val dateAsString = GsonUtil.createGson().toJson(Date())
            editor.putString(LAST_SURVEY_INVITATION_DATE, dateAsString)
            editor.apply()
        }

        /**
         * Tracks the event with the app's analytics tool.
         */
        private fun trackEvent(context: Context, event: String) {
            // The application object must be a HermesApplication; otherwise the cast throws
            // ClassCastException.
            val appContext = context.applicationContext
            (appContext as HermesApplication).trackPageEvent(event)
        }

        private fun getCustomVariables(shipmentId: String): JSONObject {
            // JSONObject.quote escapes and wraps the id, so an id such as a"b becomes "a\"b" and
            // the text stays valid JSON.
            val jsonString = "{ \"shipmentId\": ${JSONObject.quote(shipmentId)}, \"os\": \"Android\" }"

            val json = JSONObject()
            try {
                return JSONObject(jsonString)
            } catch (e: JSONException) {
                // nothing to do
            }

            // Reached only if parsing fails, and returns an object without any variables.
            return json
        }

        private fun isValidForParticipation(context: Context, timeInMillis: Long): Boolean {
            // && binds tighter than ||, so this reads: today, or (yesterday and no participation
            // yesterday).
            return DateUtils.isToday(timeInMillis) ||
                DateUtil.wasYesterday(timeInMillis) && !hasAlreadyParticipateYesterday(context)
        }

        private fun isUserQualifiedForSurvey(context: Context): Boolean {
            // Permission is checked first; without it, no location is read.
            return hasLocationPermission(context) && isInSurveyRange(context)
        }

        private fun hasLocationPermission(context: Context): Boolean {
            // Fine and coarse location must both be granted; either one alone is not enough.
            return ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
        }

        private fun isInSurveyRange(context: Context): Boolean {
            val location = getLastLocation(context)

            val remoteConfigService = DI.get(RemoteConfigService::class.java)
            val survey = remoteConfigService.remoteConfiguration.survey

            // Without a survey section, a location or configured ranges, the user counts as out of
            // range.
            survey?.let {
                val surveyRanges = survey.ranges

                if (location != null && surveyRanges != null) {
                    for (range in surveyRanges) {
                        val deviceLocation = location.distanceTo(getSurveyTargetLocation(range))
                        // distanceTo returns metres and the radius is multiplied by 1000, so the
                        // radius is in kilometres. For example, a radius of 5 accepts a device up
                        // to 5000 m from the centre. The first matching range wins.
                        if (deviceLocation <= range.radius * 1000) {
                            return true
                        }
                    }
                }

            }

            return false
        }

        private fun getLastLocation(context: Context): Location? {
            // The safe cast gives null instead of throwing if the service is not a
            // LocationManager, and then no location is returned.
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

            if (locationManager != null &&
                ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {

                var lastLocationGPS: Location? = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                var lastNetworkLocation: Location? =
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

                // If one provider has no fix, the other one is used, or null if both lack one.
                // Otherwise the fix with the later timestamp wins, and a tie goes to the network
                // fix.
                return when {
                    lastLocationGPS == null || lastNetworkLocation == null -> {
                        lastLocationGPS ?: lastNetworkLocation
                    }
                    lastLocationGPS.time > lastNetworkLocation.time -> lastLocationGPS
                    else -> lastNetworkLocation
                }
            }

            return null
        }

        private fun getSurveyTargetLocation(range: AreaRange): Location {
            // The provider name only labels the Location; distanceTo uses just the latitude and
            // longitude.
            val targetLocation = Location(LocationManager.GPS_PROVIDER)
            targetLocation.latitude = range.latitude
            targetLocation.longitude = range.longitude
            return targetLocation
        }

        private fun hasAlreadyParticipateToday(context: Context): Boolean {
            val lastSurveyParticipationDate = loadLastSurveyParticipationDate(context)

            // Null when nothing has been stored, so a user who never took part counts as not
            // having taken part today.
            return lastSurveyParticipationDate != null && DateUtils.isToday(lastSurveyParticipationDate.time)
        }

        private fun hasAlreadyParticipateYesterday(context: Context): Boolean {
            val lastSurveyParticipationDate = loadLastSurveyParticipationDate(context)

            // Used by isValidForParticipation to refuse yesterday's shipments when the user
            // already took part yesterday.
            return lastSurveyParticipationDate != null && DateUtil.wasYesterday(lastSurveyParticipationDate.time)
        }
    }
}
