/*
 * Drives the download screen through its field and button, then checks the dialog, toasts,
 * DownloadManager requests and the activity's musicFileInfo. Every test launches MainActivity
 * against the loopback ConversionService, so outcomes follow its catalogue and media files.
 * Network work runs off the main thread, and Host.idleUntilDownloaded waits for the progress
 * dialog to close before any assertion.
 */
package com.cydevik.youtubetomp3

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.os.Environment
import android.widget.Button
import android.widget.EditText
import com.cydevik.youtubetomp3.retrofit.models.MusicFileInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadFragmentTest {
    /**
     * Public Downloads folder, where the tests expect files to be saved and checked for.
     */
    private val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /**
     * Runs before each test, so no Retrofit client is built before its base URL points at the
     * loopback service.
     */
    @Before
    fun setUp() = Host.startService()

    // Starts the app with [copied] on the clipboard and its window focused
    private fun start(copied: String? = null): MainActivity {
        // The clip is set before the activity exists, so it is already there once focus is given.
        copied?.let { clipboard().setPrimaryClip(ClipData.newPlainText("", it)) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
    }

    private fun clipboard() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)

    private fun MainActivity.field() = findViewById<EditText>(R.id.edtDownloadLink)

    private fun MainActivity.button() = findViewById<Button>(R.id.btnDownload)

    /**
     * Waits after the tap, so callers assert on the finished download attempt rather than on the
     * open dialog.
     */
    private fun MainActivity.download(link: String) {
        field().setText(link)
        button().performClick()
        Host.idleUntilDownloaded()
    }

    @Test
    fun typedLinkDownloadsTheLargestMp3() {
        val activity = start()
        activity.field().setText("https://www.youtube.com/watch?v=Ab3dEf9hIjK")
        activity.button().performClick()
        // Checked before the main looper runs, while the progress dialog is still showing.
        assertEquals("Downloading audio", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message)
        Host.idleUntilDownloaded()
        // single() also proves that exactly one request was made.
        val request = shadowOf(Host.requests(activity).single())
        assertEquals("/media/Ab3dEf9hIjK-64.mp3", request.uri.path)
        assertEquals(Uri.fromFile(File(downloads, "Night_Day.mp3")), request.destination)
        // musicFileInfo pairs the saved path with the artist, ready for tagging once the download
        // completes.
        assertEquals(MusicFileInfo("The Quiet Ones", File(downloads, "Night_Day.mp3").path), activity.musicFileInfo)
    }

    @Test
    fun linksThatAreNotVideosAreRefused() {
        val activity = start()
        // A complete link on another host gets the retry message, while text that is not a link
        // and an empty field get the invalid-link message.
        activity.download("https://example.com/watch?v=Ab3dEf9hIjK")
        assertEquals("Unable to download from that link at the moment. Please retry later", ShadowToast.getTextOfLatestToast())
        activity.download("Night/Day")
        assertEquals("Kindly enter a valid complete link", ShadowToast.getTextOfLatestToast())
        // Without the reset, the empty-field check could pass on the toast left by the previous
        // call.
        ShadowToast.reset()
        activity.download("")
        assertEquals("Kindly enter a valid complete link", ShadowToast.getTextOfLatestToast())
        // None of the three inputs may produce a request.
        assertEquals(0, Host.requests(activity).size)
    }

    @Test
    fun aFileAlreadyThereIsNotDownloadedAgain() {
        // The Downloads folder may not exist yet in a fresh test file system.
        downloads.mkdirs()
        // An empty file under the name the video's download takes is enough to skip the download.
        File(downloads, "Still Air.mp3").writeText("")
        val activity = start()
        activity.download("https://youtu.be/Zx8yWv7uTs6")
        assertEquals("File already downloaded", ShadowToast.getTextOfLatestToast())
        assertEquals(0, Host.requests(activity).size)
    }

    @Test
    fun anUnknownVideoOnlyDismissesTheDialog() {
        val activity = start()
        activity.download("https://youtu.be/Unknown0000")
        // For an id missing from the catalogue, the only visible effect required is that the
        // dialog closes, with no request and no musicFileInfo.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(0, Host.requests(activity).size)
        assertNull(activity.musicFileInfo)
    }

    @Test
    fun aCopiedLinkIsOfferedPastedDownloadedAndCleared() {
        val activity = start("https://youtu.be/Zx8yWv7uTs6")
        // The label follows the field: it offers pasting while the field is empty and a video link
        // is copied, and returns to Download as soon as anything is typed.
        assertEquals("Paste and Download", activity.button().text.toString())
        activity.field().setText("h")
        assertEquals("Download", activity.button().text.toString())
        activity.field().setText("")
        assertEquals("Paste and Download", activity.button().text.toString())
        // Tapping with the field empty first pastes the copied link, then downloads it.
        activity.button().performClick()
        assertEquals("https://youtu.be/Zx8yWv7uTs6", activity.field().text.toString())
        Host.idleUntilDownloaded()
        assertEquals("/media/Zx8yWv7uTs6-48.mp3", shadowOf(Host.requests(activity).single()).uri.path)
        // The clipboard is overwritten with an empty clip, so the same link is not offered again.
        assertEquals("", clipboard().primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun copiedTextThatIsNotAVideoLinkIsNotOffered() {
        // Copied text without a video link leaves the plain label.
        assertEquals("Download", start("Still Air").button().text.toString())
    }
}
