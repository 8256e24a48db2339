/*
 * Holds mutable callbacks for dismissing the view and changing the language.
 */
package com.usercentrics.sdk.controllers

data class ViewHandlers(var dismissView: () -> Unit, var updateLanguage: (String) -> Unit)
