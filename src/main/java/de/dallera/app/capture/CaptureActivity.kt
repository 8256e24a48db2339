/*
 * Scans a barcode with the device camera and hands its raw value back to the calling activity as a
 * result extra. onCreate checks for a camera, for Play Services and for a working detector. It
 * then builds a BarcodeDetector whose MultiProcessor makes trackers from
 * GraphicBarcodeTrackerFactory, with this activity as their callback, and wraps the detector in a
 * CameraSource. onResume requests the camera permission or starts the preview, a granted
 * permission result also starts it, onPause stops it and onDestroy releases it. The first new
 * barcode reported plays a tone, sets RESULT_OK with the value under RESULT and finishes.
 */
package de.dallera.app.capture

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Camera
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

import de.dallera.app.CaptureHelpActivity
import de.dallera.app.HermesApplication
import de.dallera.app.R
import de.dallera.app.util.InfoDialog
import de.dallera.app.widgets.camera.CameraSourcePreview
import de.dallera.app.widgets.camera.GraphicOverlay

import java.io.IOException

class CaptureActivity : AppCompatActivity(), GraphicBarcodeTrackerFactory.BarcodeCallback {

    companion object {
        /**
         * Key of the Intent extra under which barcodeDetected returns the barcode's raw value to
         * the caller.
         */
        const val RESULT = "result"

        private val TAG = CaptureActivity::class.java.simpleName

        /**
         * Matched in onRequestPermissionsResult; results carrying any other code are ignored
         * there.
         */
        private const val PERMISSIONS_REQUEST_CODE_CAMERA = 242354
        /**
         * Passed to the Play Services error dialog so that onActivityResult can recognise the
         * dialog's outcome.
         */
        private const val REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001
    }

    /**
     * Built at the end of onCreate only when Play Services and the detector are ready, otherwise
     * left null so startCameraSource returns early; reset to null when starting fails.
     */
    private var cameraSource: CameraSource? = null
    private var preview: CameraSourcePreview? = null
    private var graphicOverlay: GraphicOverlay? = null

    /**
     * Last barcode acted on; detections are compared to it by raw value so a repeated code is
     * dropped.
     */
    @Volatile
    private var currentBarcode: Barcode? = null
    private var toneGenerator: ToneGenerator? = null
    /**
     * Set when a permission request is sent and cleared only when it is granted; while true,
     * onResume does not call checkPermissionAndStartCamera again.
     */
    private var isPermissionPending = false

    /**
     * Returns true only when Play Services report SUCCESS. A user-resolvable error shows the
     * system dialog, whose outcome arrives in onActivityResult, and any other error shows a toast
     * and finishes. Both failures return false, so onCreate builds no detector or camera source.
     */
    private fun checkPlayServices(): Boolean {
        val resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                val dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, REQUEST_CODE_RECOVER_PLAY_SERVICES)
                dialog.show()
            } else {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show()
                finish()
            }
            return false
        }
        return true
    }

    /**
     * The getter makes a new listener on each access; its click closes the activity and is used by
     * every error dialog here.
     */
    private val okListener: DialogInterface.OnClickListener
        get() = DialogInterface.OnClickListener { _, _ -> this@CaptureActivity.finish() }

    /**
     * Lets the allow button of the denied-permission dialog run the permission check again, which
     * re-sends the request.
     */
    private val actionButtonListener: DialogInterface.OnClickListener
        get() = DialogInterface.OnClickListener { _, _ -> checkPermissionAndStartCamera() }

    private fun hideSoftKeys() {
    }


    private fun playSound() {
        // toneGenerator is created in onCreate on the same path that builds the detector, so it is
        // set whenever a barcode can be reported.
        toneGenerator!!.startTone(93, 200)
    }

    override fun barcodeDetected(barcode: Barcode) {
        // Moves the result handling onto the UI thread before reading currentBarcode, setting the
        // result and finishing.
        runOnUiThread(Runnable {
            // Ignore a barcode whose value was already processed
            val current = currentBarcode
            // Example: after code "A" was handled, a second "A" report arriving before the
            // activity closes returns here without a second tone or result.
            if (current != null && current.rawValue == barcode.rawValue) {
                return@Runnable
            }
            // Cache this last detected barcode.
            currentBarcode = barcode
            playSound()
            val intent = Intent()
            intent.putExtra(RESULT, barcode.rawValue)
            // The result must be set before finish so the caller receives RESULT_OK and the value
            // under RESULT.
            setResult(Activity.RESULT_OK, intent)
            finish()
        })
    }

    /**
     * A cancelled Play Services dialog shows a message and finishes; other result codes for that
     * request leave the activity open. Any other request code goes to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(this, R.string.message_error_missing_play_services, Toast.LENGTH_SHORT).show()
                finish()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        hideSoftKeys()
        // Ensure that the camera is really available
        val pm = packageManager
        // -1 means no usable camera; the back camera is chosen when present and the front one only
        // as a fallback.
        var cam = -1
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            cam = Camera.CameraInfo.CAMERA_FACING_BACK
        } else if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            cam = Camera.CameraInfo.CAMERA_FACING_FRONT
        }
        // With no camera the OK button finishes, and returning before setContentView leaves every
        // view and camera field null.
        if (cam == -1) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.message_error_no_camera))
                    .setNeutralButton(getString(R.string.button_ok), okListener)
            builder.show()
            return
        }
        HermesApplication.forceOrientation(this)
        setContentView(R.layout.activity_capture)
        // When this is false the fields stay null and startCameraSource later returns without
        // starting anything.
        if (checkPlayServices()) {
            toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
            preview = findViewById<CameraSourcePreview>(R.id.cameraPreview)
            graphicOverlay = findViewById<GraphicOverlay>(R.id.barcodeOverlay)

            val help = findViewById<ImageButton>(R.id.cameraHelpButton)
            help.setOnClickListener {
                val i = Intent(this@CaptureActivity, CaptureHelpActivity::class.java)
                startActivity(i)
            }
            val context = applicationContext
            // A barcode detector is created to track barcodes. An associated multi-processor instance
            // is set to receive the barcode detection results. The factory is used by the
            // multi-processor to create a separate tracker instance for each barcode.
            val builder = BarcodeDetector.Builder(context)
            // Limits detection to the formats in this bitmask.
            builder.setBarcodeFormats(385)
            val barcodeDetector = builder.build()
            // The factory gets this activity as its BarcodeCallback, which is how detections reach
            // barcodeDetected.
            val barcodeFactory = GraphicBarcodeTrackerFactory(this, graphicOverlay as GraphicOverlay)
            barcodeDetector.setProcessor(MultiProcessor.Builder(barcodeFactory).build())
            if (!barcodeDetector.isOperational) {
                // Check for low storage.
                val lowstorageFilter = IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)
                // With a null receiver nothing is registered; the call only returns the current
                // sticky intent for the filter, so non-null means storage is reported low.
                val hasLowStorage = registerReceiver(null, lowstorageFilter) != null
                if (hasLowStorage) {
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage(getString(R.string.message_error_low_storage))
                            .setNeutralButton(getString(R.string.button_ok), okListener)
                    builder.show()
                } else {
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage(getString(R.string.message_error_barcode_not_operational))
                            .setNeutralButton(getString(R.string.button_ok), okListener)
                    builder.show()
                }
                // Returning here leaves cameraSource null, so the preview never starts.
                return
            }
            // Creates the camera source.
            val cameraBuilder = CameraSource.Builder(context, barcodeDetector)
                    .setRequestedPreviewSize(640, 480)
                    .setFacing(cam)
                    .setRequestedFps(30.0f)
            // Not started here; onResume starts it once the camera permission is held.
            cameraSource = cameraBuilder.build()
        }
    }

    public override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSIONS_REQUEST_CODE_CAMERA) {
            return
        }
        if (grantResults.size != 0) {
            // Only the first entry is checked because the request names the camera permission
            // alone; an empty array changes nothing.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, start the camera preview.
                startCameraSource()
                isPermissionPending = false
            } else {
                showPermissionDeniedDialog()
            }
        }
    }

    /**
     * OK closes the activity, and allow re-runs the permission check through actionButtonListener.
     */
    private fun showPermissionDeniedDialog() {
        InfoDialog.showActionDialog(this, getString(R.string.title_hint),
                getString(R.string.permission_camera_denied), okListener,
                getString(R.string.button_allow),
                actionButtonListener)
    }

    private fun checkPermissionAndStartCamera() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            val permissions = arrayOf(Manifest.permission.CAMERA)
            // The request is sent only from API level M, where Activity.requestPermissions exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isPermissionPending = true
                requestPermissions(permissions,
                        PERMISSIONS_REQUEST_CODE_CAMERA)
            }
        } else {
            startCameraSource()
        }
    }

    override fun onDestroy() {
        // The preview can be null when onCreate returned early, hence the safe calls.
        preview?.release()

        if (toneGenerator != null) {
            toneGenerator!!.release()
        }

        super.onDestroy()
    }

    override fun onPause() {
        // Stopping here pairs with onResume, which starts the preview again.
        preview?.stop()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        hideSoftKeys()
        if (!isPermissionPending) {
            checkPermissionAndStartCamera()
        }
    }

    /**
     * Needs preview, cameraSource and graphicOverlay all set and returns silently if any is null.
     * On IOException the source is released and nulled, so later resumes start nothing.
     */
    private fun startCameraSource() {
        try {
            if (preview == null)
                return
            if (cameraSource == null)
                return
            val overlay = graphicOverlay ?: return
            preview!!.start(cameraSource!!, overlay)
        } catch (e: IOException) {
            Log.e(TAG, "Unable to start camera source.", e)
            cameraSource!!.release()
            cameraSource = null
        }
    }
}
