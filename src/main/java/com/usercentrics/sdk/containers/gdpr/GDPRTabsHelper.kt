/*
 * Keeps the GDPR categories tab and services tab in step with each other and with the shared
 * consent model. The two create methods build each tab from GDPRGlobalState and route its switch
 * callbacks to handleSwitchChange. The categories tab also routes its info callback to
 * handleServiceInfo. handleSwitchChange writes consent status onto the Category and Service
 * objects in GDPRGlobalState.categories and reports each change through addUserDecision.
 * synchronizeStatus then reads that model back into the switches of both tabs, finding them by tag
 * and fixed child positions. Both tabs must be created before any callback fires, because the
 * handlers read both lateinit tab fields.
 */
package com.usercentrics.sdk.containers.gdpr

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.google.android.flexbox.FlexboxLayout
import com.usercentrics.sdk.Theme
import com.usercentrics.sdk.components.tabs.CategoriesTab
import com.usercentrics.sdk.components.tabs.ServicesTab
import com.usercentrics.sdk.containers.HeaderContainer
import com.usercentrics.sdk.controllers.MainViewController
import com.usercentrics.sdk.models.settings.Category
import com.usercentrics.sdk.models.settings.Service
import com.usercentrics.sdk.utils.getCategoryStatus

internal class GDPRTabsHelper(
    private val context: Context,
    private val headerContainer: HeaderContainer,
    private val servicesScroll: NestedScrollView,
    private val addUserDecision: (serviceId: String, status: Boolean) -> Unit
) {
    private var categoriesContent: LinearLayout? = null
    private var servicesContent: LinearLayout? = null
    /**
     * Both tabs are read by every handler, so calling one before both create methods have run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var categoriesTab: CategoriesTab
    lateinit var servicesTab: ServicesTab

    /**
     * Jumps from a category's service entry to the matching card on the services tab: it switches
     * the header to tab 1 and scrolls to the card whose tag equals serviceId. It then runs timed
     * steps; if no card matches, nothing happens.
     */
    private fun handleServiceInfo(serviceId: String) {
        val serviceContainer = servicesTab.getAllCards().find { it.tag == serviceId }
        // Delays are all counted from this moment, so the steps run in order at 1500, 2000 and
        // 2500 ms.
        val handler = Handler()

        if (serviceContainer != null) {
            // Recoloring this drawable recolors the card itself, so the card background must be a
            // GradientDrawable.
            val gradientCardBackground = serviceContainer.background as GradientDrawable
            headerContainer.tabsHeader.changeTab(1)
            MainViewController.scrollUtils.fixScrollPosition(context, servicesScroll, serviceContainer, 500)
            // Briefly highlight the card, then restore the theme background
            handler.postDelayed({
                gradientCardBackground.setColor(0x0D0045A5)
            }, 1500)
            handler.postDelayed({
                gradientCardBackground.setColor(Theme.colorPalette.background)
            }, 2000)
            // Visibility is checked now rather than at 2500 ms, so the expand click is only
            // scheduled for a card that is collapsed at jump time.
            val infoContainer = serviceContainer.getChildAt(2) as ConstraintLayout
            if (infoContainer.visibility == View.GONE) {
                // Expand the collapsed service details
                handler.postDelayed({
                    val headingContainer = serviceContainer.getChildAt(0) as FlexboxLayout
                    val infoButton = (headingContainer.getChildAt(1) as FlexboxLayout).getChildAt(1)
                    // Clicking the info button lets the card's own listener perform the expansion.
                    infoButton.performClick()
                }, 2500)
            }
        }
    }

    /**
     * type is the category slug, and id is either one service id or "all" for a whole-category
     * toggle. Both tabs share this handler.
     */
    private fun handleSwitchChange(
        type: String,
        id: String,
        previousStatus: Boolean,
        status: Boolean
    ) {
        val categories = GDPRGlobalState.categories!!
        val affectedServiceIds = mutableSetOf<String>()
        val serviceCategory: Category? = categories.find { it.slug == type }
        // For "all", only services whose status differs from the target are changed. For example,
        // if a category has three services and two already match, one service changes and one sync
        // runs with a single id.
        if (id == "all") {
            val services: List<Service>? = serviceCategory?.services
            if (services != null) {
                for (service in services) {
                    if (service.consent.status != status) {
                        service.consent.status = status
                        affectedServiceIds.add(service.id)
                        addUserDecision(service.id, status)
                        val categoriesServices = GDPRGlobalState.categories!!
                        // Runs after every changed service with the ids gathered so far, so the
                        // last call covers all of them.
                        synchronizeStatus("category", type, false, categoriesServices, affectedServiceIds.toList())
                    }
                }
            }
        } else {
            val service = serviceCategory?.services?.find { it.id == id }
            if (service != null) {
                // Single-service toggles set the status even when it is unchanged, and pass
                // previousStatus through to the sync.
                service.consent.status = status
                addUserDecision(service.id, status)
                val categoriesServices = GDPRGlobalState.categories!!
                synchronizeStatus("service", type, previousStatus, categoriesServices, listOf(id))
            }
        }
    }

    /**
     * Pushes model status into switches and never writes the model. syncTab selects the "service"
     * or "category" branch, and any other value updates nothing.
     */
    private fun synchronizeStatus(syncTab: String, catId: String, previousStatus: Boolean, categoriesServices: List<Category>, affectedServiceIds: List<String>) {
        val categoriesContainers = categoriesTab.allCards
        val servicesContainers = servicesTab.getAllCards()
        val category = categoriesServices.find { it.slug  == catId }
        val categoryContainer = categoriesContainers.find { it.tag == catId }

        if (category != null && categoryContainer != null) {
            // Service rows live in the first child of the category card's details section, which
            // is child 2.
            val info = (categoryContainer.getChildAt(2) as ConstraintLayout).getChildAt(0) as LinearLayout

            when (syncTab) {
                "service" -> {
                    // The service branch uses only the first affected id.
                    val service = category.services.find { it.id == affectedServiceIds[0] }

                    if (service != null) {
                        // Service rows start at index 1 inside the category details
                        for (i in 1 until category.services.size + 1) {
                            val contentService = info.getChildAt(i) as FlexboxLayout
                            if (contentService.tag == service.id) {
                                val contentHeading = (contentService.getChildAt(0) as FlexboxLayout).getChildAt(0) as SwitchCompat
                                contentHeading.isChecked = service.consent.status
                                break
                            }
                        }

                        // Essential categories keep their category switch as built. Otherwise,
                        // getCategoryStatus derives the switch from the category's services.
                        if (!category.isEssential) {
                            val categorySwitch = ((categoryContainer.getChildAt(0) as FlexboxLayout).getChildAt(1) as FlexboxLayout).getChildAt(0) as SwitchCompat
                            categorySwitch.isChecked = getCategoryStatus(category)
                        }

                        // The services-tab switch is refreshed only when previousStatus is true
                        // and the service is not essential.
                        if (previousStatus && !service.isEssential) {
                            val serviceContainer = servicesContainers.find { it.tag == affectedServiceIds[0] }
                            val serviceHeading = serviceContainer?.getChildAt(0) as FlexboxLayout
                            val serviceSwitch = (serviceHeading.getChildAt(1) as FlexboxLayout).getChildAt(0) as SwitchCompat
                            serviceSwitch.isChecked = service.consent.status
                        }
                    }
                }
                "category" -> {
                    // Row i + 1 is assumed to show category.services[i]. For example, the third
                    // service is read from row 3, so row order must match list order.
                    for (i in category.services.indices) {
                        val contentService = info.getChildAt(i + 1) as FlexboxLayout
                        val contentHeading = (contentService.getChildAt(0) as FlexboxLayout).getChildAt(0) as SwitchCompat
                        contentHeading.isChecked = category.services[i].consent.status
                    }

                    // Only services-tab cards whose tag is among the affected ids are refreshed.
                    val impactedServices = mutableListOf<LinearLayout>()
                    servicesContainers.forEach{ service ->
                        if (affectedServiceIds.contains(service.tag)) {
                            impactedServices.add(service)
                        }
                    }

                    impactedServices.forEach { serviceContainer ->
                        val service = category.services.find { service -> service.id == serviceContainer.tag }
                        val serviceHeading = (serviceContainer.getChildAt(0) as FlexboxLayout).getChildAt(1) as FlexboxLayout

                        // Switches of essential services are left unchanged.
                        if (service != null && !service.isEssential) {
                            val switch = serviceHeading.getChildAt(0) as SwitchCompat
                            switch.isChecked = service.consent.status
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the tab in categoriesTab before returning, so the handlers can reach it.
     * GDPRGlobalState.categories must be set, or !! throws.
     */
    fun createCategoriesTab(): CategoriesTab {
        categoriesTab = CategoriesTab(
            context,
            GDPRGlobalState.categories!!,
            { serviceId -> handleServiceInfo(serviceId) },
            { type, id, previousStatus, status -> handleSwitchChange(type, id, previousStatus, status) }
        )
        categoriesContent = categoriesTab.container
        return categoriesTab
    }

    fun createServicesTab(): ServicesTab {
        // Needs gdprUI and controllerId as well as categories from GDPRGlobalState. Unlike the
        // categories tab, it gets no service-info callback.
        servicesTab = ServicesTab(
            context,
            GDPRGlobalState.gdprUI!!,
            GDPRGlobalState.controllerId!!,
            GDPRGlobalState.categories!!,
            { type, id, previousStatus, status -> handleSwitchChange(type, id, previousStatus, status) }
        )
        servicesContent = servicesTab.container
        return servicesTab
    }
}
