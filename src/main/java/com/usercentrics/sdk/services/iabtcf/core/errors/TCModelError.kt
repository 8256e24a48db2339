package com.usercentrics.sdk.services.iabtcf.core.errors

/**
 * Thrown when a TC model field is set to a value it cannot hold; the message names the field, the
 * value passed and what was expected.
 */
class TCModelError(fieldName: String, passedValue: Any?, message: String = "") :
    Throwable("invalid value $passedValue passed for $fieldName $message") {
    val name = "TCModelError"
}
