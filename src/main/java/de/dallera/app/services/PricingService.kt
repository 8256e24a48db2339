/*
 * Fetches pricing data over REST: a bulk-goods text, a country-info text, a price-list URL, the
 * target countries and parcel prices, and keeps each result in an in-memory field. Each getter
 * checks its field first. On a hit it answers through the callback at once and returns an empty
 * Task. On a miss it sends a GET through a HermesRestServiceTask and returns the wrapped task. At
 * construction, two fields are seeded from shared preferences, and a batch load of prices for the
 * default country fills currentPriceInfo. getPricingItemInBackground checks that list before it
 * sends a request for the exact dimensions. Batch loads run through a
 * MultipleDownloadTaskDispatcher that collects one SingleParcelClassServerDownloadTask per parcel
 * class.
 */
package de.dallera.app.services

import android.app.Activity
import android.content.Context
import com.google.gson.annotations.SerializedName
import de.dallera.app.Config
import de.dallera.app.R
import de.dallera.app.models.TargetCountryItem
import de.dallera.app.models.gson.GsonUtil
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.parcel.ParcelClasses
import de.dallera.app.models.parcel.ParcelPricing
import de.dallera.app.tasks.MultipleDownloadTaskDispatcher
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.AbstractRestServiceTask
import de.dallera.app.tasks.nextgeneration.HermesRestServiceTask
import de.dallera.app.tasks.nextgeneration.RestError
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.Serializable

class PricingService(private val context: Context,
                     private val okHttpClient: OkHttpClient) {
    /**
     * Downloads the price of one parcel class. Its result, null included, goes back to the
     * dispatcher that owns it, and the task passes itself along so the dispatcher can tell which
     * of its tasks finished.
     */
    private class SingleParcelClassServerDownloadTask(
            activity: Activity?,
            context: Context,
            okHttpClient: OkHttpClient,
            private val tasksDispatcher: MultipleDownloadTaskDispatcher<ParcelPricing>
    ) : AbstractRestServiceTask<ParcelPricing, Void>(context, okHttpClient) {
        override fun processResult(statusCode: Int,
                response: Response): ParcelPricing? {
            // A response without a body yields null, not an error, so the dispatcher sees that
            // class as having no price.
            val body = response.body ?: return null
            // string() reads the whole body in one go, and an OkHttp body can be consumed only
            // once.
            val bodyAsString = body.string()
            // The entire body is parsed as one ParcelPricing object.
            return GsonUtil.createGson()
                    .fromJson(
                            bodyAsString,
                            ParcelPricing::class.java
                    )
        }

        override fun onResult(result: ParcelPricing?) {
            tasksDispatcher.retrieveSingleResult(this, result)
        }
    }

    /**
     * A null here means the URL is not known yet, so the next call makes a network request.
     */
    private var priceListUrl: String? = null
    private var countryInfo: String? = null
    private var bulkGoodsInfo: String? = null
    /**
     * This list is never restored from preferences. It is set only after a successful countries
     * request.
     */
    private var targetCountryItems: List<TargetCountryItem>? = null
    /**
     * Holds prices for lastCountryCode, in the same order as the parcel classes that were
     * requested. It stays empty until a batch load delivers a result.
     */
    private var currentPriceInfo: List<ParcelPricing> = emptyList()
    /**
     * Starts at the default code before any prices arrive. A lookup for the default country made
     * before the initial batch finishes therefore searches an empty list and goes on to the
     * network request.
     */
    private var lastCountryCode: String = DEFAULT_COUNTY_CODE

    /**
     * Reads a private preferences file named after this class, then starts the background price
     * load for the default country. bulkGoodsInfo is not restored, so the first call for it always
     * goes to the network.
     */
    init {
        val dataStore = context.getSharedPreferences(
            PricingService::class.java.name, Context.MODE_PRIVATE
        )
        priceListUrl = dataStore.getString(PRICE_LIST_URL_KEY, null)
        countryInfo = dataStore.getString(COUNTRY_INFO_KEY, null)
        updatePricingInfo(lastCountryCode)
    }

    /**
     * Reloads the prices of every parcel class for a country. Errors are ignored, so the previous
     * prices and lastCountryCode stay in place.
     */
    private fun updatePricingInfo(countryCode: String) {
        // The match is exact and case-sensitive, so a code that differs from Germany's only in
        // case gets the XS list instead of the HP list.
        val parcelClasses = if (countryCode == TargetCountryItem.germany.countryCode) {
            listOf(
                ParcelClasses.HP,
                ParcelClasses.S,
                ParcelClasses.M,
                ParcelClasses.L,
                ParcelClasses.XL,
                ParcelClasses.XXL
            )
        }
        else {
            listOf(
                ParcelClasses.XS,
                ParcelClasses.S,
                ParcelClasses.M,
                ParcelClasses.L,
                ParcelClasses.XL,
                ParcelClasses.XXL
            )
        }
        loadAllParcelClassesInBackground(
            null,
            parcelClasses,
            countryCode.toUpperCase(),
            object :
                ResultOrErrorCallback<List<ParcelPricing>, RestError<HermesValidationError>> {
                override fun onError(error: RestError<HermesValidationError>) {
                    // Updating stored prices silently failed
                }

                override fun onResult(resultOrNull: List<ParcelPricing>?) {
                    // A null batch result is stored as an empty list, so later lookups fall
                    // through to per-request pricing.
                    currentPriceInfo = resultOrNull ?: emptyList()
                    // The country switches only when the batch result arrives. Until then, every
                    // getPricingItemInBackground call for the new country starts another batch
                    // load.
                    lastCountryCode = countryCode
                }
            }
        )
    }

    /**
     * Unlike the other getters, this one never calls callback.onError. On any error the bundled
     * string resource is delivered as a normal result. That fallback is not cached, so the next
     * call tries the network again.
     */
    fun getBulkGoodsInfoInBackground(
        callback:
        ResultOrErrorCallback<String, RestError<HermesValidationError>>
    ): Task {
        val bulkGoods = bulkGoodsInfo
        if (bulkGoods != null) {
            callback.onResult(bulkGoods)
            return Task()
        }
        val restServiceStatusCallTask = object : HermesRestServiceTask<BulkGoodsInfoItem>(
            null,
            context,
            okHttpClient,
            BulkGoodsInfoItem::class.java
        ) {
            override fun onSuccess(result: BulkGoodsInfoItem?) {
                // If bulkyGoodsText inside a non-null response is null, the field stays null and
                // the callback receives null.
                if (result != null) {
                    bulkGoodsInfo = result.bulkyGoodsText
                    callback.onResult(bulkGoodsInfo)
                }
                else {
                    // A null response body is treated as a failed response, so it also ends in the
                    // bundled fallback text.
                    onError(RestError(RestError.TransportErrorType.RESPONSE_PROCESSING))
                }
            }

            override fun onError(error: RestError<HermesValidationError>) {
                // Falls back to the bundled text instead of reporting the error
                callback.onResult(this@PricingService.context.getString(R.string.pricing_info_Bulk))
            }
        }
        restServiceStatusCallTask.setSuccessResultCodes(200)
        restServiceStatusCallTask.setErrorResultCodes(400, 404, 500)
        restServiceStatusCallTask.setRequest(
            Request.Builder()
                .get()
                .url(Config.apiBaseUrlV2 + "information/v2?type=BULKYGOODS")
                .build()
        )
        // The executed task is wrapped so every caller gets back a Task handle, whether the value
        // came from the cache or the network.
        return restServiceStatusCallTask
            .execute()
            .let {
                Task.wrap(it)
            }
    }
    /**
     * Follows the same cache-then-request pattern as the bulk-goods getter, but errors go to the
     * caller. Because init seeds countryInfo from preferences, a stored value skips the network
     * completely.
     */
    fun getCountryInfoInBackground(
        callback:
        ResultOrErrorCallback<String, RestError<HermesValidationError>>
    ): Task {
        val countries = countryInfo
        if (countries != null) {
            callback.onResult(countries)
            return Task()
        }
        val restServiceStatusCallTask = object : HermesRestServiceTask<CountryInfoItem>(
            null,
            context,
            okHttpClient,
            CountryInfoItem::class.java
        ) {
            override fun onSuccess(result: CountryInfoItem?) {
                if (result != null) {
                    // A response whose infoText is null leaves the field null and delivers null,
                    // so the next call requests it again.
                    countryInfo = result.infoText
                    callback.onResult(countryInfo)
                }
                else {
                    onError(RestError(RestError.TransportErrorType.RESPONSE_PROCESSING))
                }
            }

            override fun onError(error: RestError<HermesValidationError>) {
                callback.onError(error)
            }
        }
        restServiceStatusCallTask.setSuccessResultCodes(200)
        restServiceStatusCallTask.setErrorResultCodes(400, 404, 500)
        restServiceStatusCallTask.setRequest(
            Request.Builder()
                .get()
                .url(Config.apiBaseUrlV2 + "information/v2?type=COUNTRIES")
                .build()
        )
        return restServiceStatusCallTask
            .execute()
            .let {
                Task.wrap(it)
            }
    }
    /**
     * Unlike the two text getters, this passes the caller's activity on to the task.
     */
    fun getPriceListUrlInBackground(
        activity: Activity?,
        callback:
        ResultOrErrorCallback<String, RestError<HermesValidationError>>
    ): Task {
        val priceUrl = priceListUrl
        if (priceUrl != null) {
            callback.onResult(priceUrl)
            return Task()
        }
        val restServiceStatusCallTask = object : HermesRestServiceTask<PriceListItem>(
            activity,
            context,
            okHttpClient,
            PriceListItem::class.java
        ) {
            override fun onSuccess(result: PriceListItem?) {
                if (result != null) {
                    // Only the in-memory field is updated here. The preferences entry read at init
                    // is not touched.
                    priceListUrl = result.priceListUrl
                    callback.onResult(priceListUrl)
                }
                else {
                    onError(RestError(RestError.TransportErrorType.RESPONSE_PROCESSING))
                }
            }

            override fun onError(error: RestError<HermesValidationError>) {
                callback.onError(error)
            }
        }
        restServiceStatusCallTask.setSuccessResultCodes(200)
        restServiceStatusCallTask.setErrorResultCodes(400, 404, 500)
        restServiceStatusCallTask.setRequest(
            Request.Builder()
                .get()
                .url(Config.apiBaseUrlV2 + "information/v2?type=PRICELISTURL")
                .build()
        )
        return restServiceStatusCallTask
            .execute()
            .let {
                Task.wrap(it)
            }
    }
    /**
     * When the country equals lastCountryCode, the dimensions are mapped to a parcel class and the
     * cached list is searched by class id. A hit is answered at once. A miss, or any other
     * country, sends a request for the exact dimensions. For another country, a background reload
     * of that country's class prices also starts, so later lookups can be answered locally.
     */
    fun getPricingItemInBackground(activity: Activity?,
            width: Int,
            height: Int,
            length: Int,
            countryCode: String,
            callback:
            ResultOrErrorCallback<ParcelPricing, RestError<HermesValidationError>>
    ): Task {
        if (countryCode == lastCountryCode) {
            val localPriceInfo = currentPriceInfo
            val parcelClass = ParcelClasses.getParcelClassByDimension(
                length,
                width,
                height,
                countryCode)
            // Example: with six cached prices and the dimensions mapping to class M, the M entry
            // is returned with no request. If the list is empty or has no M entry, the loop ends
            // and the request below is sent.
            for (pricingItem in localPriceInfo) {
                if (pricingItem.getParcelClass() == parcelClass.classId) {
                    callback.onResult(pricingItem)
                    return Task()
                }
            }
        }
        else {
            // This call does not block: the exact-dimension request below is still sent, and the
            // batch result lands later in currentPriceInfo.
            updatePricingInfo(countryCode)
        }
        val restServiceStatusCallTask = object : HermesRestServiceTask<ParcelPricing>(
            activity,
            context,
            okHttpClient,
            ParcelPricing::class.java
        ) {
            // A null result goes to the callback as it is. The other getters turn null into a
            // RESPONSE_PROCESSING error instead.
            override fun onSuccess(result: ParcelPricing?) {
                callback.onResult(result)
            }

            override fun onError(error: RestError<HermesValidationError>) {
                callback.onError(error)
            }
        }
        restServiceStatusCallTask.setSuccessResultCodes(200)
        restServiceStatusCallTask.setErrorResultCodes(400, 404, 500)
        restServiceStatusCallTask.setRequest(
            Request.Builder()
                .get()
                .url(Config.apiBaseUrlV2 + "products?length=" + length +
                    "&width=" + width +
                    "&height=" + height +
                    "&country=" + countryCode.toUpperCase())
                .build()
        )
        return restServiceStatusCallTask
            .execute()
            .let {
                Task.wrap(it)
            }
    }

    /**
     * The result is cached as a list. With no network, a one-item list holding the default country
     * is returned as a normal result and is not cached, so a later call tries again. Other errors
     * reach the caller.
     */
    fun getTargetCountryItemsInBackground(
        activity: Activity?,
        callback: ResultOrErrorCallback<List<TargetCountryItem>, RestError<HermesValidationError>>
    ): Task {
        val countryItems = targetCountryItems
        if (countryItems != null) {
            callback.onResult(countryItems)
            return Task()
        }
        val restServiceStatusCallTask = object : HermesRestServiceTask<Array<TargetCountryItem>>(
            activity,
            context,
            okHttpClient,
            Array<TargetCountryItem>::class.java
        ) {
            override fun onSuccess(items: Array<TargetCountryItem>?) {
                if (items != null) {
                    // The spread copies the array into a list, and that list is kept as the cache.
                    targetCountryItems = listOf(*items)
                    callback.onResult(targetCountryItems)
                }
                else {
                    onError(RestError(RestError.TransportErrorType.RESPONSE_PROCESSING))
                }
            }

            override fun onError(error: RestError<HermesValidationError>) {
                // Without network only the default country is offered
                if (error.errorType ==
                        RestError.TransportErrorType.NO_NETWORK) {
                    callback.onResult(
                        listOf(
                            TargetCountryItem(
                                DEFAULT_COUNTY!!,
                                DEFAULT_COUNTY_CODE
                            )
                        )
                    )
                }
                else {
                    callback.onError(error)
                }
            }
        }
        restServiceStatusCallTask.setSuccessResultCodes(200)
        restServiceStatusCallTask.setErrorResultCodes(400, 404, 500)
        restServiceStatusCallTask.setRequest(
            Request.Builder()
                .get()
                .url(Config.apiBaseUrlV2 + "countries")
                .build()
        )
        return restServiceStatusCallTask
            .execute()
            .let {
                Task.wrap(it)
            }
    }

    /**
     * Registers one download per parcel class. Each is keyed by the class id and priced at that
     * class's nominal dimensions. targetCountry is put into the URL as given, and
     * updatePricingInfo uppercases it before calling. The dispatcher itself is returned as the
     * Task.
     */
    fun loadAllParcelClassesInBackground(
        activity: Activity?,
        parcelClasses: List<ParcelClasses>,
        targetCountry: String,
        callback:
        ResultOrErrorCallback<List<ParcelPricing>, RestError<HermesValidationError>>
    ): Task {
        val tasksDispatcher =
            MultipleDownloadTaskDispatcher<ParcelPricing>()
        for (parcelClass in parcelClasses) {
            tasksDispatcher.addDownloadTask(
                parcelClass.classId,
                Config.apiBaseUrlV2 +
                    "products?length=" + parcelClass.length +
                    "&width=" + parcelClass.width +
                    "&height=" + parcelClass.height +
                    "&country=" + targetCountry,
                SingleParcelClassServerDownloadTask(
                    activity,
                    context,
                    okHttpClient,
                    tasksDispatcher
                )
            )
        }
        tasksDispatcher.executeAllTasks(
            object : MultipleDownloadTaskDispatcher.Callback<ParcelPricing> {
                override fun onAllLoaded(
                        resultMap: Map<String, ParcelPricing?>) {
                    // Builds the list in the order of parcelClasses and skips classes whose
                    // download gave null. Example: six classes with two failures give a list of
                    // four.
                    val result = arrayListOf<ParcelPricing>()
                    for (parcelClass in parcelClasses) {
                        val pricingItem = resultMap[parcelClass.classId]
                        if (pricingItem != null) {
                            result.add(pricingItem)
                        }
                    }
                    // Any partial result counts as success. Only a completely empty batch leads to
                    // the availability check.
                    if (result.size != 0) {
                        callback.onResult(result)
                    }
                    else {
                        // Nothing loaded: check the server's availability before delivering the empty result
                        val runTask: (ResultOrErrorCallback<Void, RestError<HermesValidationError>>) -> Task = {
                            Task()
                        }
                        // Even when nothing loaded, the caller still receives an empty list rather
                        // than an error. That list is delivered from inside the callback given to
                        // executeServerAvailabilityCheck.
                        ServerFailureRequest.create(context, okHttpClient, runTask)
                            .executeServerAvailabilityCheck(
                                {
                                    callback.onResult(result)
                                }
                            )
                    }
                }
            }
        )
        return tasksDispatcher
    }

    /**
     * Gson target for the price-list response, which has a single URL field.
     */
    internal class PriceListItem : Serializable {
        @SerializedName("priceListUrl")
        internal var priceListUrl: String? = null
    }

    /**
     * The JSON key "countries" is mapped to infoText, so the Kotlin name differs from the wire
     * name.
     */
    internal class CountryInfoItem : Serializable {
        @SerializedName("countries")
        internal var infoText: String? = null
    }

    /**
     * The JSON key "bulkyGoods" is mapped to bulkyGoodsText.
     */
    internal class BulkGoodsInfoItem : Serializable {
        @SerializedName("bulkyGoods")
        internal var bulkyGoodsText: String? = null
    }

    companion object {
        private const val CACHE_TIMEOUT_IN_SECONDS = 1800L
        /**
         * The !! runs when the companion is initialised. A null country code on
         * TargetCountryItem.germany would throw before any PricingService could be built.
         */
        val DEFAULT_COUNTY_CODE = TargetCountryItem.germany.countryCode!!
        val DEFAULT_COUNTY = TargetCountryItem.germany.name
        /**
         * Both keys name entries in the preferences file that init reads.
         */
        private const val PRICE_LIST_URL_KEY = "priceListUrl"
        private const val COUNTRY_INFO_KEY = "countryInfo"
        private const val LAST_PRICE_UPDATE_KEY = "lastPriceUpdate"
        private const val LAST_KNONW_PRICES_KEY = "lastParcelPrices"
    }
}
