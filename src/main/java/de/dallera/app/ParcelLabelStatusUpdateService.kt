/*
 * Runs a repeating background refresh of parcel labels through the platform JobScheduler.
 * enqueueWork schedules a one-off job under the fixed JOB_ID, with its minimum latency and
 * override deadline both set to the timeout, so it fires after about that delay. When the job
 * starts, onStartJob asks ParcelLabelService to update the labels and immediately enqueues the
 * next run. The update callback sends a local PARCEL_STATUS_UPDATED broadcast only when it gets a
 * non-empty list. cancelWork removes the pending job by the same ID.
 */
package de.dallera.app

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import de.dallera.app.models.parcel.ParcelLabel
import de.dallera.app.services.Callback
import de.dallera.app.services.DI
import de.dallera.app.services.ParcelLabelService

/**
 * JobService to be scheduled by the JobScheduler.
 * Updates the parcel labels and schedules itself again.
 */
class ParcelLabelStatusUpdateService : JobService() {

    companion object {
        /**
         * Action of the local broadcast that receivers filter on to learn that labels changed.
         */
        const val PARCEL_STATUS_UPDATED = "de.dallera.app.PARCEL_SERVICE_UPDATED"
		const val every5Minutes = 300000L // 5 minutes

		private val TAG = ParcelLabelStatusUpdateService::class.java.simpleName
        // Unique job ID for this service.
        const val JOB_ID = 1000

		/**
		 * Scheduling again with the same JOB_ID replaces any pending job with that ID. The default
		 * of 300000 ms makes the job due after 300 seconds, and the log line prints 300.
		 */
		fun enqueueWork(context: Context, timeout : Long = every5Minutes) {
            val parcelLabelUpdateComp = ComponentName(context,
					ParcelLabelStatusUpdateService::class.java)
			val parcelLabelUpdateJob = JobInfo.Builder(JOB_ID, parcelLabelUpdateComp)
             parcelLabelUpdateJob.setMinimumLatency(timeout)
             parcelLabelUpdateJob.setOverrideDeadline(timeout)
             Log.d("HermesTest","Scheduled Job to start in ${timeout/1000} seconds")
             val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE)
                    as JobScheduler
            scheduler.schedule(parcelLabelUpdateJob.build())
        }

        fun cancelWork(context: Context) {
			val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE)
									as JobScheduler
            scheduler.cancel(JOB_ID)
        }
    }

    override fun onStartJob(jobParameters: JobParameters?): Boolean {
        Log.d(TAG, "Updating parcel labels...")
		Log.d("HermesTest","start job")
		val parcelLabelService = DI.get(ParcelLabelService::class.java)
		parcelLabelService.updateParcelLabels(object : Callback<List<ParcelLabel>> {
            override fun accept(parcelLabels: List<ParcelLabel>?) {
                // The safe call yields null for a null list, and null is not equal to false, so
                // null and empty lists both send nothing.
                if (parcelLabels?.isNullOrEmpty() == false) {
                    val statusIntent = Intent()
					statusIntent.action = PARCEL_STATUS_UPDATED

                    LocalBroadcastManager.getInstance(this@ParcelLabelStatusUpdateService).sendBroadcast(statusIntent)
                }
            }
        })
		Log.d("HermesTest","schedule new job")
		// The next run is queued right after the update is requested, not after its callback has
		// fired.
		enqueueWork(applicationContext)
        // Returning true tells the system the job is still doing work after this method returns.
        return true
    }

    /**
     * Returning true asks the system to reschedule the job if it is stopped early.
     */
    override fun onStopJob(jobParameters: JobParameters?): Boolean {
        return true
    }
}
