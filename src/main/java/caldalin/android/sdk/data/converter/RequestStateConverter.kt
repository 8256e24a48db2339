package caldalin.android.sdk.data.converter

import caldalin.android.sdk.data.entity.TrackingData.RequestState

/**
 * Stores a RequestState as its constant name, so getByRequestStates callers pass those names.
 */
class RequestStateConverter {

    fun fromRequestState(requestState: RequestState?): String? = requestState?.name

    fun toRequestState(value: String?): RequestState? = value?.let { RequestState.valueOf(it) }
}
