/*
 * Builds and refreshes the GDPR consent screen from the settings held in GDPRGlobalState, using
 * the header, bottom and coordinator views it is given. Construction runs three steps in order:
 * bottom buttons, header, then two scrollable tabs for categories and services. Toggles made in
 * the services tab collect in servicesUpdates, and saving hands them to consentHandlers, or falls
 * back to every service's current status when nothing was toggled. updateUI re-reads the global
 * settings and pushes new labels into views that already exist, so it relies on the constructor
 * having built the tabs.
 */
package com.usercentrics.sdk.containers.gdpr

import android.content.Context
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.containers.BottomContainer
import com.usercentrics.sdk.containers.HeaderContainer
import com.usercentrics.sdk.containers.ScrollContainer
import com.usercentrics.sdk.controllers.ConsentHandlers
import com.usercentrics.sdk.controllers.ViewHandlers
import com.usercentrics.sdk.models.common.UserDecision
import com.usercentrics.sdk.models.gdpr.UISettings
import com.usercentrics.sdk.utils.getHeaderLinks
import com.usercentrics.sdk.utils.getTopButtons

internal class GDPR(
    var context: Context,
    var coordinator: CoordinatorLayout,
    var headerContainer: HeaderContainer,
    var bottomContainer: BottomContainer,
    var consentHandlers: ConsentHandlers,
    var viewHandlers: ViewHandlers
) {
    // Variables
    private lateinit var defaultTabs: GDPRTabsHelper
    /**
     * Pending per-service changes, filled by addUserDecision and read only when consents are
     * saved.
     */
    private var servicesUpdates: MutableList<UserDecision> = mutableListOf()
    /**
     * Read during construction, so GDPRGlobalState.gdprUI must be set before this class is
     * created, or the !! throws.
     */
    private var uiSettings: UISettings =
        GDPRGlobalState.gdprUI!!

    // Constructor
    init {
        // Runs after the field initializers above, so uiSettings is already loaded;
        // createTabsContent also sets the lateinit defaultTabs that updateUI needs.
        createBottomContainer()
        createHeader()
        createTabsContent()
    }

    // Methods
    private fun addUserDecision(serviceId: String, status: Boolean) {
        // A second change for the same service removes the pending entry rather than adding one.
        // An even number of toggles therefore leaves nothing pending for that service. remove
        // returns a non-null Boolean, so the add branch runs only when no entry was found.
        servicesUpdates.firstOrNull { it.serviceId == serviceId }?.let {
            servicesUpdates.remove(it)
        } ?: servicesUpdates.add(
            UserDecision(
                serviceId,
                status
            )
        )
    }

    private fun createBottomContainer() {
        // The deny-all flag decides whether a separate save button is added below the top buttons.
        val shouldMoveSaveToTheRight = uiSettings.buttons.denyAll.isEnabled
        val buttons = getTopButtons(
            context,
            isTcfEnabled = false,
            buttonsUI = uiSettings.buttons,
            tcfButtonsUI = null,
            acceptAllServices = {
                consentHandlers.acceptAllServices(null, {}, {})
            },
            denyAllServices = {
                consentHandlers.denyAllServices(null, {}, {})
            },
            updateServices = {
                saveConsents()
                viewHandlers.dismissView()
            },
            dismissView = viewHandlers.dismissView
        )

        // With deny-all enabled, save gets its own bottom button; otherwise only the top buttons
        // are created.
        if (shouldMoveSaveToTheRight) {
            bottomContainer.createTopButtons(buttons)
            bottomContainer.createBottomButton(uiSettings.buttons.save.label) {
                saveConsents()
                viewHandlers.dismissView()
            }
        } else {
            bottomContainer.createTopButtons(buttons)
        }

        if (uiSettings.poweredBy.isEnabled) {
            bottomContainer.createPoweredBy(uiSettings.poweredBy)
        }
    }

    private fun createHeader() {
        // Main header view
        headerContainer.createHeaderView(uiSettings, null) {
            viewHandlers.updateLanguage(it)
        }
        headerContainer.createTitle(uiSettings.firstLayer.title)

        // The short text is passed only when enabled; null leaves the description to the default
        // text.
        val shortDescription =
            if (uiSettings.firstLayer.description.isShortEnabled)
                uiSettings.firstLayer.description.short
            else
                null

        headerContainer.createDescription(
            shortDescription,
            uiSettings.firstLayer.description.default,
            uiSettings.labels.general.readMore
        )

        // Links and their padding are applied only when at least one header link exists.
        getHeaderLinks(uiSettings.links).takeIf { it.isNotEmpty() }?.let {
            headerContainer.createLinks(it)
            headerContainer.linksContainer.updatePadding(
                left = 16,
                top = 0,
                right = 16,
                bottom = 8
            )
        }

        // Tabs header
        headerContainer.createTabsHeader(
            selectedTab = 1,
            tab1 = uiSettings.secondLayer.tabs.categories.label,
            tab2 = uiSettings.secondLayer.tabs.services.label
        )
    }

    private fun createTabsContent() {
        // Create scrollable views for categories and services
        val categoriesScroll =
            ScrollContainer(context, Theme.colorPalette.quaternary , true).container
        val servicesScroll =
            ScrollContainer(context, Theme.colorPalette.quaternary, false).container

        // Add views
        coordinator.addView(categoriesScroll)
        // Both scroll views must be added before their layoutParams are cast below, because the
        // coordinator supplies the CoordinatorLayout.LayoutParams when a view is added.
        coordinator.addView(servicesScroll)

        // Setup layout parameters
        val params = (categoriesScroll.layoutParams as CoordinatorLayout.LayoutParams)
        // ScrollingViewBehavior places the view below the AppBarLayout and lets it scroll together
        // with it.
        params.behavior = AppBarLayout.ScrollingViewBehavior()

        val serviceParams = (servicesScroll.layoutParams as CoordinatorLayout.LayoutParams)
        serviceParams.behavior = AppBarLayout.ScrollingViewBehavior()

        headerContainer.tabsHeader.setTabListener(categoriesScroll, servicesScroll)
        // Every toggle reported by the tabs helper goes through addUserDecision into
        // servicesUpdates.
        defaultTabs = GDPRTabsHelper(context, headerContainer, servicesScroll) { serviceId, status ->
            addUserDecision(serviceId, status)
        }
        val categoriesTab = defaultTabs.createCategoriesTab()
        val servicesTab = defaultTabs.createServicesTab()

        categoriesScroll.addView(categoriesTab.container)
        servicesScroll.addView(servicesTab.container)
    }

    /**
     * Both branches call the same handler, passing null and empty callbacks.
     */
    private fun saveConsents() {
        if (servicesUpdates.isNotEmpty()) {
            consentHandlers.updateServices(
                null,
                servicesUpdates,
                null,
                {},
                {}
            )
        } else {
            // Save actual consents for all services
            val decisions = mutableListOf<UserDecision>()
            // With no pending toggles, the current status of every service in every category is
            // sent. If categories is null, an empty list is sent.
            GDPRGlobalState.categories?.forEach { category ->
                category.services.forEach { service ->
                    decisions.add(UserDecision(service.id, service.consent.status))
                }
            }

            consentHandlers.updateServices(
                null,
                decisions,
                null,
                {},
                {}
            )
        }
    }

    fun updateUI() {
        // Re-read, so a changed language or settings object in GDPRGlobalState is reflected; it
        // throws if that object is null.
        uiSettings = GDPRGlobalState.gdprUI!!

        headerContainer.updateLabels(
            titleText = uiSettings.firstLayer.title,
            descriptionTitle = if (uiSettings.firstLayer.description.isShortEnabled) uiSettings.firstLayer.description.short else null,
            longDescription = uiSettings.firstLayer.description.default,
            descriptionLink = uiSettings.labels.general.readMore,
            links = getHeaderLinks(uiSettings.links),
            tcfLinkLabels = null,
            tab1 = uiSettings.secondLayer.tabs.categories.label,
            tab2 = uiSettings.secondLayer.tabs.services.label
        )

        // Uses !!, so this throws if categories is null.
        defaultTabs.categoriesTab.updateLabels(GDPRGlobalState.categories!!)
        defaultTabs.servicesTab.updateLabels(GDPRGlobalState.categories!!, uiSettings)

        // Update button labels
        var negativeButtonFirstLabel: String
        var negativeButtonSecondLabel: String? = null

        // This mirrors createBottomContainer. For example, with deny-all enabled the right button
        // shows the deny-all label and the extra button shows the save label. Otherwise the right
        // button shows the save label and saveChangesLabel stays null.
        if (uiSettings.buttons.denyAll.isEnabled) {
            negativeButtonFirstLabel = uiSettings.buttons.denyAll.label
            negativeButtonSecondLabel = uiSettings.buttons.save.label
        } else {
            negativeButtonFirstLabel = uiSettings.buttons.save.label
        }

        bottomContainer.updateLabels(
            leftButtonLabel = uiSettings.buttons.acceptAll.label,
            rightButtonLabel = negativeButtonFirstLabel,
            saveChangesLabel = negativeButtonSecondLabel,
            poweredBySettings = uiSettings.poweredBy
        )
    }
}
