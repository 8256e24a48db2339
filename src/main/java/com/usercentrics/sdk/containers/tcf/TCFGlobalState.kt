/*
 * Holds process-wide TCF state in a companion object: UI settings, TCF data, categories and a
 * controller id, shared by every caller of these static-like members. The initialize functions
 * store fresh copies of what they are given, made by encoding to JSON and decoding back, so later
 * changes to the caller's objects do not reach this state. handleLanguageChange swaps in
 * translated text from a new ViewData while keeping the consent flags already held, so
 * initializeTcfData and initializeCategories must have run before it.
 */
package com.usercentrics.sdk.containers.tcf

import com.usercentrics.sdk.ViewData
import com.usercentrics.sdk.models.settings.Category
import com.usercentrics.sdk.models.settings.Service
import com.usercentrics.sdk.models.tcf.TCFUISettings
import com.usercentrics.sdk.services.tcf.interfaces.TCFData
import com.usercentrics.sdk.services.tcf.interfaces.TCFFeature
import com.usercentrics.sdk.services.tcf.interfaces.TCFPurpose
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialFeature
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialPurpose
import com.usercentrics.sdk.services.tcf.interfaces.TCFStack
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor
import com.usercentrics.sdk.utils.tryToParse
import kotlinx.serialization.builtins.list
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

internal class TCFGlobalState {

    companion object {
        /**
         * Replaced by initializeUISettings; null when no settings were given.
         */
        var tcfUI: TCFUISettings? = null
        var tcfData: TCFData? = null

        /**
         * Read-only view of tcfData; it returns whatever tcfData holds at the moment of the call.
         */
        val globalState: TCFData? get() = tcfData
        /**
         * Read with !! by handleLanguageChange and TCFSecondLayer, so it must be set through
         * initializeCategories before either runs.
         */
        var categories: List<Category>? = null
        var controllerId: String? = null

        /**
         * Both tcfData and categories must be non-null, or the !! checks throw. Stored and new
         * lists are paired by position, not by id, so they must share order; a new list shorter
         * than the stored one throws IndexOutOfBoundsException, while extra new entries are
         * dropped for vendors, purposes and special features.
         */
        fun handleLanguageChange(newData: ViewData) {
            // UI settings are replaced first, so they already hold the new language even if a
            // later step throws.
            initializeUISettings(newData.tcfUI)
            val json = Json(JsonConfiguration.Stable)
            // Round-trip through JSON to get deep copies of the new language data
            val decodedFeatures = json.parse(
                TCFFeature.serializer().list,
                json.stringify(TCFFeature.serializer().list, newData.tcfData.features)
            )
            val decodedPurposes = json.parse(
                TCFPurpose.serializer().list,
                json.stringify(TCFPurpose.serializer().list, newData.tcfData.purposes)
            )
            val decodedSF = json.parse(
                TCFSpecialFeature.serializer().list,
                json.stringify(TCFSpecialFeature.serializer().list, newData.tcfData.specialFeatures)
            )
            val decodedSP = json.parse(
                TCFSpecialPurpose.serializer().list,
                json.stringify(TCFSpecialPurpose.serializer().list, newData.tcfData.specialPurposes)
            )
            val decodedStacks = json.parse(
                TCFStack.serializer().list,
                json.stringify(TCFStack.serializer().list, newData.tcfData.stacks)
            )
            val decodedVendors = json.parse(
                TCFVendor.serializer().list,
                json.stringify(TCFVendor.serializer().list, newData.tcfData.vendors)
            )
            // Maps over the stored vendors so each keeps its own consent and
            // legitimateInterestConsent; every other field comes from the new vendor at the same
            // index. Example: stored vendor 0 with consent true plus new vendor 0 with a
            // translated name gives vendor 0 with the new name and consent still true.
            val updatedVendors = tcfData!!.vendors.mapIndexed { index, value ->
                TCFVendor(
                    consent = value.consent,
                    features = decodedVendors[index].features,
                    flexiblePurposes = decodedVendors[index].flexiblePurposes,
                    id = decodedVendors[index].id,
                    legitimateInterestConsent = value.legitimateInterestConsent,
                    legitimateInterestPurposes =decodedVendors[index].legitimateInterestPurposes,
                    name = decodedVendors[index].name,
                    policyUrl = decodedVendors[index].policyUrl,
                    purposes = decodedVendors[index].purposes,
                    specialFeatures = decodedVendors[index].specialFeatures,
                    specialPurposes = decodedVendors[index].specialPurposes,
                    showConsentToggle = decodedVendors[index].showConsentToggle,
                    showLegitimateInterestConsentToggle = decodedVendors[index].showLegitimateInterestConsentToggle
                )
            }

            // Same pairing as vendors: consent and legitimateInterestConsent come from the stored
            // purpose, text and stack fields from the new one.
            val updatedPurposes = tcfData!!.purposes.mapIndexed { index, value ->
                TCFPurpose(
                    description = decodedPurposes[index].description,
                    descriptionLegal = decodedPurposes[index].descriptionLegal,
                    id = decodedPurposes[index].id,
                    name = decodedPurposes[index].name,
                    consent = value.consent,
                    isPartOfASelectedStack = decodedPurposes[index].isPartOfASelectedStack,
                    legitimateInterestConsent = value.legitimateInterestConsent,
                    showLegitimateInterestToggle = decodedPurposes[index].showLegitimateInterestToggle,
                    stackId = decodedPurposes[index].stackId
                )
            }
            // Only consent is carried over from the stored special feature; every other field is
            // taken from the new list.
            val updatedSpecialFeatures = tcfData!!.specialFeatures.mapIndexed { index, value ->
                TCFSpecialFeature(
                    description = decodedSF[index].description,
                    descriptionLegal = decodedSF[index].descriptionLegal,
                    id = decodedSF[index].id,
                    name = decodedSF[index].name,
                    consent = value.consent,
                    isPartOfASelectedStack = decodedSF[index].isPartOfASelectedStack,
                    stackId = decodedSF[index].stackId
                )
            }
            // Features, special purposes and stacks keep nothing from the stored data and are
            // taken whole from the new data. tcfData is replaced before categories are rebuilt, so
            // a failure below leaves new TCF data beside old categories.
            tcfData = TCFData(
                features = decodedFeatures,
                purposes = updatedPurposes,
                specialFeatures = updatedSpecialFeatures,
                specialPurposes = decodedSP,
                stacks = decodedStacks,
                vendors = updatedVendors
            )
            val decodedCategories = json.parse(
                Category.serializer().list,
                json.stringify(Category.serializer().list, newData.categories)
            )
            // The right side is fully built before the assignment, so categories!! inside still
            // reads the old list. Unlike the TCF lists this maps over the new categories, so each
            // service takes its consent from the old service at the same category and service
            // index; any extra new category or service throws IndexOutOfBoundsException.
            categories = decodedCategories.mapIndexed { index, category ->
                Category(
                    description = category.description,
                    categoryDescription = category.categoryDescription,
                    isEssential = category.isEssential,
                    isHidden = category.isHidden,
                    label = category.label,
                    services = category.services.mapIndexed { serviceIndex, baseService ->
                        Service(
                            dataCollected = baseService.dataCollected,
                            dataDistribution = baseService.dataDistribution,
                            dataPurposes = baseService.dataPurposes,
                            dataRecipients = baseService.dataRecipients,
                            description = baseService.description,
                            id = baseService.id,
                            language = baseService.language,
                            legalBasis = baseService.legalBasis,
                            name = baseService.name,
                            processingCompany = baseService.processingCompany,
                            retentionPeriodDescription = baseService.retentionPeriodDescription,
                            technologiesUsed = baseService.technologiesUsed,
                            urls = baseService.urls,
                            version = baseService.version,
                            categorySlug = baseService.categorySlug,
                            consent = categories!![index].services[serviceIndex].consent,
                            isEssential = baseService.isEssential,
                            isHidden = baseService.isHidden,
                            processorId = baseService.processorId,
                            subServices = baseService.subServices
                        )
                    },
                    slug = category.slug
                )
            }
        }

        /**
         * Stores a JSON round-trip copy, so the caller's list and this state do not share objects.
         */
        fun initializeCategories(categories: List<Category>) {
            val json = Json(JsonConfiguration.Stable)
            this.categories = json.parse(
                Category.serializer().list,
                json.stringify(Category.serializer().list, categories)
            )
        }

        /**
         * Stored as given, with no copy or check.
         */
        fun initializeControllerId(controllerId: String) {
            this.controllerId = controllerId
        }

        /**
         * Copies each of the six TCF lists by encoding and decoding it, then builds one TCFData
         * from the copies; any consent values inside are kept exactly as given.
         */
        fun initializeTcfData(tcfData: TCFData) {
            val json = Json(JsonConfiguration.Stable)
            val decodedFeatures = json.parse(
                TCFFeature.serializer().list,
                json.stringify(TCFFeature.serializer().list, tcfData.features)
            )
            val decodedPurposes = json.parse(
                TCFPurpose.serializer().list,
                json.stringify(TCFPurpose.serializer().list, tcfData.purposes)
            )
            val decodedSF = json.parse(
                TCFSpecialFeature.serializer().list,
                json.stringify(TCFSpecialFeature.serializer().list, tcfData.specialFeatures)
            )
            val decodedSP = json.parse(
                TCFSpecialPurpose.serializer().list,
                json.stringify(TCFSpecialPurpose.serializer().list, tcfData.specialPurposes)
            )
            val decodedStacks = json.parse(
                TCFStack.serializer().list,
                json.stringify(TCFStack.serializer().list, tcfData.stacks)
            )
            val decodedVendors = json.parse(
                TCFVendor.serializer().list,
                json.stringify(TCFVendor.serializer().list, tcfData.vendors)
            )
            this.tcfData = TCFData(
                features = decodedFeatures,
                purposes = decodedPurposes,
                specialFeatures = decodedSF,
                specialPurposes = decodedSP,
                stacks = decodedStacks,
                vendors = decodedVendors
            )
        }

        fun initializeUISettings(settings: TCFUISettings?) {
            if (settings != null) {
                // ignoreUnknownKeys lets decoding skip keys the serializer does not declare.
                val encoderCategories = Json(
                    JsonConfiguration.Stable.copy(ignoreUnknownKeys = true)
                )
                // tcfUI takes whatever tryToParse returns for the encoded settings.
                tcfUI = encoderCategories.tryToParse(
                    TCFUISettings.serializer(),
                    encoderCategories.stringify(TCFUISettings.serializer(), settings)
                )
            } else {
                // A null argument clears any earlier settings.
                tcfUI = null
            }
        }

    }

}
