/*
 * Holds two optional Typeface values, regular and bold, both defaulting to null.
 */
package com.usercentrics.sdk.models.common

import android.graphics.Typeface

data class CustomAssets(
    val customFontRegular: Typeface? = null,
    val customFontBold: Typeface? = null
)
