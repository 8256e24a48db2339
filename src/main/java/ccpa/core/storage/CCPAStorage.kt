package ccpa.core.storage

/**
 * Key-value store the CCPA service keeps the US-privacy string in.
 */
interface CCPAStorage {
    fun getValue(key: String, default: String?): String?
    fun putValue(key: String, value: String)
    fun deleteKey(key: String)
}
