/*
 * Gates app start: it first settles user consent, then gets the kill-switch commands and either
 * shows the most urgent command's dialog or forwards to HermesActivity. Consent handling can show
 * a custom banner, and every branch of it ends in startLoadingKillCommands. Kill commands come
 * from the kill service's cache unless it is older than a remote-configured cooldown; only then is
 * a request sent. killTask and killRequestPending are shared with onPause and onResume, so a
 * request cut off by pausing is sent again when the screen returns. Forwarding to HermesActivity
 * goes through ServerErrorActivity instead when an error state is recorded and the server reports
 * as down.
 */
package de.dallera.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import de.dallera.app.error.ServerErrorActivity
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.kill.KillAction
import de.dallera.app.models.kill.KillCommands
import de.dallera.app.models.kill.KillDialog
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.show
import de.dallera.app.widgets.ClearableEditText
import de.dallera.app.widgets.rating.AppRater

class MainActivity : AppCompatActivity() {

    /**
     * Handle of the kill-command request in flight; onPause cancels it.
     */
    internal var killTask: Task? = null

    /**
     * Set when a request starts and cleared when its result or error arrives; onResume reads it to
     * tell an unfinished request from a finished one.
     */
    private var killRequestPending = false

    /**
     * Null when the application object is not a HermesApplication; the null-safe calls then skip
     * tracking, consent and loading.
     */
    private val hApplication: HermesApplication?
        get() = application as? HermesApplication

    private fun loadKillCommands(application: HermesApplication) {

        var osVersion = Build.VERSION.RELEASE
        var appVersion = application.version

        // Falls back to 24.0 when any link of the remote configuration chain is null.
        val duration: Double = hApplication?.remoteConfigService?.remoteConfiguration?.killSwitchCooldown ?: 24.0

        // Only a stale cache leads to a network request; a fresh one is used directly in the else
        // branch.
        if (application.killService.areCommandsOlderThan(duration)) {

            showVersionChangeDialog(osVersion, appVersion) { os, app ->
                osVersion = os
                appVersion = app

                killRequestPending = true
                // The version strings passed here are the ones returned by
                // showVersionChangeDialog, which beta builds may have edited.
                killTask = application.killService.loadKillCommands(null, appVersion, osVersion, object : ResultOrErrorCallback<KillCommands, RestError<HermesValidationError>> {
                    override fun onResult(commands: KillCommands) {

                        killRequestPending = false
                        showDialogOrStartOver(commands)
                    }

                    override fun onError(error: RestError<HermesValidationError>) {
                        // An error is handled as a result with a new empty KillCommands, so
                        // killRequestPending is cleared and the flow still moves on.
                        onResult(KillCommands())
                    }

                })
            }

        } else {

            // The cached commands may be null; showDialogOrStartOver then starts the main screen.
            showDialogOrStartOver(application.killService.killCommands)
        }
    }

    private fun onUpdate() {

        (application as? HermesApplication)?.killService?.invalidateCache()

        AppRater.openPlayStore(this)
    }

    /**
     * The only button leads to the store, and the dialog cannot be cancelled, so this branch never
     * reaches the main screen.
     */
    private fun showBlockingDialog(dialog: KillDialog?) {

        AlertDialog.Builder(this).apply {

            setTitle(dialog?.title)
            setMessage(dialog?.message)

            setCancelable(false)

            setPositiveButton("JETZT UPDATEN") { _, _ -> onUpdate() }

        }.create().show()
    }

    private fun showConsentDialog() {

        // Inflated without a parent because the dialog hosts the view.
        val consentView: View = LayoutInflater.from(this).inflate(R.layout.dialog_consent, null, false)

        AlertDialog.Builder(this).apply {

            setView(consentView)

            // Not cancellable, so the flow continues only through one of the three buttons.
            setCancelable(false)
        }.create().apply {

            consentView.findViewById<Button>(R.id.agreeButton).setOnClickListener {

                hApplication?.trackClickEvent("Cookiebanner Ok")

                hApplication?.usercentricsUtil?.agreeAll()

                dismiss()

                startLoadingKillCommands()
            }

            consentView.findViewById<Button>(R.id.denyButton).setOnClickListener {

                hApplication?.trackClickEvent("Cookiebanner Ablehnen", true)

                hApplication?.usercentricsUtil?.denyAll()

                dismiss()

                startLoadingKillCommands()
            }

            consentView.findViewById<Button>(R.id.editButton).setOnClickListener {

                // The spinner stays visible until the consent page reports ready, which dismisses
                // the banner.
                show(consentView.findViewById<ProgressBar>(R.id.loadingSpinner))

                hApplication?.trackClickEvent("Cookiebanner Einstellen", true)

                hApplication?.usercentricsUtil?.showConsentPage(
                        this@MainActivity,
                        this@MainActivity.findViewById<LinearLayout>(R.id.usercentricView),
                        true,
                        onReady = { dismiss() },
                        onDismiss = { startLoadingKillCommands() },
                        onFailure = { startLoadingKillCommands() }
                ) ?: run {

                    // Runs when the application, its usercentrics util or the call's result is
                    // null, so loading still starts.
                    startLoadingKillCommands()
                }
            }

            hApplication?.trackPageEvent("Cookiebanner")

            // Makes the window background transparent so that only the custom layout is visible.
            window?.setBackgroundDrawableResource(android.R.color.transparent)

        }.show()
    }

    private fun showDialog(dialog: KillDialog?) {

        // Without the application nothing is shown and the dialog is not marked as seen.
        val application = hApplication ?: return

        val dialogId: Int? = dialog?.id

        when (dialog?.action) {
            KillAction.Block -> {

                showBlockingDialog(dialog = dialog)
            }

            KillAction.Warning -> {

                showWarningDialog(dialog = dialog)
            }

            KillAction.Update -> {

                showUpdateDialog(dialog = dialog)
            }

            KillAction.Info -> {

                showInfoDialog(dialog = dialog)
            }

            else -> {

                // A null or unlisted action goes straight to the main screen.
                startMainActivity()
            }
        }

        // Recorded after the dispatch for every action, including none, when there is a dialog id.
        if (dialogId != null) application.killService.setDialogSeenByUser(dialogId)
    }

    internal fun showDialogOrStartOver(commands: KillCommands?) {

        // Null commands, or a most urgent command without a dialog, both lead to
        // startMainActivity.
        if (commands?.theMostUrgentCommand?.dialog != null) {

            showDialog(commands.theMostUrgentCommand?.dialog)

        } else {

            startMainActivity()
        }
    }

    private fun showInfoDialog(dialog: KillDialog?) {

        AlertDialog.Builder(this).apply {

            setTitle(dialog?.title)
            setMessage(dialog?.message)

            setCancelable(false)

            setPositiveButton("OK") { _, _ -> startMainActivity() }

        }.create().show()
    }

    private fun showUpdateDialog(dialog: KillDialog?) {

        AlertDialog.Builder(this).apply {

            setTitle(dialog?.title)
            setMessage(dialog?.message)

            setCancelable(false)

            setPositiveButton("JETZT UPDATEN") { _, _ -> onUpdate() }
            // Unlike the blocking dialog, this one lets the user continue with the current
            // version.
            setNegativeButton("SPÄTER") { _, _ -> startMainActivity() }

        }.create().show()
    }

    private fun showVersionChangeDialog(osVersionCode: String, appVersionCode: String, result: (String, String) -> Unit) {

        // Beta builds may override the reported version codes before the kill commands are requested
        if (appVersionCode.contains(".beta")) {

            // Inflated against the decor view for layout parameters but not attached, since the
            // dialog adds it.
            val editView: View = LayoutInflater.from(this).inflate(R.layout.dialog_change_version_code, window.decorView as ViewGroup, false)

            val editOsText: ClearableEditText? = editView.findViewById(R.id.osVersionCode)
            editOsText?.setText(osVersionCode)

            val editAppText: ClearableEditText? = editView.findViewById(R.id.appVersionCode)
            editAppText?.setText(appVersionCode)

            AlertDialog.Builder(this).apply {

                setTitle("Versions Code ändern?")
                setView(editView)

                setPositiveButton("Ok") { _, _ ->

                    result(editOsText?.text.toString(), editAppText?.text.toString())
                }

                setCancelable(false)

            }.show()
        } else {

            // Non-beta builds call back at once with the values unchanged.
            result(osVersionCode, appVersionCode)
        }
    }

    private fun showWarningDialog(dialog: KillDialog?) {

        val alertDialogBuilder = AlertDialog.Builder(this)

        alertDialogBuilder.run {

            setTitle(dialog?.title)
            setMessage(dialog?.message)

            setCancelable(false)

            setPositiveButton("JETZT UPDATEN") { _, _ -> onUpdate() }
            setNegativeButton("OK") { _, _ -> startMainActivity() }

        }.create().show()
    }

    internal fun startLoadingKillCommands() {

        val application = hApplication ?: return

        loadKillCommands(application)
    }

    private fun startMainActivity() {

        // Forwards the launching intent's extras and data URI to HermesActivity, with the
        // transition animation turned off.
        val startMain = {

            Intent(this, HermesActivity::class.java)
                .putExtras(intent)
                .apply { data = intent.data }
                .also { startActivity(it) }

            overridePendingTransition(0, 0)
        }

        val startError = { startActivity(Intent(this, ServerErrorActivity::class.java));
                           overridePendingTransition(0, 0) }

        // The server is queried only when an error state is recorded; the callback then picks the
        // error screen or the main screen.
        if (ServerErrorActivity.isErrorState(this)) {
            hApplication?.isServerDown {
                if (it) {
                    startError()
                } else {
                    startMain()
                }
            }
        } else {
            startMain()
        }
    }

    /**
     * onStartOver runs when no consent banner is needed, when the check fails, or when the
     * application or util is missing.
     */
    private fun handleConsentCondition(onStartOver: () -> Unit) {

        hApplication?.usercentricsUtil?.showConsentPage(
            this,
            null,
            onReady = { if (it) showConsentDialog() else onStartOver() },
            onFailure = { onStartOver() }
            ) ?: onStartOver()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_init)

        // Kill commands load only after consent is settled, so no request goes out while the
        // banner is open.
        handleConsentCondition {
            startLoadingKillCommands()
        }
    }

    override fun onPause() {

        super.onPause()

        // killRequestPending is left unchanged here, so onResume can see that the cancelled
        // request never finished.
        killTask?.cancel()
    }

    override fun onResume() {

        super.onResume()

        // A request cancelled in onPause is started again once this screen is back in the foreground.
        if (killRequestPending && killTask?.isCancelled == true) {

            killRequestPending = false
            startLoadingKillCommands()
        }
    }
}
