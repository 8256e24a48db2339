package com.usercentrics.sdk

import android.graphics.Bitmap
import java.util.Collections

/**
 * Downloaded images by URL, kept for the life of the process so a logo is fetched only once.
 */
internal val memoryCache: MutableMap<String, Bitmap?> = Collections.synchronizedMap(HashMap())
