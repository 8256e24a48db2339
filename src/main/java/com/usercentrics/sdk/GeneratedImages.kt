package com.usercentrics.sdk

import de.dallera.app.R

/**
 * A drawable of the SDK's own icon set.
 */
class ImageResource(private val drawableId: Int) {
    fun resourceId(): Int = drawableId
}

/**
 * The icon with the given name: copy, expand, collapse, cog, link, help or cross.
 */
fun getGeneratedImages(name: String): ImageResource {
    val drawableId = when (name) {
        "copy" -> R.drawable.uc_copy
        "expand" -> R.drawable.uc_expand
        "collapse" -> R.drawable.uc_collapse
        "cog" -> R.drawable.uc_cog
        "link" -> R.drawable.uc_link
        "help" -> R.drawable.uc_help
        "cross" -> R.drawable.uc_cross
        else -> throw IllegalArgumentException("No icon named $name")
    }
    return ImageResource(drawableId)
}
