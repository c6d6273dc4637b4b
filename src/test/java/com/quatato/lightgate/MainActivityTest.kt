/*
 * Drives MainActivity under Robolectric and checks it through what it leaves behind: the window's
 * flags and insets, the lines it appends to the log file named by LIGHTGATE_LOG, the shadowed
 * MediaPlayers it creates and the activities it starts. Each test builds a fresh activity after
 * setUp has emptied the log and armed the player recorder, so `players` holds only that test's
 * players, in creation order. The file-picking tests pair the in-class Docs provider with files
 * written to the cache, and because the copy runs on a worker thread they poll the log through
 * awaitPicked.
 */
package com.quatato.lightgate

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.InsetsController
import android.view.KeyEvent
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State.END
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * System.getenv gives null when the variable is unset, and File(null) then throws, so every
     * test needs LIGHTGATE_LOG set.
     */
    private val log = File(System.getenv("LIGHTGATE_LOG"))
    private fun lines() = if (log.exists()) log.readLines() else emptyList()
    private val players = ArrayList<MediaPlayer>()
    private val bars = WindowInsetsCompat.Type.systemBars()
    private val song = "/music/song.ogg"

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The requested system-bar types still marked visible: 0 means both bars are hidden and `bars`
     * means both are shown.
     */
    private fun shown(a: MainActivity) = (a.window.insetsController as InsetsController).requestedVisibleTypes and bars
    private fun state(mp: MediaPlayer) = shadowOf(mp).state

    @Before
    fun setUp() {
        // Emptying the log lets each test assert its exact sequence of lines, starting from "life
        // 1".
        log.delete()
        // Each player is recorded as it is created, so players[i] is the i-th one the activity
        // made.
        ShadowMediaPlayer.setCreateListener { mp, _ -> players.add(mp) }
        // Registers a 10-second clip for `song` only; musicByAlias expects mediaOpen to give false
        // for any other path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), MediaInfo(10_000, 0))
    }

    @Test
    fun startsFromTheLauncherEntry() {
        val pm = RuntimeEnvironment.getApplication().packageManager
        val launch = pm.getLaunchIntentForPackage("com.quatato.lightgate")!!
        val a = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val info = pm.getActivityInfo(a.componentName, PackageManager.GET_META_DATA)
        assertEquals("lightgate", info.metaData.getString("android.app.lib_name"))
        assertEquals(a.getString(R.string.app_name), a.title)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertFalse(a.window.decorFitsSystemWindows())
        assertEquals(0, shown(a))
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            a.window.insetsController!!.systemBarsBehavior)
        // Setup alone leaves exactly one "life 1" line.
        assertEquals(listOf("life 1"), lines())
    }

    @Test
    fun regainedFocusHidesTheBarsAgain() {
        val a = start().get()
        a.window.insetsController!!.show(bars)
        a.onWindowFocusChanged(false)
        // Losing focus leaves bars that were shown as they are; only regaining focus hides them
        // again.
        assertEquals(bars, shown(a))
        a.onWindowFocusChanged(true)
        assertEquals(0, shown(a))
    }

    @Test
    fun backKeyReachesNativeOnce() {
        val a = start().get()
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // The key-down and key-up pair adds a single "back" line.
        assertEquals(listOf("life 1", "back"), lines())
    }

    @Test
    fun backgroundPausesAndResumesWhatWasPlaying() {
        val c = start()
        for (alias in listOf("a", "b", "c")) c.get().mediaOpen(alias, song)
        c.get().mediaPlay("a", true)
        c.get().mediaPlay("c", true)
        c.pause()
        // Pausing the activity stops both a and c, which were playing.
        assertFalse(players[0].isPlaying || players[2].isPlaying)
        c.get().mediaClose("c")
        c.resume()
        assertTrue(players[0].isPlaying)
        assertFalse(players[1].isPlaying)
        // c was closed while the activity was paused, so resume releases it instead of restarting
        // it, and b is left alone because it never played.
        assertEquals(END, state(players[2]))
        assertEquals(listOf("life 1", "life 0", "life 1"), lines())
        // Native code opens and closes players on its own thread meanwhile
        val t = Thread { repeat(1000) { c.get().mediaOpen("n$it", song); c.get().mediaClose("n${it - 5}") } }
        t.start()
        while (t.isAlive) c.pause().resume()
    }

    @Test
    fun destroyReleasesEveryPlayer() {
        val c = start()
        c.get().mediaOpen("a", song)
        c.get().mediaOpen("b", song)
        c.get().mediaPlay("a", false)
        c.pause().stop().destroy()
        // Both players are released, including b, which never played.
        assertEquals(listOf(END, END), players.map(::state))
    }

    /** The document app: names from [names], bytes from the cache's file of the uri's name. */
    class Docs : ContentProvider() {
        /**
         * Files are looked up by the uri's last segment. "unnamed" has no entry here, so query
         * gives a null display name, and "gone" has a name but no file in the cache.
         */
        private val names = mapOf("song" to "a/b:c.mp3", "gone" to "x.mp3")
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(names[u.lastPathSegment])) }
        override fun openFile(u: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, u.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(u: Uri) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun doc(name: String) = Intent().setData(Uri.parse("content://docs/$name"))

    /** Starts a pick into [dest] and answers it with [result] and [data]; gives its code. */
    private fun pick(a: MainActivity, dest: File, result: Int, data: Intent?): Int {
        a.pickFile("music", "audio/*", dest.path)
        idle()
        // Any later check of the started intent would fail if pickFile did not post the launch
        // onto the main looper, which idle() runs.
        val r = shadowOf(a).nextStartedActivityForResult
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT, setOf(Intent.CATEGORY_OPENABLE), "audio/*"),
            listOf(r.intent.action, r.intent.categories, r.intent.type))
        shadowOf(a).receiveResult(r.intent, result, data)
        return r.requestCode
    }

    /** The copy runs on a worker thread: waits, with a bound, for what it reports. */
    private fun awaitPicked(): List<String> {
        // Waits up to 100 × 50 ms = 5 s, and returns as soon as any "picked" line appears.
        repeat(100) {
            lines().filter { it.startsWith("picked") }.let { if (it.isNotEmpty()) return it }
            Thread.sleep(50)
        }
        return emptyList()
    }

    @Test
    fun picksADocumentIntoTheFolder() {
        val a = start().get()
        Robolectric.setupContentProvider(Docs::class.java, "docs")
        File(a.cacheDir, "song").writeText("tune")
        val dest = File(a.cacheDir, "in/music")
        // The request code is 7100. The provider's name "a/b:c.mp3" reaches the disk as
        // "a_b_c.mp3", with '/' and ':' each turned into '_'.
        assertEquals(7100, pick(a, dest, RESULT_OK, doc("song")))
        assertEquals(listOf("picked music $dest/a_b_c.mp3"), awaitPicked())
        assertEquals("tune", File(dest, "a_b_c.mp3").readText())
    }

    @Test
    fun picksThatReportNothing() {
        val a = start().get()
        Robolectric.setupContentProvider(Docs::class.java, "docs")
        File(a.cacheDir, "unnamed").writeText("tune")
        val dest = File(a.cacheDir, "in")
        // A cancelled code is no longer pending: a later answer to it is dropped too.
        val cancelled = pick(a, dest, RESULT_CANCELED, doc("unnamed"))
        shadowOf(a).callOnActivityResult(cancelled, RESULT_OK, doc("unnamed"))
        // A result that carries no data is ignored.
        pick(a, dest, RESULT_OK, null)
        // 9999 was never requested, so its result is ignored.
        shadowOf(a).callOnActivityResult(9999, RESULT_OK, doc("unnamed"))
        pick(a, dest, RESULT_OK, doc("gone"))   // the provider has no such file: the copy fails
        // Only this one is reported, under the default name as the provider gives none.
        pick(a, dest, RESULT_OK, doc("unnamed"))
        assertEquals(listOf("picked music $dest/選的檔案"), awaitPicked())
        // The failed "gone" copy leaves no file behind.
        assertEquals(listOf("選的檔案"), dest.list()!!.toList())
    }

    @Test
    fun musicByAlias() {
        val a = start().get()
        assertFalse(a.mediaOpen("x", "/music/unknown.ogg"))
        assertTrue(a.mediaOpen("s", song))
        val mp = players.last()
        // Volume is read in thousandths and clamped to 0..1: 250 gives 0.25, 2000 gives 1, and -5
        // gives 0.
        for ((v, gain) in listOf(250 to 0.25f, 2000 to 1f, -5 to 0f)) {
            a.mediaVolume("s", v)
            assertEquals(listOf(gain, gain), listOf(shadowOf(mp).leftVolume, shadowOf(mp).rightVolume))
        }
        a.mediaPlay("s", false)
        // Advancing the looper 300 ms moves the position to 300.
        idle(300)
        mp.pause()
        a.mediaPlay("s", true)   // resumes in place
        assertTrue(mp.isLooping)
        assertEquals(300, mp.currentPosition)
        a.mediaPlay("s", false)   // restarts
        idle()
        assertEquals(0, mp.currentPosition)
        // Reopening an alias that is in use releases its old player and reports success.
        assertTrue(a.mediaOpen("s", song))
        assertEquals(END, state(mp))
        a.mediaClose("s")
        assertEquals(END, state(players.last()))
        // Unknown aliases are ignored.
        a.mediaVolume("x", 500)
        a.mediaPlay("x", true)
        a.mediaClose("x")
    }

    @Test
    fun finishAppMovesTheTaskBack() {
        val a = start().get()
        a.finishApp()
        idle()
        assertTrue(shadowOf(a).isTaskMovedToBack)
        // The activity stays alive and its task only goes to the background.
        assertFalse(a.isFinishing)
    }

    @Test
    fun stampUsesAsciiDigits() {
        // Thai digits would not match: in a Java regex, \d covers only 0-9 unless Unicode classes
        // are turned on.
        Locale.setDefault(Locale.forLanguageTag("th-TH-u-nu-thai"))   // Robolectric restores it
        assertTrue(start().get().stamp().matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
    }
}
