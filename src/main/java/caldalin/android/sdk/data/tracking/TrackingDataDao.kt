package caldalin.android.sdk.data.tracking

import caldalin.android.sdk.data.entity.TrackingData
import caldalin.android.sdk.data.entity.TrackingDataWithCustomParams

/**
 * Access to the stored tracking requests (implemented by TrackingDataDaoImpl).
 */
interface TrackingDataDao {

    /** Returns the row id of the stored request. */
    @Throws(Throwable::class)
    suspend fun insert(trackingData: TrackingData): Long

    @Throws(Throwable::class)
    suspend fun delete(trackingData: List<TrackingData>)

    @Throws(Throwable::class)
    suspend fun updateAll(vararg trackingData: TrackingData)

    @Throws(Throwable::class)
    suspend fun deleteAll()

    @Throws(Throwable::class)
    suspend fun getAll(): List<TrackingDataWithCustomParams>

    /** Requests whose state name is one of requestState, oldest first. */
    @Throws(Throwable::class)
    suspend fun getByRequestStates(requestState: List<String>): List<TrackingDataWithCustomParams>
}
