/*
 * Holds the GDPR UI settings, controller id and category list as shared mutable state on one
 * object. The settings and category setters send their input through a JSON stringify-then-parse
 * round trip, so the stored values are rebuilt from text. handleLanguageChange swaps in translated
 * settings and categories while carrying each service's consent over from the list already stored,
 * so initializeCategories must run before it.
 */
package com.usercentrics.sdk.containers.gdpr

import com.usercentrics.sdk.ViewData
import com.usercentrics.sdk.models.gdpr.UISettings
import com.usercentrics.sdk.models.settings.Category
import com.usercentrics.sdk.models.settings.Service
import com.usercentrics.sdk.utils.tryToParse

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.serializer

object GDPRGlobalState {

    var gdprUI: UISettings? = null
    var controllerId: String? = null
    /**
     * Category list whose service consents handleLanguageChange reads by position; null until
     * initializeCategories runs.
     */
    var categories: List<Category>? = null

    /**
     * Needs categories to be non-null and to hold, at each index of newData.categories, a category
     * with at least as many services as the new one. Consent is matched by position, not by id:
     * the consent of new category 1, service 0 comes from stored categories[1].services[0].
     */
    fun handleLanguageChange(newData: ViewData) {
        initializeUISettings(newData.gdprUI)
        val json = Json(JsonConfiguration.Stable)
        // Serializing and then parsing yields Category objects built from JSON text, which the
        // mapping below copies field by field.
        val serialized = json.stringify(ListSerializer(Category.serializer()), newData.categories)
        // Rebuilds the categories of the new language, keeping each service's consent from the current state
        categories = json.parse(ListSerializer(Category.serializer()), serialized)
            .mapIndexed { categoryIndex, category ->
                Category(
                    description = category.description,
                    categoryDescription = category.categoryDescription,
                    isEssential = category.isEssential,
                    isHidden = category.isHidden,
                    label = category.label,
                    services = category.services.mapIndexed { serviceIndex, service ->
                        Service(
                            dataCollected = service.dataCollected,
                            dataDistribution = service.dataDistribution,
                            dataPurposes = service.dataPurposes,
                            dataRecipients = service.dataRecipients,
                            description = service.description,
                            id = service.id,
                            language = service.language,
                            legalBasis = service.legalBasis,
                            name = service.name,
                            processingCompany = service.processingCompany,
                            retentionPeriodDescription = service.retentionPeriodDescription,
                            technologiesUsed = service.technologiesUsed,
                            urls = service.urls,
                            version = service.version,
                            categorySlug = service.categorySlug,
                            consent = categories!![categoryIndex]
                                .services[serviceIndex]
                                .consent,
                            isEssential = service.isEssential,
                            isHidden = service.isHidden,
                            processorId = service.processorId,
                            subServices = service.subServices
                        )
                    },
                    slug = category.slug
                )
            }
    }

    fun initializeUISettings(settings: UISettings?) {
        // A null argument stores null without serializing; otherwise the stored value is whatever
        // tryToParse returns for the re-serialized text.
        this.gdprUI = settings?.let {
            val json = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))
            val serialized = json.stringify(
                UISettings.serializer(),
                settings
            )
            json.tryToParse(
                UISettings.serializer(),
                serialized
            )
        }
    }

    fun initializeCategories(categories: List<Category>) {
        val json = Json(JsonConfiguration.Stable)
        val serialized = json.stringify(
            ListSerializer(Category.serializer()),
            categories
        )
        // Parsing builds new Category objects, so the stored list holds no references to the
        // caller's list.
        this.categories = json.parse(
            ListSerializer(Category.serializer()),
            serialized
        )
    }

    /**
     * Stored exactly as given, with no JSON round trip.
     */
    fun initializeControllerId(controllerId: String) {
        this.controllerId = controllerId
    }
}
