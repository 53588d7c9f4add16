/*
 * Hosts the download screen. On creation it asks for audio storage permissions, registers a
 * receiver for DownloadManager completion broadcasts, starts a download for a valid video link
 * shared in as plain text, and loads a banner and a rewarded ad. Shared text that arrives later
 * through onNewIntent takes the same getSharedText path. When a download completes, the receiver
 * takes the file path and artist name from musicFileInfo, writes the artist into the file's tag on
 * a background thread, and then shows a toast on the UI thread. onDestroy dismisses the progress
 * dialog and unregisters the receiver.
 */
package com.cydevik.youtubetomp3

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.navigation.NavigationView
import com.cydevik.youtubetomp3.fragments.DownloadFragment
import com.cydevik.youtubetomp3.repositories.DownloadRepo
import com.cydevik.youtubetomp3.retrofit.models.MusicFileInfo
import com.cydevik.youtubetomp3.utils.Utils
import dmax.dialog.SpotsDialog
import java.io.File
import org.jaudiotagger.audio.AudioFile
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import org.jaudiotagger.tag.TagOptionSingleton
import org.jaudiotagger.tag.id3.ID3v22Tag

class MainActivity : AppCompatActivity() {
    /**
     * Read by the completion receiver to find the file to tag and the artist name to write; while
     * it is null, a completion broadcast does nothing.
     */
    var musicFileInfo: MusicFileInfo? = null
    /**
     * Kept so that onDestroy can unregister the same instance that onCreate registered.
     */
    private var downloadCompleteReceiver: DownloadCompleteReceiver? = null
    /**
     * Holds a loaded rewarded ad. It is null while an ad loads, after a failed load and once the
     * ad has been shown, which is how the menu handler decides whether an ad is ready.
     */
    private var rewardedAd: RewardedAd? = null
    private var dotsDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        requestPermissions()

        val intentFilter = IntentFilter().apply {
            addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        }
        downloadCompleteReceiver = DownloadCompleteReceiver()
        registerReceiver(downloadCompleteReceiver, intentFilter)

        // Handles a link shared at launch; links shared while the activity is running arrive
        // through onNewIntent.
        getSharedText(this.intent)

        MobileAds.initialize(this) {}

        val adRequest = AdRequest.Builder().build()
        val adView = findViewById<AdView>(R.id.adView)
        adView.loadAd(adRequest)

        // The same request object serves the banner and every later rewarded load.
        loadRewardedAd(adRequest)
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)

        navigationView.setNavigationItemSelectedListener { menuItem ->
            if (menuItem.itemId == R.id.navShowAd) {
                // The lambda runs when the user earns the reward. Clearing the field and loading
                // again means each loaded ad is shown at most once. The run branch is reached only
                // when rewardedAd is null.
                rewardedAd?.show(this) {
                    Utils.displayToast(this, "Thank you for viewing the ad.", Toast.LENGTH_SHORT)
                    rewardedAd = null
                    loadRewardedAd(adRequest)
                } ?: run {
                    Utils.displayToast(this, "The ad is not ready. Please try again later.", Toast.LENGTH_SHORT)
                }
            }
            // The drawer closes for every menu item, not only the ad entry, and returning true
            // marks the selection as handled.
            drawerLayout.closeDrawers()
            true
        }
    }

    /**
     * The callback fills rewardedAd asynchronously; a failed load leaves it null, so the menu
     * reports the ad as not ready until a later load succeeds.
     */
    private fun loadRewardedAd(adRequest: AdRequest) {
        RewardedAd.load(this, "YOUR_REWARDED_AD_UNIT_ID",
                adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                rewardedAd = null
            }

            override fun onAdLoaded(ad: RewardedAd) {
                rewardedAd = ad
            }
        })
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The clipboard can be read only once the window has focus.
        if (hasFocus) (supportFragmentManager.findFragmentById(R.id.fragmentContainerView) as? DownloadFragment)?.initializeInputFields()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        getSharedText(intent)
    }

    /**
     * Only an ACTION_SEND intent with type text/plain counts. Its text must be non-empty and pass
     * isValidVideoUrl before a download starts, with no fragment and isPastedLink set to false.
     * Any other intent is ignored.
     */
    private fun getSharedText(receivedIntent: Intent?) {
        if (receivedIntent != null) {
            val action = receivedIntent.action
            val type = receivedIntent.type
            if (Intent.ACTION_SEND == action && "text/plain" == type) {
                val receivedText = receivedIntent.getStringExtra(Intent.EXTRA_TEXT)
                if (!Utils.isStringNullOrEmpty(receivedText) && Utils.isValidVideoUrl(receivedText!!)) {
                    DownloadRepo(this).downloadAudio(lifecycleScope, null, receivedText, false)
                }
            }
        }
    }

    /**
     * Any earlier dialog is dismissed first so only one is on screen. The new dialog can't be
     * cancelled by the user, so callers must end it with dismissDotsDialog.
     */
    fun displayDotsDialog(message: String) {
        dismissDotsDialog()
        dotsDialog = SpotsDialog.Builder().setContext(this).setCancelable(false).build()
        dotsDialog?.setMessage(message)
        if (dotsDialog?.isShowing == false) dotsDialog?.show()
    }

    fun dismissDotsDialog() {
        if (dotsDialog?.isShowing == true) dotsDialog?.dismiss()
    }

    /**
     * Public so the fragment can call it before each download. From API 33 (TIRAMISU) it asks for
     * READ_MEDIA_AUDIO and below that for READ_EXTERNAL_STORAGE. Both are requested together with
     * WRITE_EXTERNAL_STORAGE whenever either one is not granted.
     */
    fun requestPermissions() {
        val requiredPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) READ_MEDIA_AUDIO else READ_EXTERNAL_STORAGE 
        if (ContextCompat.checkSelfPermission(this, requiredPermission) != 
            PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, arrayOf(requiredPermission, WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSIONS_RESULT)
        }
    }

    /**
     * Undoes the registration from onCreate and closes any open dialog before the activity goes
     * away.
     */
    override fun onDestroy() {
        dismissDotsDialog()
        downloadCompleteReceiver?.let {
            unregisterReceiver(it)
        }
        super.onDestroy()
    }

    /**
     * Declared inner so it can read musicFileInfo and call runOnUiThread on the activity.
     */
    inner class DownloadCompleteReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null || Utils.isStringNullOrEmpty(intent.action)) return
            if (intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                // Reading the file and writing the tag run on a plain thread, off the main thread
                // that onReceive runs on. Any exception is printed and dropped, so a failed tag
                // write leaves the file as downloaded and shows no toast.
                Thread {
                    try {
                        musicFileInfo?.let { musicFileInfo->
                            val audioFile = File(musicFileInfo.filePath!!)
                            if (audioFile.exists()) {
                                // Sets jaudiotagger's Android option before the file is read.
                                TagOptionSingleton.getInstance().isAndroid = true
                                val mp3File: AudioFile = AudioFileIO.read(audioFile)
                                var id3v2Tag: Tag? = mp3File.tag
                                // A file with no tag gets a new ID3v2.2 tag attached so that the
                                // artist field has somewhere to go.
                                if (id3v2Tag == null) {
                                    id3v2Tag = ID3v22Tag()
                                    mp3File.tag = id3v2Tag
                                }
                                val artistNameOrId = musicFileInfo.artistName
                                id3v2Tag.setField(FieldKey.ARTIST, artistNameOrId)
                                // commit writes the changed tag back into the file on disk.
                                mp3File.commit()
                                runOnUiThread {
                                    Utils.displayToast(context, "Download complete", Toast.LENGTH_SHORT)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }.start()
            }
        }
    }

    companion object {
        /**
         * Request code passed with the permission request.
         */
        private const val REQUEST_PERMISSIONS_RESULT = 31
    }
}
