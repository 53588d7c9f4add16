package com.cydevik.youtubetomp3

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.cydevik.youtubetomp3.retrofit.RetrofitApiClientDownload
import com.cydevik.youtubetomp3.retrofit.RetrofitApiClientSearch
import java.io.File
import java.net.URL
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ConversionService

// The host's part, for the tests and the start: the conversion stand-in, the main thread's turns
// while work runs elsewhere, and what DownloadManager does with a request.
object Host {
    fun startService() {
        RetrofitApiClientSearch.baseUrl = ConversionService.url
        RetrofitApiClientDownload.baseUrl = ConversionService.url
    }

    /** Runs the main thread's work until [done] holds, for at most five seconds. */
    fun idleUntil(done: () -> Boolean): Boolean {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(25)
        }
        return false
    }

    fun requests(context: Context): List<DownloadManager.Request> {
        val manager = shadowOf(context.getSystemService(DownloadManager::class.java))
        return (0 until manager.requestCount).map { manager.getRequest(it.toLong()) }
    }

    /** Fetches the latest request's URL into its destination, then broadcasts that it completed. */
    fun completeDownload(context: Context) {
        val request = shadowOf(requests(context).last())
        File(request.destination.path).writeBytes(URL(request.uri.toString()).readBytes())
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.id))
    }

    fun share(text: String): Intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    fun idleUntilDownloaded() = idleUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
}
