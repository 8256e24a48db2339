/*
 * Loads a vendor list (its purposes, special purposes, features, special features, stacks and
 * vendors) and indexes which vendor ids declare each purpose and feature. Construction calls
 * startLoading through the readyPromise initializer. That either loads a given or version-cached
 * list at once, or returns a starter that fetches JSON, parses it in parseGvl and hands the result
 * to loadDeclarations. loadDeclarations copies the fields, calls rebuildMaps and stores snapshots
 * in companion caches keyed by list version and by language, which all instances share.
 * changeLanguage later swaps in translated texts from that cache or from a fetched purposes file,
 * and setBaseUrl must have run before any instance is built.
 */
package app.gvl

import app.consent.gvl.ByPurposeVendorMap
import app.consent.gvl.Declarations
import app.consent.gvl.DeclarationsBase
import app.consent.gvl.Feature
import app.consent.gvl.Purpose
import app.consent.gvl.RestrictionEntry
import app.consent.gvl.Stack
import app.tcf.restrictions.LanguageValidator
import com.usercentrics.sdk.services.iabtcf.core.Json
import com.usercentrics.sdk.services.iabtcf.core.JsonHttpClient
import com.usercentrics.sdk.services.iabtcf.core.errors.GVLError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonConfiguration

/**
 * This class reads and writes its own overriding properties, while the values handed to the
 * DeclarationsBase constructor are all null. versionOrVendorList picks the path in startLoading: a
 * DeclarationsBase, an Int above zero, or anything else for the default list.
 */
class GlobalVendorList(
    private val jsonHttpClient: JsonHttpClient,
    private var versionOrVendorList: Any? = null,
    override var lastUpdated: String? = null,
    override var gvlSpecificationVersion: Int? = null,
    override var vendorListVersion: Int? = null,
    override var tcfPolicyVersion: Int? = null,
    override var vendors: Map<String, RestrictionEntry>? = null,
    override var features: Map<String, Feature>? = null,
    override var purposes: Map<String, Purpose>? = null,
    override var specialFeatures: Map<String, Feature>? = null,
    override var specialPurposes: Map<String, Purpose>? = null,
    override var stacks: Map<String, Stack>? = null
)  : DeclarationsBase(null, null, null, null, null, null, null, null, null, null) {

    /**
     * Reads only the four header values from the whole list JSON; every field has a default, so an
     * absent key gives null instead of failing the parse.
     */
    @Serializable
    @SerialName("services.iabtcf.core.GVL.ParsedBaseParams")
    data class ParsedBaseParams(
        val lastUpdated: String? = null,
        val gvlSpecificationVersion: Int? = null,
        val vendorListVersion: Int? = null,
        val tcfPolicyVersion: Int? = null,
    )

    /**
     * This and the wrappers below each pull one top-level map out of the same JSON string; their
     * field has no default, so a list without that key makes the parse throw, which fetchJson
     * passes to onError.
     */
    @Serializable
    @SerialName("services.iabtcf.core.GVL.ParsedPurposes")
    data class ParsedPurposes(val purposes: Map<String, Purpose>)

    @Serializable
    @SerialName("services.iabtcf.core.GVL.ParsedSpecialPurposes")
    data class ParsedSpecialPurposes(val specialPurposes: Map<String, Purpose>)

    @Serializable
    @SerialName("services.iabtcf.core.GVL.ParsedFeatures")
    data class ParsedFeatures(val features: Map<String, Feature>)

    @Serializable
    @SerialName("services.iabtcf.core.GVL.ParsedSpecialFeatures")
    data class ParsedSpecialFeatures(val specialFeatures: Map<String, Feature>)

    @Serializable
    @SerialName("services.iabtcf.core.GVL.ParsedStacks")
    data class ParsedStacks(val stacks: Map<String, Stack>)

    /**
     * Vendor map keys are vendor ids as strings; rebuildMaps turns them into Int with toInt.
     */
    @Serializable
    @SerialName("services.iabtcf.core.GVL.ParsedVendors")
    data class ParsedVendors(val vendors: Map<String, RestrictionEntry>)

    /**
     * State here is shared by every instance in the process, so a list loaded by one instance is
     * reused by later ones that ask for the same version or language.
     */
    companion object {
        /**
         * Read by startLoading during every construction; reading it before setBaseUrl has run
         * throws Kotlin's UninitializedPropertyAccessException.
         */
        private lateinit var baseUrl: String

        fun setBaseUrl(url: String) {
            // An http or https URL containing vendorlist.consensu.org at that position is refused
            // with a GVLError, and baseUrl keeps its previous state.
            if(Regex("^https?:\\/\\/vendorlist\\.consensu\\.org\\/").containsMatchIn(url))
                throw GVLError("Invalid baseUrl!  You may not pull directly from vendorlist.consensu.org and must provide your own cache")

            // Ensures a trailing slash so file names can be appended directly: "cdn/gvl" becomes
            // "cdn/gvl/", while "cdn/gvl/" and the empty string are kept as they are.
            baseUrl = if (url.isNotEmpty() && url[url.lastIndex] != '/') "$url/" else url
        }
        /**
         * [LANG] is replaced by the language argument of changeLanguage to name the translated
         * purposes file under baseUrl.
         */
        var purposesFileTemplate: String = "purposes-[LANG].json"
        /**
         * Appended to baseUrl when no version above zero is given and the default list is not
         * cached yet.
         */
        var vendorListFileName: String = "vendor-list.json"
        /**
         * Starting value of language for new instances, and so the key under which the first
         * load's texts go into gvlCache.
         */
        private var defaultLanguage: String = "EN"
        val validator = LanguageValidator
        /**
         * Maps a language code to the purpose, feature and stack texts first seen for it; an entry
         * is added once and never replaced.
         */
        private var gvlCache = mutableMapOf<String, DeclarationsBase>()
        /**
         * Key under which the list fetched from vendorListFileName is cached, besides its own
         * vendorListVersion; startLoading checks this key before fetching the default again.
         */
        private var defaultVersion: Int = 0
        /**
         * Snapshots by list version. A version already present is not overwritten, except the
         * defaultVersion key, which each default load rewrites.
         */
        private var gvlByVersion = mutableMapOf<Int, DeclarationsBase>()
    }

    private val json = Json(jsonHttpClient)
    /**
     * ignoreUnknownKeys lets each Parsed* class read its one key from the full list JSON and skip
     * all the others.
     */
    private val jsonParser = kotlinx.serialization.json.Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))
    /**
     * changeLanguage stores only upper-case codes here and compares against it with the uppercased
     * request.
     */
    var language: String = defaultLanguage
        private set
    /**
     * Set only on the default-fetch path, so that loadDeclarations also stores that result under
     * defaultVersion.
     */
    private var usingDefault = false
    private var loaded = false
    /**
     * Filled by rebuildMaps; as a lateinit property it throws if read before any list has loaded.
     */
    lateinit var vendorIds: Set<Int>
    /**
     * Holds the vendors of the last full load; rebuildForVendors filters from this rather than
     * from vendors, so vendors left out by an earlier filter can come back.
     */
    private lateinit var fullVendorList: Map<String, RestrictionEntry>
    /**
     * Purpose id string to the vendor ids declaring it for consent, legitimate interest and
     * flexible use, filled in rebuildMaps.
     */
    private lateinit var byPurposeVendorMap: MutableMap<String, ByPurposeVendorMap>
    private lateinit var bySpecialPurposeVendorMap: MutableMap<String, MutableSet<Int>>
    private lateinit var byFeatureVendorMap: MutableMap<String, MutableSet<Int>>
    private lateinit var bySpecialFeatureVendorMap: MutableMap<String, MutableSet<Int>>


    /**
     * Returns a starter that takes a completion callback and an error callback. For a directly
     * given list or a cached version, loading has already happened here and the starter only runs
     * the completion callback. Otherwise nothing is fetched until the starter is invoked.
     */
    private fun startLoading(): (() -> Unit, (GVLError) -> Unit) -> Unit {
        // baseUrl is read here before any branch is chosen, so setBaseUrl must have run even when
        // a list is given directly.
        var url = baseUrl
        return when {
            // If Given a GVL Directly
            versionOrVendorList is DeclarationsBase -> {
                // Loads during construction, so isLoaded is already true before readyPromise is
                // called.
                loadDeclarations(versionOrVendorList as DeclarationsBase);
                { callback, _ -> callback() }
            }
            // If Given a GVLURL (or the default baseUrl)
            baseUrl.isBlank() -> {
                // Checked after the direct-list branch, so a blank baseUrl is accepted when a list
                // is given directly.
                throw GVLError("must specify GVL.baseUrl before loading GVL json")
            }
            // If Given a vendor-List Version number
            versionOrVendorList is Int && versionOrVendorList as Int > 0 -> {
                // A version loaded earlier by any instance is reused without a fetch.
                if (gvlByVersion.containsKey(versionOrVendorList as Int)) {
                    loadDeclarations(gvlByVersion[versionOrVendorList as Int]!!);
                    { callback, _ -> callback() }
                } else {
                    // For version 42 and baseUrl "cdn/gvl/", the starter fetches
                    // "cdn/gvl/archives/vendor-list-v42.json".
                    url += "archives/vendor-list-v[VERSION].json".replace("[VERSION]", versionOrVendorList.toString());
                    { callback, onError -> fetchJson(url, callback) { error ->
                        onError(GVLError("Error while trying to fetchJson: $error"))
                    } }
                }
            }
            // Else Fetch default if we don't have it...
            !(gvlByVersion.containsKey(defaultVersion)) -> {
                // Null, zero, negative and non-Int values end here or in the else branch; the flag
                // makes loadDeclarations also cache the fetched list under defaultVersion.
                usingDefault = true;
                { callback, onError -> fetchJson(url + vendorListFileName, callback) {error ->
                    onError(GVLError("Error while trying to fetchJson: $error"))
                } }
            }
            // Load Default Version we have cached
            else -> {
                // The default list cached by an earlier instance is loaded at once, like a cached
                // version above.
                val gvl = gvlByVersion[defaultVersion]!!
                loadDeclarations(gvl);
                { callback, _ -> callback() }
            }
        }
    }


    /**
     * A null or empty vendorIds means every id in fullVendorList. Those keys must parse as Int or
     * toInt throws. Ids absent from fullVendorList, and vendors with a deletedDate, get no map entries
     * and are dropped from vendors. They still stay in this.vendorIds.
     */
    private fun rebuildMaps(vendorIds: List<Int>?) {
        // Create the maps from purpose and feature ids to vendor ids.
        byPurposeVendorMap = mutableMapOf<String, ByPurposeVendorMap>()
        // Every index is recreated, so ids from an earlier call do not linger.
        byPurposeVendorMap = mutableMapOf<String, ByPurposeVendorMap>()
        bySpecialPurposeVendorMap = mutableMapOf<String, MutableSet<Int>>()
        byFeatureVendorMap = mutableMapOf<String, MutableSet<Int>>()
        bySpecialFeatureVendorMap = mutableMapOf<String, MutableSet<Int>>()

        // Each known purpose gets an empty entry first, and the ?. lookups below skip ids with no
        // entry, so only purposes present in the loaded list are indexed; all four maps must be
        // non-null here or !! throws.
        for (key in purposes!!.keys) {
            byPurposeVendorMap[key] = ByPurposeVendorMap(mutableSetOf(), mutableSetOf(), mutableSetOf())
        }

        for (key in specialPurposes!!.keys) {
            bySpecialPurposeVendorMap[key] = mutableSetOf()
        }

        for (key in features!!.keys) {
            byFeatureVendorMap[key] = mutableSetOf()
        }
        for (key in specialFeatures!!.keys) {
            bySpecialFeatureVendorMap[key] = mutableSetOf()
        }

        val idsToMap = if(vendorIds.isNullOrEmpty()) {
            fullVendorList.keys.map { s -> s.toInt() }
        } else vendorIds

        // toSet drops duplicates, so passing [8, 8] indexes vendor 8 once.
        this.vendorIds = idsToMap.toSet()

        val restrictions = mutableMapOf<String, RestrictionEntry>()

                // For each vendor, grab their array of purposeIds and add their vendor id to the list for that purposeId...
        for (id in this.vendorIds) {

            // Vendors are looked up by the string form of the id, matching the JSON map keys.
            val vendor = fullVendorList[id.toString()]

            if (vendor != null) {
                val deletedDate = vendor.deletedDate
                if (deletedDate == null) {

                    // Add each vendor's purpose here
                    for (purposeId in vendor.purposes) {
                        // Example: vendor 8 with purposes [1, 3] and legIntPurposes [2] lands in
                        // the consent sets of "1" and "3" and in the legInt set of "2".
                        byPurposeVendorMap[purposeId.toString()]?.consent?.add(id)
                    }

                    for (purposeId in vendor.specialPurposes) {
                        bySpecialPurposeVendorMap[purposeId.toString()]?.add(id)
                    }

                    for (purposeId in vendor.legIntPurposes) {
                        byPurposeVendorMap[purposeId.toString()]?.legInt?.add(id)
                    }

                    if (vendor.flexiblePurposes.isNotEmpty()) {
                        for (purposeId in vendor.flexiblePurposes) {
                            byPurposeVendorMap[purposeId.toString()]?.flexible?.add(id)
                        }
                    }

                    for (featureId in vendor.features) {
                        byFeatureVendorMap[featureId.toString()]?.add(id)
                    }

                    for (featureId in vendor.specialFeatures) {
                        bySpecialFeatureVendorMap[featureId.toString()]?.add(id)
                    }

                    // vendors ends up as this filtered map, not as fullVendorList.
                    restrictions[id.toString()] = vendor
                }
            }
        }

        this.vendors = restrictions
    }

    /**
     * The same text is parsed seven times, once per Parsed* class, and the results are joined into
     * one anonymous DeclarationsBase.
     */
    private fun parseGvl(json: String): DeclarationsBase {
        val base = jsonParser.parse(ParsedBaseParams.serializer(), json)
        val purposes = jsonParser.parse(ParsedPurposes.serializer(), json)
        val specialPurposes = jsonParser.parse(ParsedSpecialPurposes.serializer(), json)
        val features = jsonParser.parse(ParsedFeatures.serializer(), json)
        val specialFeatures = jsonParser.parse(ParsedSpecialFeatures.serializer(), json)
        val stacks = jsonParser.parse(ParsedStacks.serializer(), json)
        val vendors = jsonParser.parse(ParsedVendors.serializer(), json)

        return object: DeclarationsBase(
                lastUpdated = base.lastUpdated,
                gvlSpecificationVersion = base.gvlSpecificationVersion,
                vendorListVersion = base.vendorListVersion,
                tcfPolicyVersion = base.tcfPolicyVersion,
                vendors = vendors.vendors,
                purposes = purposes.purposes,
                features = features.features,
                specialFeatures = specialFeatures.specialFeatures,
                specialPurposes = specialPurposes.specialPurposes,
                stacks = stacks.stacks
        ) {}
    }

    /**
     * Any Declarations replaces the five text maps. Only when it is also a DeclarationsBase are
     * the header values and vendors replaced, the indexes rebuilt and the version caches filled.
     */
    private fun loadDeclarations(declarations: Declarations) {
        purposes = declarations.purposes
        specialPurposes = declarations.specialPurposes
        features = declarations.features
        specialFeatures = declarations.specialFeatures
        stacks = declarations.stacks
        (declarations as? DeclarationsBase)?.let {
            gvlSpecificationVersion = it.gvlSpecificationVersion
            tcfPolicyVersion = it.tcfPolicyVersion
            vendorListVersion = it.vendorListVersion
            lastUpdated = it.lastUpdated
            if(lastUpdated is String) {
                lastUpdated = it.lastUpdated
            }

            vendors = it.vendors

            // vendors must be non-null here; it becomes the base that rebuildMaps and
            // rebuildForVendors filter.
            fullVendorList = vendors!!

            // Runs before the snapshots below, so the cached vendors are already the filtered map
            // without deleted vendors.
            rebuildMaps(null)

            loaded = true

            // A default fetch is stored twice: under defaultVersion and, below, under its own
            // vendorListVersion.
            if (usingDefault) {
                gvlByVersion[defaultVersion] = snapshot()
            }

            // vendorListVersion must be non-null or !! throws; the first snapshot for a version is
            // kept.
            if (!gvlByVersion.containsKey(vendorListVersion!!)) {
                gvlByVersion[vendorListVersion!!] = snapshot()
            }
        }
        // Runs for both kinds of input, so the first texts loaded under the current language
        // become that language's cache entry.
        cacheCurrentLanguage()
    }

    private fun cacheCurrentLanguage() {
        if(!gvlCache.containsKey(language)) {
            // Only the five text maps are passed; the header values and vendors are not stored in
            // a language entry.
            gvlCache[language] = object: DeclarationsBase(
                    purposes = purposes,
                    features = features,
                    specialFeatures = specialFeatures,
                    specialPurposes = specialPurposes,
                    stacks = stacks
            ) {}
        }
    }

    /**
     * Failures inside the fetch callbacks, including parse errors, are printed and passed to
     * onError, as is an exception thrown synchronously by json.fetch.
     */
    private fun fetchJson(url: String, onSuccess: () -> Unit, onError: (GVLError) -> Unit) {

        try {
            json.fetch(url, false, 0, {
                // Parse and load failures are caught inside the callback, so onSuccess runs only
                // after loadDeclarations has finished.
                try {
                    val parsed = parseGvl(it)
                    loadDeclarations(parsed)
                    onSuccess()
                } catch (e: Throwable) {
                    println("error: $e")
                    onError(GVLError(e.message ?: "Unknown Error on fetchJson method"))
                }
            }, {
                println("Got error: $it")
                println("cause: ${it.cause}")
                onError(GVLError(it.message ?: "Unknown Error on fetchJson method"))
            })
        } catch(e: Throwable) {
            onError(GVLError(e.message ?: "Unknown Error on fetchJson method"))
        }

    }

    /**
     * Builds a new DeclarationsBase from the current field values; later reassignment of this
     * object's fields does not change a snapshot already taken.
     */
    fun snapshot(): DeclarationsBase {
        return object: DeclarationsBase(
                lastUpdated = lastUpdated,
                gvlSpecificationVersion = gvlSpecificationVersion,
                vendorListVersion = vendorListVersion,
                tcfPolicyVersion = tcfPolicyVersion,
                vendors = vendors,
                purposes = purposes,
                features = features,
                specialFeatures = specialFeatures,
                specialPurposes = specialPurposes,
                stacks = stacks
        ) {}
    }

    /**
     * Re-filters vendors and the indexes over fullVendorList; an empty list restores every vendor,
     * as rebuildMaps treats empty like null.
     */
    fun rebuildForVendors(vendorIds: List<Int>) {
        rebuildMaps(vendorIds)
    }

    /**
     * An unsupported code calls onError; the current language or a cached one calls onSuccess at
     * once; otherwise onSuccess waits for the fetch.
     */
    fun changeLanguage(lang: String, onSuccess: () -> Unit, onError: (GVLError) -> Unit) {
        // Comparison and caching use the upper-case form, so "de" and "DE" count as the same
        // language.
        val langUpper = lang.toUpperCase()

        if(validator.isSupported(langUpper)) {
            if(langUpper != language) {
                if(!gvlCache.containsKey(langUpper)) {
                    // The file name uses lang as given: "de" with the default template gives
                    // baseUrl plus "purposes-de.json".
                    val url = "$baseUrl${purposesFileTemplate.replace("[LANG]", lang)}"

                    json.fetch(url, false, 0, {
                        val body = kotlinx.serialization.json.Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true)).parse(Declarations.serializer(), it)
                        // Set before loadDeclarations so that its cacheCurrentLanguage call files
                        // the new texts under the new code.
                        language = langUpper
                        loadDeclarations(body)
                        cacheCurrentLanguage()
                        onSuccess()
                    }, {
                        onError(GVLError("unable to load language: ${it.message}"))
                    })

                    // Returning here leaves onSuccess to the fetch callback.
                    return
                } else {
                    language = langUpper
                    val cached = gvlCache[langUpper]!!
                    // Each cached map replaces the current one only when it is non-empty, and a
                    // null cached map throws at !!.
                    if(cached.purposes!!.isNotEmpty()) {
                        purposes = cached.purposes
                    }
                    if(cached.specialPurposes!!.isNotEmpty()) {
                        specialPurposes = cached.specialPurposes
                    }
                    if(cached.features!!.isNotEmpty()) {
                        features = cached.features
                    }
                    if(cached.specialFeatures!!.isNotEmpty()) {
                        specialFeatures = cached.specialFeatures
                    }
                    if(cached.stacks!!.isNotEmpty()) {
                        stacks = cached.stacks
                    }
                }
            }
            // Reached for the same language and after switching to a cached one.
            onSuccess()
        } else {
            onError(GVLError("unsupported language $lang"))
        }

    }

    /**
     * The new instance runs startLoading again with the copied versionOrVendorList; language, the
     * indexes and the loaded flag are not carried over.
     */
    fun copy(
        jsonHttpClient: JsonHttpClient = this.jsonHttpClient,
        versionOrVendorList: Any? = this.versionOrVendorList,
        lastUpdated: String? = this.lastUpdated,
        gvlSpecificationVersion: Int? = this.gvlSpecificationVersion,
        vendorListVersion: Int? = this.vendorListVersion,
        tcfPolicyVersion: Int? = this.tcfPolicyVersion,
        vendors: Map<String, RestrictionEntry>? = this.vendors,
        features: Map<String, Feature>? = this.features,
        purposes: Map<String, Purpose>? = this.purposes,
        specialFeatures: Map<String, Feature>? = this.specialFeatures,
        specialPurposes: Map<String, Purpose>? = this.specialPurposes,
        stacks: Map<String, Stack>? = this.stacks
    ): GlobalVendorList {
        return GlobalVendorList(
                jsonHttpClient,
                versionOrVendorList,
                lastUpdated,
                gvlSpecificationVersion,
                vendorListVersion,
                tcfPolicyVersion,
                vendors,
                features,
                purposes,
                specialFeatures,
                specialPurposes,
                stacks
        )
    }

    /**
     * Compares the constructor fields at their current values; language, loaded state and the
     * vendor indexes are left out, matching hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlobalVendorList) return false
        return jsonHttpClient == other.jsonHttpClient &&
                versionOrVendorList == other.versionOrVendorList &&
                lastUpdated == other.lastUpdated &&
                gvlSpecificationVersion == other.gvlSpecificationVersion &&
                vendorListVersion == other.vendorListVersion &&
                tcfPolicyVersion == other.tcfPolicyVersion &&
                vendors == other.vendors &&
                features == other.features &&
                purposes == other.purposes &&
                specialFeatures == other.specialFeatures &&
                specialPurposes == other.specialPurposes &&
                stacks == other.stacks
    }

    override fun hashCode(): Int {
        var result = jsonHttpClient.hashCode()
        // A 31-multiplier fold with 0 for null: with only the client hash h non-zero, the result
        // is h times 31 to the eleventh power, wrapped on Int overflow.
        result = 31 * result + (versionOrVendorList?.hashCode() ?: 0)
        result = 31 * result + (lastUpdated?.hashCode() ?: 0)
        result = 31 * result + (gvlSpecificationVersion?.hashCode() ?: 0)
        result = 31 * result + (vendorListVersion?.hashCode() ?: 0)
        result = 31 * result + (tcfPolicyVersion?.hashCode() ?: 0)
        result = 31 * result + (vendors?.hashCode() ?: 0)
        result = 31 * result + (features?.hashCode() ?: 0)
        result = 31 * result + (purposes?.hashCode() ?: 0)
        result = 31 * result + (specialFeatures?.hashCode() ?: 0)
        result = 31 * result + (specialPurposes?.hashCode() ?: 0)
        result = 31 * result + (stacks?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints the same fields that equals compares, under the name GVL.
     */
    override fun toString(): String {
        return "GVL(jsonHttpClient=$jsonHttpClient, versionOrVendorList=$versionOrVendorList, lastUpdated=$lastUpdated" +
                ", gvlSpecificationVersion=$gvlSpecificationVersion, vendorListVersion=$vendorListVersion, tcfPolicyVersion=$tcfPolicyVersion" +
                ", vendors=$vendors, features=$features, purposes=$purposes, specialFeatures=$specialFeatures" +
                ", specialPurposes=$specialPurposes, stacks=$stacks)"
    }

    /**
     * Declared after the other properties so language, json and the caches are initialised when
     * startLoading runs during construction; callers pass a completion callback and an error
     * callback.
     */
    var readyPromise: (() -> Unit, (GVLError) -> Unit) -> Unit = startLoading()

    /**
     * Becomes true only once a DeclarationsBase has been loaded; a language change alone does not
     * set it.
     */
    val isLoaded: Boolean
        get() = loaded

}
