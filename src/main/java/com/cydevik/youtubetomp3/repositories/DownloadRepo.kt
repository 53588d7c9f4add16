/*
 * Turns a video URL into an mp3 saved in the public Downloads folder, using two remote calls and
 * the system download manager. downloadAudio shows a progress dialog, then on the IO dispatcher
 * sends the URL and the format "mp3" to a search endpoint. From that reply it picks the mp3 option
 * with the largest k, and sends the choice with the reply's vid, token and timeExpires to a second
 * endpoint that returns a direct URL. Dialog, toast and enqueue work switches back to the main
 * dispatcher, and every exit path, exceptions included, dismisses the dialog.
 */
package com.cydevik.youtubetomp3.repositories

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.LifecycleCoroutineScope

import com.cydevik.youtubetomp3.MainActivity
import com.cydevik.youtubetomp3.fragments.DownloadFragment
import com.cydevik.youtubetomp3.retrofit.RetrofitApiClientDownload
import com.cydevik.youtubetomp3.retrofit.RetrofitApiClientSearch
import com.cydevik.youtubetomp3.retrofit.RetrofitApiInterface
import com.cydevik.youtubetomp3.retrofit.helpers.FileUtils
import com.cydevik.youtubetomp3.retrofit.models.MusicFileInfo
import com.cydevik.youtubetomp3.utils.Utils

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.RequestBody

/**
 * Holds the activity so results can reach its dialog, its system services and its musicFileInfo
 * field.
 */
class DownloadRepo(private val mainActivity: MainActivity) {

    /**
     * downloadFragment is not read here; gottenFromClipboard decides whether the clipboard is
     * emptied after the download is queued.
     */
    fun downloadAudio(lifecycleScope: LifecycleCoroutineScope, downloadFragment: DownloadFragment?, videoUrl: String, gottenFromClipboard: Boolean) {
        // Shown on the caller's thread before the coroutine starts; every return below dismisses
        // it on the main dispatcher.
        mainActivity.displayDotsDialog("Downloading audio")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val vValueRb: RequestBody = FileUtils.createPartFromString(videoUrl)
                val fValueRb: RequestBody = FileUtils.createPartFromString("mp3")
                val response = RetrofitApiClientSearch.getInstance().create(RetrofitApiInterface::class.java)
                    .search(vValueRb, fValueRb)
                if (!response.isSuccessful) {
                    Log.d("downloadSearch", "not successful: " + response.code())
                    // return@launch ends the coroutine once the dialog is dismissed; the
                    // withContext result is discarded.
                    return@launch withContext(Dispatchers.Main) {
                        mainActivity.dismissDotsDialog()
                    }
                }

                val searchResponseSuccess = response.body()
                if (searchResponseSuccess == null) {
                    Log.d("downloadSearch", "null SearchResponseSuccess")
                    return@launch withContext(Dispatchers.Main) {
                        mainActivity.dismissDotsDialog()
                    }
                }
                // Pick the mp3 entry with the largest k value
                val mp3Dict = searchResponseSuccess.links?.mp3
                // max starts at 0 and the test is >=, so an entry with k 0 still sets value, and
                // on ties the later entry in iteration order wins. With k values 128, 320, 320,
                // max ends at 320 and value comes from the last 320 entry.
                var max = 0
                var value: String? = null
                if (mp3Dict != null) {
                    for ((_, description) in mp3Dict) {
                        // A missing or non-numeric k throws here, and the catch at the end turns
                        // that into a dismissed dialog.
                        val intValue: Int = description.k!!.toInt()
                        if (intValue >= max) {
                            max = intValue
                            value = description.f
                        }
                    }
                }
                // The second request takes the chosen f as file id and max as quality, plus vid,
                // token and timeExpires from the search reply. A null among these, or an empty mp3
                // map that leaves value null, throws into the catch block.
                val vidValueRb: RequestBody = FileUtils.createPartFromString(searchResponseSuccess.vid!!)
                val fIdValueRb: RequestBody = FileUtils.createPartFromString(value!!)
                val maxValueRb: RequestBody = FileUtils.createPartFromString(max.toString())
                val tokenValueRb: RequestBody = FileUtils.createPartFromString(searchResponseSuccess.token!!)
                val timeExpiresValueRb: RequestBody = FileUtils.createPartFromString(searchResponseSuccess.timeExpires!!)
                val statusValueRb: RequestBody = FileUtils.createPartFromString("yt5s.io")
                val responseDownload = RetrofitApiClientDownload.getInstance().create(RetrofitApiInterface::class.java)
                    .getDownloadUrl("REQUEST_KEY_PLACEHOLDER",
                    vidValueRb, fIdValueRb, maxValueRb, tokenValueRb, timeExpiresValueRb, statusValueRb
                )
                if (!responseDownload.isSuccessful) {
                    Log.d("downloadUrl", "not successful: " + responseDownload.code())
                    return@launch withContext(Dispatchers.Main) {
                        mainActivity.dismissDotsDialog()
                    }
                }
                val getDownloadUrlResponseSuccess = responseDownload.body()
                // Only a non-empty d_url goes on to download; otherwise control falls through to
                // the final dismiss with nothing queued.
                if (!Utils.isStringNullOrEmpty(getDownloadUrlResponseSuccess?.d_url)) {
                    withContext(Dispatchers.Main) {
                        mainActivity.dismissDotsDialog()
                        // Slashes, backslashes and NUL become underscores so the title stays one
                        // file name inside Downloads; a title "AC/DC" gives "AC_DC.mp3".
                        val audioTitle: String = (searchResponseSuccess.title + ".mp3")
                            .replace('/', '_')
                            .replace('\\', '_')
                            .replace('\u0000', '_')
                        // Built from the same folder and name as the download destination below,
                        // so the existence check and musicFileInfo point at the target file.
                        val filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath + "/" + audioTitle

                        // A file with the same title already in Downloads stops a second download.
                        if (File(filePath).exists()) {
                            Utils.displayToast(mainActivity, "File already downloaded", Toast.LENGTH_SHORT)
                        }
                        else {
                            val request: DownloadManager.Request = DownloadManager.Request(
                                Uri.parse(getDownloadUrlResponseSuccess?.d_url)
                            )
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            request.setTitle(audioTitle)
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, audioTitle)

                            val manager = mainActivity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            manager.enqueue(request)
                            // musicFileInfo pairs the reply's a value with the target path; it is
                            // set right after enqueueing, before the download has finished.
                            if (!Utils.isStringNullOrEmpty(searchResponseSuccess.a)) {
                                mainActivity.musicFileInfo = MusicFileInfo(
                                    searchResponseSuccess.a!!, filePath
                                )
                            }
                            // Only when the URL came from the clipboard is the clipboard replaced
                            // with an empty plain-text clip.
                            if (gottenFromClipboard) {
                                // Clear the clipboard
                                val clipboard = mainActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clip = ClipData.newPlainText("", "")
                                clipboard.setPrimaryClip(clip)
                            }
                        }
                    }
                }
                // Reached whether or not a download was queued.
                return@launch withContext(Dispatchers.Main) {
                    mainActivity.dismissDotsDialog()
                }
            } catch (e: Exception) {
                // Any exception thrown above, including failed parsing and null assertions, still
                // dismisses the dialog before the stack trace is printed.
                withContext(Dispatchers.Main) {
                    mainActivity.dismissDotsDialog()
                }
                e.printStackTrace()
            }
        }
    }
}
