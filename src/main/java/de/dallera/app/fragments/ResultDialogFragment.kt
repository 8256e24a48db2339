/*
 * A base dialog fragment that hands a result back to its target fragment when it closes, sizes its
 * window for tablet or phone, and can offer a tutorial button. setResult stores RESULT_OK and an
 * intent, and onCancel resets the code to 0. onDismiss then posts the stored code and intent to
 * the target's onActivityResult. In onActivityCreated the title bar is hidden and the tutorial
 * button is either wired or hidden, depending on setTutorialEnable having been called beforehand.
 * The button animates until it is first tapped, and that tap is recorded per subclass in shared
 * preferences. Each tap builds a new Tutorial for the subclass hook startTutorial, and onPause
 * stops it.
 */
package de.dallera.app.fragments

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import de.dallera.app.HermesApplication
import de.dallera.app.HermesBaseActivity
import de.dallera.app.R
import de.dallera.app.models.Utils
import de.dallera.app.widgets.tutorial.Tutorial
import de.dallera.app.widgets.tutorial.TutorialAnimator
import de.dallera.app.widgets.tutorial.TutorialListener
import de.dallera.app.widgets.tutorial.TutorialStep

abstract class ResultDialogFragment : DialogFragment() {

    /**
     * Only onActivityCreated reads this, so setTutorialEnable must be called before that callback
     * to have any effect.
     */
    private var hasTutorial = false
    var isTabletMode = false
        private set
    /**
     * Stays 0, the value of RESULT_CANCELED, unless setResult runs, and onCancel sets it back to
     * 0.
     */
    private var resultCode: Int = 0
    private var resultIntent: Intent? = null
    private var tutorial: Tutorial? = null
    private var dialogTitleBar: LinearLayout? = null
    private var titleView: TextView? = null
    private var dialogTutorialButton: ImageButton? = null
    private var tutorialAnimator: TutorialAnimator? = null

    val application: HermesApplication?
        get() {
            val hostActivity = activity
            return if (hostActivity != null) hostActivity.application as HermesApplication else null
        }

    /**
     * A new listener is built on every read. A tap first records that the hint was seen, then
     * creates a fresh tutorial and passes it to startTutorial.
     */
    private val tutorialClickListener: View.OnClickListener
        get() = View.OnClickListener {
            onTutorialHasBeenNoticed()
            startTutorial(initTutorial())
        }

    open fun consumeOnBackPressed(): Boolean {
        return false
    }

    /**
     * Finishing and cancelling both clear the field, so a later closeTutorial on an already ended
     * tutorial does nothing.
     */
    private val tutorialEventListener: TutorialListener
        get() = object : TutorialListener {
            override fun hasFinished() {
                tutorial = null
            }

            override fun onNextStep(nextStep: TutorialStep) {

            }

            override fun wasCanceled(canceledStep: TutorialStep) {
                hasFinished()
            }
        }

    /**
     * Called from onPause. It stops a running tutorial with FINISHED and drops the reference, and
     * does nothing when no tutorial is running.
     */
    private fun closeTutorial() {
        if (tutorial != null) {
            tutorial!!.stop(Tutorial.TutorialEvent.FINISHED)
            tutorial = null
        }
    }

    /**
     * Overwrites any previous tutorial reference. The listener is registered so that the field is
     * cleared again when the tutorial ends.
     */
    private fun initTutorial(): Tutorial {
        Utils.nonNull(activity)
        tutorial = Tutorial(activity!!)
        tutorial!!.addTutorialListener(tutorialEventListener)
        return tutorial!!
    }

    /**
     * Subclass hook; the base implementation ignores the tutorial it is given.
     */
    open fun startTutorial(tutorial: Tutorial) {}

    /**
     * The flag is only written when an animator exists, which happens only when the flag was still
     * unset at view setup, so later taps write nothing.
     */
    private fun onTutorialHasBeenNoticed() {
        if (tutorialAnimator != null) {
            tutorialAnimator!!.stopAnimating()
            if (context != null) {
                val preferences = context!!.getSharedPreferences(TUTORIAL_FIRST_SEEN_ANIMATION_KEY, Context.MODE_PRIVATE)
                preferences.edit().putBoolean(animationKey, true).apply()
            }
        }
    }

    /**
     * Without a context this returns false, so no animation is started.
     */
    private fun shouldAnimateTutorialButton(): Boolean {
        return if (context != null) {
            val preferences = context!!.getSharedPreferences(TUTORIAL_FIRST_SEEN_ANIMATION_KEY, Context.MODE_PRIVATE)
            !preferences.getBoolean(animationKey, false)
        } else {
            false
        }
    }

    /**
     * One key per subclass, e.g. a subclass named FooDialog gives
     * "FooDialog.tutorial.first.seen.animation", stored in the preferences file named by the
     * constant itself.
     */
    private val animationKey: String
        get() = javaClass.simpleName + TUTORIAL_FIRST_SEEN_ANIMATION_KEY

    // Delivers the stored result to the target fragment on the next loop pass.
    private fun sendResult(): Boolean {
        // Target fragment and request code are read when the posted block runs, not at the moment
        // of dismissal.
        return Handler().post {
            val targetFragment = targetFragment
            targetFragment?.onActivityResult(targetRequestCode, resultCode, resultIntent)
        }
    }

    /**
     * Removes every fragment the manager holds, this one included, each in its own committed
     * transaction.
     */
    fun dismissToRoot() {
        val _fragmentManager = fragmentManager
        if (_fragmentManager != null) {
            val fragments = _fragmentManager.fragments
            for (f in fragments) {
                val ftx = _fragmentManager.beginTransaction()
                ftx.remove(f)
                ftx.commit()
            }
        }
    }

    fun finish() {
        // Dismissal passes through onDismiss, so finishing also delivers the stored result.
        dismiss()
    }

    fun hideKeyboard() {
        val _activity = activity
        if (_activity != null) {
            val service = _activity.getSystemService(Context.INPUT_METHOD_SERVICE)
            val imm = service as? InputMethodManager
            val view = view
            if (view != null && imm != null) {
                imm.hideSoftInputFromWindow(view!!.windowToken, 0)
            }
        }
    }

    fun hideTitle() {
        if (dialog != null) {
            val window = dialog!!.window
            // A window accepts feature requests only before its content is added. onCreateDialog
            // already requests NO_TITLE.
            window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Utils.nonNull(activity)
        // The cast requires the host to be a HermesBaseActivity. onViewCreated reads the same
        // value earlier.
        isTabletMode = (activity as HermesBaseActivity).isTabletMode

        val view = view

        if (view != null) {
            dialogTitleBar = view.findViewById(R.id.tabletTitleBar)
            titleView = view.findViewById(R.id.title)
            dialogTutorialButton = view.findViewById(R.id.tutorialTabletButton)
            // The title bar is hidden whatever the tablet mode.
            if (dialogTitleBar != null) {
                dialogTitleBar!!.visibility = View.GONE
            }
            if (dialogTutorialButton != null && hasTutorial) {
                dialogTutorialButton!!.setOnClickListener(tutorialClickListener)
                if (shouldAnimateTutorialButton()) {
                    tutorialAnimator = TutorialAnimator(dialogTutorialButton!!)
                    tutorialAnimator!!.startAnimating()
                }
            } else if (dialogTutorialButton != null) {
                dialogTutorialButton!!.visibility = View.GONE
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Marks the outcome as cancelled. onDismiss follows and still sends the callback, now with
        // code 0.
        resultCode = 0
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Utils.nonNull(activity)
        // Back presses go to consumeOnBackPressed first, and returning true keeps the dialog open.
        val dialog = object : Dialog(activity!!, theme) {

            override fun onBackPressed() {
                if (!consumeOnBackPressed()) {
                    super.onBackPressed()
                }
            }
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after both cancel and normal dismissal, so the target is called back either way
        // with the current resultCode.
        sendResult()
    }

    override fun onPause() {
        super.onPause()
        closeTutorial()
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null && dialog!!.window != null) {
            // Tablets get the fixed dialog_width dimension, phones the full width. The height is
            // always full.
            val width = if (isTabletMode) resources.getDimensionPixelSize(R.dimen.dialog_width) else ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog!!.window!!.setLayout(width, height)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Utils.nonNull(activity)
        isTabletMode = (activity as HermesBaseActivity).isTabletMode
    }

    fun setResult(requestCode: Int, intent: Intent) {
        // Keeps the current target and replaces only its request code. With no target set,
        // sendResult delivers nothing.
        setTargetFragment(targetFragment, requestCode)
        resultCode = Activity.RESULT_OK
        resultIntent = intent
    }

    fun setTutorialEnable(hasTutorial: Boolean) {
        this.hasTutorial = hasTutorial
    }

    fun setTitle(resId: Int) {
        // Without a dialog the fragment is embedded, so the title goes to the action bar, or to
        // the layout's title view if there is no action bar. Otherwise it goes to the dialog.
        if (dialog == null) {
            val activity = activity as AppCompatActivity?
            if (activity != null && activity.supportActionBar != null) {
                activity.supportActionBar!!.setTitle(resId)
            } else if (titleView != null) {
                titleView!!.setText(resId)
            }
        } else if (dialog != null) {
            dialog!!.setTitle(resId)
        }
    }

    fun setTitle(title: CharSequence) {
        // Unlike the resource overload, this does nothing when the fragment has no dialog.
        if (dialog != null) {
            dialog!!.setTitle(title)
        }
    }

    fun showDialog(dialogFragment: DialogFragment) {
        // show commits a fragment transaction, which is not allowed after the state has been
        // saved, so the call is skipped then.
        if (isStateSaved) return
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog)
        if (fragmentManager != null) {
            dialogFragment.show(fragmentManager!!, null)
        }
    }

    protected fun trackClick(event: String) {
        if (application != null) {
            application!!.trackClickEvent(event)
        }
    }

    protected fun trackEvent(event: String) {
        // Unlike trackClick, this requires the application to be present.
        Utils.nonNull(application)
        application!!.trackPageEvent(event)
    }

    companion object {

        const val TUTORIAL_FIRST_SEEN_ANIMATION_KEY = ".tutorial.first.seen.animation"
    }
}
