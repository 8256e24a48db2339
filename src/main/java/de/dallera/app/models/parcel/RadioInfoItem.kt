/*
 * Holds the state of one radio option: Int fields for its texts, error and images, an optional
 * error string, selection flags and a payload of type T.
 */
package de.dallera.app.models.parcel

data class RadioInfoItem <T>(
    var descriptionResource: Int = 0,
    var infoTitleResource: Int = 0,
    var infoMessageResource: Int = 0,
    var errorMessage: Int = 0,
    var errorMessageString: String? = null,
    var enabledImageState: Int = 0,
    var disabledImageState: Int = 0,
    var isSelected: Boolean = false,
    var isSelectable: Boolean = true,
    var type: T? = null
)
