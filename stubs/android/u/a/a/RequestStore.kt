// Stand-in for the analytics SDK's request queue: each tracked page or event is stored as a NEW request with its
// device facts and parameters (CaldalinDatabase through TrackingDataDao), then every NEW or FAILED request is sent
// as one JSON array to <track domain>/<track id>/events; sent requests are deleted, unsent ones kept as FAILED for
// the next send. The system property caldalin.baseUrl maps the track domain's host (as usercentrics.baseUrl does
// for the consent server).
package u.a.a

import android.content.Context
import android.os.Build
import android.util.Log
import app.Logger
import app.data.CoroutineDispatchers
import app.data.DatabaseFactory
import app.data.ExceptionHandlers
import caldalin.android.sdk.data.entity.TrackingData
import caldalin.android.sdk.data.entity.TrackingData.RequestState
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class RequestStore(private val context: Context, private val config: k_2) {
    private val database = DatabaseFactory.buildDatabase(context, "caldalin_tracking.db", CaldalinDatabase::class.java)
    private val dao = database.trackingDataDao()
    private val dispatchers = CoroutineDispatchers(Dispatchers.Main, Dispatchers.Default, Dispatchers.IO)
    private val logger = object : Logger {
        override fun log(message: String) {
            Log.w("Caldalin", message)
        }
    }
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.ioDispatcher + ExceptionHandlers.createExceptionHandler(logger))

    /** One store or send at a time, so a request is never sent twice. */
    private val mutex = Mutex()

    fun add(kind: String, name: String, parameters: Map<String, String>) {
        val metrics = context.resources.displayMetrics
        val app = context.packageManager.getPackageInfo(context.packageName, 0)
        val request = TrackingData(
            contextName = name,
            apiLevel = Build.VERSION.SDK_INT.toString(),
            osVersion = Build.VERSION.RELEASE,
            deviceManufacturer = Build.MANUFACTURER,
            deviceModel = Build.MODEL,
            country = Locale.getDefault().country,
            language = Locale.getDefault().language,
            screenResolution = "${metrics.widthPixels}x${metrics.heightPixels}",
            timeZone = TimeZone.getDefault().id,
            timeStamp = System.currentTimeMillis().toString(),
            appVersionName = app.versionName,
            appVersionCode = app.versionCode.toString(),
            requestState = RequestState.NEW
        )
        scope.launch {
            mutex.withLock {
                val id = dao.insert(request)
                database.runInTransaction {
                    val insert = database.compileStatement("INSERT INTO custom_params (track_id, param_key, param_value) VALUES (?, ?, ?)")
                    for ((key, value) in parameters + ("kind" to kind)) {
                        insert.bindLong(1, id)
                        insert.bindString(2, key)
                        insert.bindString(3, value)
                        insert.executeInsert()
                    }
                }
            }
            send()
        }
    }

    /** Sends what is stored now; with sendCurrentData false the stored requests are dropped instead. */
    fun flush(sendCurrentData: Boolean) {
        scope.launch {
            if (sendCurrentData) send() else mutex.withLock { dao.deleteAll() }
        }
    }

    private suspend fun send() = mutex.withLock {
        val pending = dao.getByRequestStates(listOf(RequestState.NEW.name, RequestState.FAILED.name))
        if (pending.isEmpty()) return@withLock
        val body = JsonArray()
        for (request in pending) {
            val json = Gson().toJsonTree(request.trackingData).asJsonObject
            json.add("params", JsonObject().apply { request.customParams.forEach { addProperty(it.paramKey, it.paramValue) } })
            body.add(json)
        }
        val sent = try {
            val connection = URL(eventsUrl()).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            connection.responseCode in 200..299
        } catch (e: Exception) {
            logger.log("sending failed: $e")
            false
        }
        val requests = pending.map { it.trackingData }
        if (sent) dao.delete(requests) else dao.updateAll(*requests.map { it.copy(requestState = RequestState.FAILED) }.toTypedArray())
    }

    private fun eventsUrl(): String {
        val url = config.trackDomain.trimEnd('/') + "/" + config.trackIds.first() + "/events"
        val base = System.getProperty("caldalin.baseUrl") ?: return url
        return base.trimEnd('/') + "/" + url.substringAfter("://").substringAfter('/', "")
    }
}
