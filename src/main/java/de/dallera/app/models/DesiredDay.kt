/*
 * Date with a selection flag; a null date becomes INVALID_DATE, and init always clears isSelected.
 */
package de.dallera.app.models

data class DesiredDay(var date: String? = null, var isSelected: Boolean = false) {

    init {
        this.date = date ?: INVALID_DATE
        this.isSelected = false
    }

    companion object {
        const val INVALID_DATE = "not_set"
    }
}
