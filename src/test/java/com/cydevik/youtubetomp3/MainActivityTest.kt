/*
 * Checks MainActivity as a whole: its start screen, the ad entry in the drawer, links shared into
 * it, its manifest entry and the tagging of finished downloads. Shared links arrive as ACTION_SEND
 * intents built by Host.share, first as the launch intent and later through newIntent on the
 * running activity. Downloads finish only when Host.completeDownload writes the served bytes and
 * broadcasts completion. Because tagging then runs off the main thread, tests poll for its toast,
 * or sleep where no toast is expected.
 */
package com.cydevik.youtubetomp3

import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.time.Duration
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = Host.startService()

    @Test
    fun startShowsDownloadScreenAndBanner() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("", activity.findViewById<EditText>(R.id.edtDownloadLink).text.toString())
        assertEquals("Download", activity.findViewById<Button>(R.id.btnDownload).text.toString())
        assertEquals("Watch an ad", activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.navShowAd).title)
        assertEquals("Ad", activity.findViewById<TextView>(R.id.adView).text)
        // Both permissions are asked for together in one request at start.
        assertArrayEquals(arrayOf(READ_MEDIA_AUDIO, WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun drawerItemShowsRewardedAdOnlyOnceLoaded() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // The drawer opens without animation, and running the looper delivers the rewarded ad,
        // whose load posts to the main thread.
        drawer.openDrawer(GravityCompat.START, false)
        shadowOf(Looper.getMainLooper()).idle()
        menu.performIdentifierAction(R.id.navShowAd, 0)
        // The first tap finds the loaded ad, shows it and thanks the user once the reward arrives.
        assertEquals("Thank you for viewing the ad.", ShadowToast.getTextOfLatestToast())
        menu.performIdentifierAction(R.id.navShowAd, 0)
        // The second tap comes before any further main-thread work, so no ad is ready for it.
        assertEquals("The ad is not ready. Please try again later.", ShadowToast.getTextOfLatestToast())
        // Nothing draws here, so the close animation is moved on by hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // With no frames drawn, computeScroll advances the drawer's settling by hand so the close
        // can finish.
        drawer.computeScroll()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun sharedLinksStartDownloadsInTheRunningActivity() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Host.share("https://youtu.be/Zx8yWv7uTs6")).setup()
        Host.idleUntilDownloaded()
        // The launch intent's link alone yields one request once the dialog closes.
        assertEquals(1, Host.requests(controller.get()).size)
        controller.newIntent(Host.share("https://www.youtube.com/watch?v=Ab3dEf9hIjK"))
        Host.idleUntilDownloaded()
        // Text with no link adds no request, so the list ends with the two shared videos, in the
        // order they were shared.
        controller.newIntent(Host.share("Listen to this"))
        Host.idleUntilDownloaded()
        assertEquals(listOf("Still Air.mp3", "Night_Day.mp3"), Host.requests(controller.get()).map { File(shadowOf(it).destination.path).name })
    }

    @Test
    fun manifestSendsSharedTextToMainActivity() {
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        // A text/plain send must resolve to exactly one activity, MainActivity.
        val found = packageManager.queryIntentActivities(Intent(Intent.ACTION_SEND).setType("text/plain"), 0)
        assertEquals(MainActivity::class.java.name, found.single().activityInfo.name)
    }

    @Test
    fun completedDownloadsGetTheArtistTag() {
        // The first file carries a tag with a title only, the second none.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Host.share("https://youtu.be/Ab3dEf9hIjK")).setup()
        Host.idleUntilDownloaded()
        Host.completeDownload(controller.get())
        // Tagging finishes off the main thread, so the test polls until the completion toast for
        // this download has appeared.
        Host.idleUntil { ShadowToast.shownToastCount() == 1 }
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast())
        controller.newIntent(Host.share("https://youtu.be/Zx8yWv7uTs6"))
        Host.idleUntilDownloaded()
        Host.completeDownload(controller.get())
        Host.idleUntil { ShadowToast.shownToastCount() == 2 }
        val tags = Host.requests(controller.get()).map { AudioFileIO.read(File(shadowOf(it).destination.path)).tag }
        // A title already in the file is kept and a missing one stays empty, while each file gets
        // the artist the service gave for its video.
        assertEquals(listOf("Night/Day", ""), tags.map { it.getFirst(FieldKey.TITLE) })
        assertEquals(listOf("The Quiet Ones", "Mara Lind"), tags.map { it.getFirst(FieldKey.ARTIST) })
    }

    @Test
    fun withoutMusicFileInfoTheDownloadIsLeftAsItIs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Host.share("https://youtu.be/Zx8yWv7uTs6")).setup().get()
        Host.idleUntilDownloaded()
        // Clearing musicFileInfo before completion leaves the broadcast with nothing to tag.
        activity.musicFileInfo = null
        Host.completeDownload(activity)
        // No toast is expected here, so a fixed pause gives any background work time to run before
        // the looper is drained.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        val file = File(shadowOf(Host.requests(activity).single()).destination.path)
        // The saved bytes must equal the served media file, and no toast may appear.
        assertArrayEquals(File("stubs/service/media/Zx8yWv7uTs6-48.mp3").readBytes(), file.readBytes())
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
