package de.dallera.app

import android.content.Intent

/**
 * Holds just the data from an activity result.
 *
 * Activity results may arrive before `onResume()` is called, so the data is kept here until it can be
 * handled within the lifecycle.
 */
data class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?)
