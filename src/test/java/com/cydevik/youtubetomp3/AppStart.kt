/*
 * Runs the app once and prints each visible state in turn: the start, then the state after any
 * typed link, then the download requests. When a request exists, it is completed through Host and
 * the saved file's artist tag is printed, which shows the whole path from link to tagged file.
 */
package com.cydevik.youtubetomp3

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// The app's start (see README): runs MainActivity in Robolectric, its host here, as the launcher
// starts it or, given -Dlink=..., as a share of that link does; -Dclipboard=... is copied first,
// and -Dtype=... is typed into the link field before a tap on the button.
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Must come first, because the Retrofit clients read their base URL lazily on first use.
        Host.startService()
        val context = RuntimeEnvironment.getApplication()
        System.getProperty("clipboard")?.let {
            // The clip is placed before the activity is built, so the activity finds it at start.
            context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", it))
        }
        val link = System.getProperty("link")
        val intent = if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Host.share(link)
        // Window focus is granted as on a device, where reading the clipboard needs it.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().windowFocusChanged(true).get()
        val field = activity.findViewById<EditText>(R.id.edtDownloadLink)
        val button = activity.findViewById<Button>(R.id.btnDownload)
        fun screen() {
            // Waits for the progress dialog to close, so what is printed reflects the finished
            // network calls and not the open dialog.
            Host.idleUntilDownloaded()
            println("link field: '${field.text}'")
            println("button: ${button.text}")
            println("banner: ${activity.findViewById<TextView>(R.id.adView).text}")
            (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }?.let { println("dialog: ${shadowOf(it).message}") }
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        screen()
        System.getProperty("type")?.let {
            println("-- typed '$it' and tapped the button")
            field.setText(it)
            button.performClick()
            screen()
        }
        // Reads the requests straight from the shadow DownloadManager, since nothing real
        // downloads under Robolectric.
        val requests = Host.requests(activity)
        requests.forEach { println("download request: ${shadowOf(it).uri} -> ${shadowOf(it).destination}") }
        // Without a request there is no file to complete or tag, so the run ends here.
        if (requests.isEmpty()) return
        // The count before completion lets the wait spot the new toast even when an older toast is
        // still the latest.
        val toasts = ShadowToast.shownToastCount()
        Host.completeDownload(activity)
        Host.idleUntil { ShadowToast.shownToastCount() > toasts }
        // completeDownload wrote the last request's destination, so that file is the one to read.
        val file = File(shadowOf(requests.last()).destination.path)
        println("artist tag: ${AudioFileIO.read(file).tag?.getFirst(FieldKey.ARTIST)}")
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
    }
}
