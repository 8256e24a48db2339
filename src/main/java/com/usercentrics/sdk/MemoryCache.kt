package com.usercentrics.sdk

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Downloaded images (the logo) by URL, limited to an eighth of the app's memory (in KiB).
 */
internal val memoryCache: LruCache<String, Bitmap> =
    object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }
