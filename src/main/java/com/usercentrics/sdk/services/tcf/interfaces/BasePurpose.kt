package com.usercentrics.sdk.services.tcf.interfaces

import kotlinx.serialization.Serializable

/**
 * The accessors are abstract, so each subclass owns the storage of id, name and both descriptions.
 * Its serializer is polymorphic: the concrete subclass is chosen at runtime.
 */
@Serializable
abstract class BasePurpose {
    abstract var description: String
    abstract var descriptionLegal: String
    abstract var id: Int
    abstract var name: String
}
