package de.dallera.app.services

import android.content.Context

import com.squareup.picasso.Downloader

import java.io.File

import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Picasso downloader for the QR codes of parcel labels. The label URL serves several formats, so
 * the PNG is asked for with the Accept header, as ShipmentTrackingService does for labels.
 * Responses go to a disk cache of their own, which Picasso's offline policy then reads.
 */
class QRCodeDownloader(context: Context) : Downloader {

    private val client: OkHttpClient = OkHttpClient.Builder()
        .cache(Cache(File(context.cacheDir, "qr-code-cache"), 10L * 1024 * 1024))
        .build()

    override fun load(request: Request): Response {
        return client.newCall(request.newBuilder().header("Accept", "image/png").build()).execute()
    }

    override fun shutdown() {
        client.cache?.close()
    }
}
