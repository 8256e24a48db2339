/*
 * Loads a bitmap for one ImageView off the main thread. doInBackground returns a bitmap already
 * cached under the URL, or else downloads and decodes one and caches it. onPostExecute then puts
 * the result on the view. Any failure yields null.
 */
package com.usercentrics.sdk.helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.webkit.URLUtil
import android.widget.ImageView
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.usercentrics.sdk.memoryCache
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class DownloadImageTask(private val imageView: ImageView) : AsyncTask<String, Void, Bitmap?>() {

    override fun doInBackground(vararg args: String): Bitmap? {
        val url = args[0]
        // The cache is keyed by the exact URL string, and a hit skips all network work.
        var bitmap = memoryCache[url] as Bitmap?
        var bmp: Bitmap? = null
        var urlConnection: HttpURLConnection? = null
        val isValid = URLUtil.isValidUrl(url)
        if (bitmap != null) {
            bmp = bitmap
        } else {
            try {
                // Below Lollipop only https URLs are fetched, with TLSSocketFactory set on the
                // connection; plain http returns null there.
                val isImage = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (url.startsWith("https")) {
                        val sslFactory = TLSSocketFactory()
                        val hc = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpsURLConnection
                        hc.sslSocketFactory = sslFactory
                        hc.connect()
                        urlConnection = hc
                        val contentType = hc.contentType
                        // A response counts as an image only when its Content-Type starts with
                        // "image/": "image/png" passes, while "text/html" or a missing header
                        // fails.
                        contentType != null && !contentType.isBlank() && contentType.startsWith("image/")
                    } else {
                        return null
                    }
                } else {
                    urlConnection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
                    val contentType = urlConnection.contentType
                    contentType != null && !contentType.isBlank() && contentType.startsWith("image/")
                }

                // Both checks must pass before the body is read; otherwise a warning is printed
                // and null is returned.
                if(isValid && isImage)  {
                    val `in` = urlConnection.inputStream
                    // use closes the stream even if decoding throws; a null from decodeStream is
                    // returned but never cached.
                    bitmap = `in`.use { BitmapFactory.decodeStream(it) }
                    bmp = bitmap
                    if (bitmap != null) memoryCache.put(url, bitmap)
                } else {
                    println("[WARNING]: No image found at $url")
                }
            } catch (e: Exception) {
                println("[WARNING]: No image found at $url")
            } finally {
                // Runs on every path, including the early return, and disconnects only if a
                // connection was opened.
                urlConnection?.disconnect()
            }
        }
        return bmp
    }
    override fun onPostExecute(bitmap: Bitmap?) {
        super.onPostExecute(bitmap)
        // A null bitmap is also set, so a failed load clears the view's current image.
        imageView.setImageBitmap(bitmap)
    }
}
