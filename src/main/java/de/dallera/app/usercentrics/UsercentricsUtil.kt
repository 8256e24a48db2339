/*
 * Wraps the Usercentrics consent SDK to show its consent UI and report whether individual services
 * have consent. showConsentPage builds a new SDK instance, subscribes to consent-status events and
 * then initializes it. The instance is stored only in the success callback, so agreeAll and
 * denyAll do nothing before that point. lastKnownServices is refreshed on initialization and on
 * each status event, and onConsentUpdate fires after every refresh. serviceEnabled reads the live
 * instance when there is one and otherwise falls back to that cache.
 */
package de.dallera.app.usercentrics

import android.content.Context
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.usercentrics.sdk.Usercentrics
import com.usercentrics.sdk.models.common.UCError
import com.usercentrics.sdk.models.common.UserOptions
import com.usercentrics.sdk.models.dataFacade.ConsentType
import com.usercentrics.sdk.models.settings.Service
import com.usercentrics.sdk.models.common.InitialView

class UsercentricsUtil(val onConsentUpdate: () -> Unit = {}) {
    // Stays null until an initialize callback succeeds; each showConsentPage call replaces it with
    // a fresh instance.
    private var instance: Usercentrics? = null

    fun agreeAll() {
        // The empty lambda ignores the completion result.
        instance?.acceptAllServices(ConsentType.EXPLICIT, {})
    }

    fun denyAll() {
        instance?.denyAllServices(ConsentType.EXPLICIT, {})
    }

    /**
     * Actively enabled check for UI display.
     * Refuse by default.
     *
     * @return Boolean if service is actively enabled
     *
     */
    fun serviceEnabled(serviceKey: ConsentService): Boolean {
        // Matches on service name against ConsentService.key. With no instance and an empty cache,
        // nothing is found.
        val requestedService = (instance?.getServices() ?: lastKnownServices).firstOrNull { it.name == serviceKey.key }
        return (requestedService?.consent?.status ?: false)
    }

    // If getServices returns null, the previous list is kept.
    var lastKnownServices: List<Service> = listOf()

    fun showConsentPage(
        context: AppCompatActivity,
        parent: ViewGroup?,
        forced: Boolean = false,
        onReady: ((firstLayer: Boolean) -> Unit)? = null,
        onDismiss: (() -> Unit)?  = null,
        onFailure: ((error: UCError) -> Unit)? = null
    ) {

        val usercentrics = createInstance(context).also {
            // The subscription is attached before initialize is called.
            it.subscribeEvent("uc_consent_status") { _ ->
                it.getServices()?.let { retrivedServices ->
                    lastKnownServices = retrivedServices
                    onConsentUpdate()
                }
            }
        }

        //Load Usercentrics UI and use it immediately
        usercentrics.initialize(
            callback = { initResponse ->
                this.instance = usercentrics

                usercentrics.getServices()?.let {
                    this.lastKnownServices = it
                    onConsentUpdate()
                }

                onReady?.invoke(initResponse.initialLayer == InitialView.FIRST_LAYER)

                if ((initResponse.initialLayer == InitialView.FIRST_LAYER || forced) && parent != null) {

                    val ui = usercentrics.getPredefinedUI(
                        assets = null,
                        dismissView = {
                            // remove layer and inform
                            parent.removeAllViews()
                            onDismiss?.invoke()
                        }
                    )

                    parent.addView(ui)
                } else {
                    onDismiss?.invoke()
                }
            },
            onFailure = {
                if(onFailure?.invoke(it) == null) {
                    // view wasn't handled => dismiss
                    onDismiss?.invoke()
                }
            }
        )
    }

    companion object {
        /**
         * Each call builds a separate SDK object with fixed settings and options, bound to the
         * given context.
         */
        private fun createInstance(context: Context) : Usercentrics {
            return Usercentrics(
                settingsId = "YOUR_USERCENTRICS_SETTINGS_ID",
                options = UserOptions(null, "DE", null, true, true),
                context = context
            )
        }
    }
}
