/*
 * Sends consent decisions to a GraphQL endpoint and reads a controller's consent history, both
 * through the injected HttpRequests client. saveConsents turns a SaveConsentsData into a
 * saveConsents mutation with one GraphQLConsent per service and serializes it with the shared Json
 * instance. saveTCFConsents wraps a TCF string in a single synthetic service and goes through the
 * same path. When a save fails, the unsent DataTransferObject is merged into the consent buffer in
 * DeviceStorage, keyed by its timestamp, and the RetryTimer is started. Results and errors reach
 * callers only through the supplied callbacks.
 */
package com.usercentrics.sdk.services.api

import com.usercentrics.sdk.UsercentricsLogger
import com.usercentrics.sdk.models.api.GraphQLConsent
import com.usercentrics.sdk.models.api.GraphQLConsentString
import com.usercentrics.sdk.models.api.GraphQLQueryMutation
import com.usercentrics.sdk.models.api.OptionalOptions
import com.usercentrics.sdk.models.api.ResponseContainer
import com.usercentrics.sdk.models.api.SaveConsentsData
import com.usercentrics.sdk.models.api.SaveConsentsResponse
import com.usercentrics.sdk.models.api.SaveConsentsVariables
import com.usercentrics.sdk.models.api.UserConsentResponse
import com.usercentrics.sdk.models.common.UCError
import com.usercentrics.sdk.models.dataFacade.ConsentAction
import com.usercentrics.sdk.models.dataFacade.ConsentType
import com.usercentrics.sdk.models.dataFacade.DataTransferObject
import com.usercentrics.sdk.models.settings.Consent
import com.usercentrics.sdk.models.settings.DataDistribution
import com.usercentrics.sdk.models.settings.ExtendedSettings
import com.usercentrics.sdk.models.settings.Language
import com.usercentrics.sdk.models.settings.ProcessingCompany
import com.usercentrics.sdk.models.settings.Service
import com.usercentrics.sdk.models.settings.URLs
import com.usercentrics.sdk.services.deviceStorage.DeviceStorage
import com.usercentrics.sdk.utils.mapDataTransferObject
import com.usercentrics.sdk.utils.tryToParse
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import scheduler.timer.retry.core.RetryTimer
import java.util.UUID

internal class ConsentsApi(
    private val logger: UsercentricsLogger,
    private val restClient: HttpRequests,
    private val json: Json,
    private val storageInstance: DeviceStorage,
    private val retryTimer: RetryTimer
) {

    /**
     * Builds fresh options on every call, so each POST carries a new random UUID as its
     * X-Request-ID header.
     */
    private fun createGraphQLOptions(): OptionalOptions =
        OptionalOptions(
            credentials = "omit",
            headers = mapOf(
                "Accept" to "application/json",
                "Access-Control-Allow-Origin" to "*",
                "X-Request-ID" to UUID.randomUUID().toString()
            ),
            mode = "cors"
        )

    /**
     * The escaped dollar signs keep Kotlin from treating $consents and $consentString as string
     * templates, so the GraphQL variable names are sent literally and are then filled from the
     * variables object.
     */
    private fun createSaveConsentsQuery(data: SaveConsentsData) =
        GraphQLQueryMutation(
            "saveConsents",
            "mutation saveConsents(\$consents: [NewCreateConsentInput], \$consentString: ConsentString) { saveConsents(consents: \$consents, consentString: \$consentString) { data { consentId } } }",
            SaveConsentsVariables(mapGraphQLConsents(data.dataTransferObject), data.consentString)
        )

    private fun createUserConsentsUrl(controllerId: String) =
        "https://consents.example/consentsHistory?controllerId=$controllerId"

    /**
     * Produces one GraphQLConsent per service, in service order. Action, type, application version
     * and the settings fields are copied unchanged into every entry; only status, templateId,
     * version and processorId vary. A true status becomes "1" and false becomes "0", and an empty
     * service list yields an empty consents array.
     */
    private fun mapGraphQLConsents(dataTransferObject: DataTransferObject): List<GraphQLConsent> =
        dataTransferObject.services.map { service ->
            GraphQLConsent(
                action = dataTransferObject.consent.action.text,
                applicationVersion = dataTransferObject.applicationVersion,
                controllerId = dataTransferObject.settings.controllerId,
                status = if (service.status) "1" else "0",
                templateId = service.id,
                version = service.version,
                controllerVersion = dataTransferObject.settings.version,
                language = dataTransferObject.settings.language,
                processorId = service.processorId,
                referrerControllerId = dataTransferObject.settings.referrerControllerId,
                settingsId = dataTransferObject.settings.id,
                type = dataTransferObject.consent.type.text
            )
        }

    fun fetchUserConsents(
        controllerId: String,
        onSuccess: (List<UserConsentResponse>) -> Unit,
        onError: (UCError) -> Unit
    ) {
        logger.debug("Calling fetchUserConsents")
        val url = createUserConsentsUrl(controllerId)
        // The body must parse as a JSON array of UserConsentResponse; onSuccess runs only after
        // that parse returns without throwing.
        restClient.get(url, null, { response ->
            val consents = json.parse(ListSerializer(UserConsentResponse.serializer()), response)
            onSuccess(consents.toList())
        }, { error ->
            logger.debug("Error fetchUserConsents", error)
            val message = "Something went wrong while fetching the user's consents."
            onError(
                UCError(
                    message,
                    error
                )
            )
        })
    }

    fun saveConsents(consentsData: SaveConsentsData, onSuccess: (() -> Unit)? = null) {
        logger.debug("Calling saveConsents")

        val mutation = createSaveConsentsQuery(consentsData)
        val options = createGraphQLOptions()
        val mutationString = json.stringify(GraphQLQueryMutation.serializer(), mutation)

        // The parsed response is not used, but because the parse runs before onSuccess, a body
        // that fails to deserialize keeps onSuccess from being called.
        restClient.post("https://graphql.example/graphql", mutationString, options, { response ->
            json.parse(ResponseContainer.serializer(SaveConsentsResponse.serializer()), response)
            onSuccess?.invoke()
        }, { error ->
            logger.debug("Error saveConsents", error)
            logger.debug("Error saveConsents: Sending service updates to backend failed")
            // An empty stored buffer skips parsing and falls through to a new single-entry map
            // below.
            val oldBuffer = storageInstance.getConsentBuffer()
            var updatedBuffer: MutableMap<Double, DataTransferObject>? = null

            if (oldBuffer.isNotEmpty()) {
                val parsed: Map<Double, DataTransferObject>? = tryToParse(
                    json,
                    MapSerializer(Double.serializer(), DataTransferObject.serializer()),
                    oldBuffer,
                    logger
                )
                parsed?.let {
                    val mutableBuffer = it.toMutableMap()
                    // An entry already stored under the same timestamp is kept and the new object
                    // dropped. For example, buffer {100.0: A} plus a failed save of B at 200.0
                    // gives {100.0: A, 200.0: B}, while a failed save of B at 100.0 leaves {100.0:
                    // A}.
                    if (!mutableBuffer.containsKey(consentsData.dataTransferObject.timestampInSeconds)) {
                        mutableBuffer[consentsData.dataTransferObject.timestampInSeconds] = consentsData.dataTransferObject
                    }
                    updatedBuffer = mutableBuffer
                }
            }

            // updatedBuffer stays null when the stored buffer is empty or tryToParse returns null;
            // the stored buffer is then replaced by a map holding only the current object, so
            // unparsable entries are not carried over.
            val finalBuffer = updatedBuffer ?: mapOf(consentsData.dataTransferObject.timestampInSeconds to consentsData.dataTransferObject)
            storageInstance.setConsentBuffer(finalBuffer)
            // Started on every failed save, after the buffer has been written.
            retryTimer.start()
        })
    }

    /** Save TCF Consents */
    fun saveTCFConsents(tcString: String, settings: ExtendedSettings, consentAction: ConsentAction, consentType: ConsentType, onSuccess: () -> Unit) {
        val emptyString = ""

        // A single synthetic service with id and name tcf2 carries the TCF decision. Its fields
        // are empty except version, processorId and a consent whose status is true.
        val dataTransferObjectService = listOf(
            Service(
                dataCollected = listOf(),
                dataDistribution = DataDistribution(
                    processingLocation = emptyString,
                    thirdPartyCountries = emptyString
                ),
                dataPurposes = listOf(),
                dataRecipients = listOf(),
                description = "",
                id = "tcf2",
                language = Language(
                    available = listOf(),
                    isSelectorEnabled = null,
                    selected = emptyString
                ),
                legalBasis = listOf(),
                name = "tcf2",
                processingCompany = ProcessingCompany(address = emptyString, dataProtectionOfficer = emptyString, name = emptyString),
                retentionPeriodDescription = emptyString,
                technologiesUsed = listOf(),
                urls = URLs("", "", "", ""),
                version = "1.0.0",
                categorySlug = emptyString,
                consent = Consent(history = listOf(), status = true),
                isEssential = false,
                isHidden = false,
                processorId = "abcd",
                subServices = listOf()
            ),
        )

        val dataToSave = mapDataTransferObject(
            settings,
            dataTransferObjectService,
            consentAction,
            consentType
        )
        // The TC string goes into the second field of GraphQLConsentString, and the first is left
        // null.
        val parameters = SaveConsentsData(
            dataTransferObject = dataToSave,
            consentString = GraphQLConsentString(null, tcString)
        )
        // Because this delegates to saveConsents, a failed TCF save is buffered and retried like
        // any other save, and the caller gets no error callback.
        saveConsents(parameters, onSuccess)
    }
}
