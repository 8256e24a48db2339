/*
 * Turns an initialised Usercentrics instance into a MainViewController. getViewData reads the
 * controller id, services, categories, UI settings and the CCPA and TCF data, and getView wraps
 * the SDK's consent calls into callbacks the controller invokes. initialize must run before either
 * method. Each callback picks its calls by the variant set there. For TCF, the TCF decision is
 * saved first and the service decision runs only from its success callback, so a TCF failure skips
 * the service update.
 */
package com.usercentrics.sdk

import android.content.Context
import android.graphics.Typeface
import com.usercentrics.sdk.controllers.MainViewController
import com.usercentrics.sdk.models.common.UIVariant
import com.usercentrics.sdk.models.common.UserDecision
import com.usercentrics.sdk.models.dataFacade.ConsentType
import com.usercentrics.sdk.services.tcf.TCF_DECISION_UI_LAYER
import com.usercentrics.sdk.services.tcf.interfaces.TCFUserDecisions

/**
 * Builds the predefined consent UI (MainViewController) for a Usercentrics instance: the data it
 * shows and the handlers that turn the user's buttons into SDK calls.
 */
internal class UsercentricsView {

    /**
     * Set only by initialize; any method called earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var usercentrics: Usercentrics
    private var variant: UIVariant = UIVariant.DEFAULT

    fun initialize(usercentrics: Usercentrics, variant: UIVariant) {
        this.usercentrics = usercentrics
        this.variant = variant
    }

    /**
     * What the UI shows, read from the initialised SDK.
     */
    fun getViewData(): ViewData {
        val settings = usercentrics.getExtendedSettings()
        // A missing controller id, services or categories become empty values, while the UI
        // sections stay null when the extended settings are null.
        return ViewData(
            controllerId = usercentrics.getControllerId() ?: "",
            services = usercentrics.getServices() ?: listOf(),
            categories = usercentrics.getCategories() ?: listOf(),
            gdprUI = settings?.ui,
            ccpaUI = settings?.ccpaui,
            tcfUI = settings?.tcfui,
            ccpaData = usercentrics.getUSPData(),
            tcfData = usercentrics.getTCFData(),
            uiVariant = variant
        )
    }

    fun getView(context: Any, fonts: Map<String, Typeface>?, dismissView: () -> Unit): MainViewController {
        // After a language change the view data is read again, so the success callback gets texts
        // in the new language.
        val changeLanguage = { language: String, onSuccess: (ViewData) -> Unit, onFailure: () -> Unit ->
            usercentrics.changeLanguage(language, { onSuccess(getViewData()) }, { onFailure() })
        }
        val acceptAll = { layer: TCF_DECISION_UI_LAYER?, onSuccess: () -> Unit, onFailure: () -> Unit ->
            // TCF: the IAB choices, then the services behind the non-IAB purposes the TCF UI shows too
            if (variant == UIVariant.TCF) {
                // Without a layer an accept counts as first-layer; updateServices instead falls
                // back to the second layer.
                usercentrics.acceptAllForTCF(layer ?: TCF_DECISION_UI_LAYER.FIRST_LAYER, {
                    usercentrics.acceptAllServices(ConsentType.EXPLICIT, onSuccess, { onFailure() })
                }, { onFailure() })
            } else if (variant == UIVariant.CCPA) {
                // For CCPA, accepting means opting out is false; denyAll passes true.
                usercentrics.saveOptOutForCcpa(false, ConsentType.EXPLICIT, onSuccess, { onFailure() })
            } else {
                usercentrics.acceptAllServices(ConsentType.EXPLICIT, onSuccess, { onFailure() })
            }
        }
        val denyAll = { layer: TCF_DECISION_UI_LAYER?, onSuccess: () -> Unit, onFailure: () -> Unit ->
            if (variant == UIVariant.TCF) {
                usercentrics.denyAllForTCF(layer ?: TCF_DECISION_UI_LAYER.FIRST_LAYER, {
                    usercentrics.denyAllServices(ConsentType.EXPLICIT, onSuccess, { onFailure() })
                }, { onFailure() })
            } else if (variant == UIVariant.CCPA) {
                usercentrics.saveOptOutForCcpa(true, ConsentType.EXPLICIT, onSuccess, { onFailure() })
            } else {
                usercentrics.denyAllServices(ConsentType.EXPLICIT, onSuccess, { onFailure() })
            }
        }
        // A TCF view with no tcfDecisions takes the plain service path, so no TCF choices are
        // saved.
        val updateServices = { layer: TCF_DECISION_UI_LAYER?, decisions: List<UserDecision>, tcfDecisions: TCFUserDecisions?,
                               onSuccess: () -> Unit, onFailure: () -> Unit ->
            if (variant == UIVariant.TCF && tcfDecisions != null) {
                usercentrics.updateChoicesForTCF(tcfDecisions, layer ?: TCF_DECISION_UI_LAYER.SECOND_LAYER, {
                    usercentrics.updateServices(decisions, ConsentType.EXPLICIT, onSuccess, { onFailure() })
                }, { onFailure() })
            } else {
                usercentrics.updateServices(decisions, ConsentType.EXPLICIT, onSuccess, { onFailure() })
            }
        }
        // context is cast to Context, so any other object passed as Any throws ClassCastException
        // here.
        return MainViewController(
            context as Context,
            getViewData(),
            dismissView,
            changeLanguage,
            acceptAll,
            denyAll,
            updateServices,
            fonts
        )
    }
}
