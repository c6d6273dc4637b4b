/*
 * Runs the native lightgate library in a full-screen NativeActivity and gives it Java-only
 * services: a document picker, a set of MediaPlayer instances keyed by alias, and moving the task
 * to the back. Lifecycle and back events go to native code through nativeLife and nativeBack. Each
 * pick gets a serial request code, and pending maps that code to its kind and destination.
 * onActivityResult copies the chosen file on a worker thread and reports the copy's path through
 * nativePicked. Every access to players and wasPlaying holds the activity's monitor, and onPause
 * and onResume use wasPlaying to pause and later restart only what was playing.
 */
package com.quatato.lightgate

import android.app.NativeActivity
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.WindowManager
import android.window.OnBackInvokedDispatcher
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File

/**
 * Lightgate 的 NativeActivity 子類。
 *
 * 需要 Java 端才做得到的事（檔案選取器、MediaPlayer）透過 JNI 從這裡提供給 native 端。
 */
class MainActivity : NativeActivity() {

    companion object {
        init {
            // Runs when the class is initialized, so the external methods below are bound before
            // onCreate can call any of them.
            System.loadLibrary("lightgate")
        }
    }

    /**
     * Called from the copy thread in onActivityResult, not the UI thread, with the kind given to
     * pickFile and the absolute path of the copy.
     */
    private external fun nativePicked(kind: String, path: String)
    private external fun nativeBack()
    private external fun nativeLife(foreground: Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars, so hiding them leaves no inset gap.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 保持螢幕常亮。
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideBars()

        // 返回手勢：舊版走 onBackPressed，13+ 走 OnBackInvokedCallback。
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later this callback receives back gestures, and onBackPressed below
            // handles older versions.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT) { nativeBack() }
        }
    }

    @Deprecated("舊版 Android 的返回鍵")
    @Suppress("DEPRECATION")
    override fun onBackPressed() = nativeBack()

    private fun hideBars() {
        val ic = WindowCompat.getInsetsController(window, window.decorView)
        // A swipe shows the bars only for a while, and they then hide again by themselves.
        ic.systemBarsBehavior = WindowInsetsControllerCompat
            .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        ic.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus comes back after dialogs or the picker, so the bars are hidden again each time.
        if (hasFocus) hideBars()
    }

    // ---- 前後景 -------------------------------------------------------------
    //
    // 通知 native 端前後景切換，並在背景時暫停正在播放的音樂、回前景時接著播。

    override fun onPause() {
        // Native code learns of the switch to background before super.onPause runs.
        nativeLife(false)
        // 記下暫停前正在播放的，回前景時再恢復。
        synchronized(this) {
            wasPlaying.clear()
            // Only players that report isPlaying are recorded, so a player that native code had
            // already paused stays paused after onResume.
            for ((a, p) in players) {
                // 狀態查詢也包著，查不到就當作沒在播。
                if (runCatching { p.isPlaying }.getOrDefault(false)) { wasPlaying.add(a); runCatching { p.pause() } }
            }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        nativeLife(true)
        synchronized(this) {
            // mediaClose removes an alias from wasPlaying, and a missing player is skipped through
            // the null check.
            for (a in wasPlaying) runCatching { players[a]?.start() }
            wasPlaying.clear()
        }
    }

    override fun onDestroy() {
        // 在 super.onDestroy 之前釋放所有 MediaPlayer。
        synchronized(this) {
            for (p in players.values) runCatching { p.release() }
            players.clear()
        }
        super.onDestroy()
    }

    // ---- 檔案選取器 ----------------------------------------------------------
    //
    // 透過 SAF 讓使用者挑檔案，再複製進指定的目錄。
    //
    // NativeActivity 沒有 Activity Result API 可接，只能退回老式 onActivityResult；
    // requestCode 是我們自己發的流水號，用一張表對回「這次選的是哪種檔案、要放到哪」。

    private var nextCode = 7100
    /**
     * Only the UI thread touches this map, because pickFile posts there and onActivityResult runs
     * there, so it has no lock, unlike players.
     */
    private val pending = HashMap<Int, Pair<String, String>>()   // code → (kind, destDir)

    /**
     * Formats the current time as year-month-day hour:minute:second, and Locale.US keeps the
     * digits ASCII.
     */
    fun stamp(): String =
        java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
            .format(java.util.Date())

    fun pickFile(kind: String, mime: String, destDir: String) {
        runOnUiThread {
            // Codes count up from 7100, so the first pick gets 7100 and the second gets 7101.
            val code = nextCode++
            pending[code] = Pair(kind, destDir)
            try {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mime)
                startActivityForResult(intent, code)
            } catch (e: Exception) {
                // 沒有能處理的 app 時放棄這次請求。
                pending.remove(code)
            }
        }
    }

    @Deprecated("NativeActivity 沒有 Activity Result API，用舊的就好")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The slot is removed before the null and cancel checks, so a cancelled or empty result
        // still frees its entry, and an unknown code returns at once.
        val slot = pending.remove(requestCode) ?: return
        val uri = data?.data ?: return
        if (resultCode != RESULT_OK) return
        // 複製不在 UI 執行緒上做。
        val (kind, destDir) = slot
        Thread {
            // A failed copy gives null, and native code then gets no callback.
            val path = copyIn(uri, File(destDir))
            if (path != null) nativePicked(kind, path)
        }.start()
    }

    private fun copyIn(uri: Uri, dir: File): String? {
        return try {
            dir.mkdirs()
            // 從 provider 問原檔名，問不到就用預設名稱。
            var name = "選的檔案"
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME),
                null, null, null)?.use {
                // Column 0 is DISPLAY_NAME, the only column requested, and a null value keeps the
                // default name.
                if (it.moveToFirst()) name = it.getString(0) ?: name
            }
            // The characters \ / : * ? " < > | become underscores, so "a/b:c.mp3" turns into
            // "a_b_c.mp3". A file that already has that name is overwritten.
            val out = File(dir, name.replace(Regex("[\\\\/:*?\"<>|]"), "_"))
            contentResolver.openInputStream(uri)!!.use { inp ->
                out.outputStream().use { inp.copyTo(it) }
            }
            out.absolutePath
        } catch (e: Exception) {
            // Every failure ends here and returns null, including the exception thrown when
            // openInputStream returns null.
            null
        }
    }

    // ---- MediaPlayer 後端 -----------------------------------------------------

    // Native threads call the media methods too, so each use of players and wasPlaying locks this.
    private val players = HashMap<String, MediaPlayer>()

    // 進背景時正在播放的 alias，回前景時恢復播放。
    private val wasPlaying = HashSet<String>()

    fun mediaOpen(alias: String, path: String): Boolean {
        // Reopening an alias first releases its old player, so each alias maps to at most one
        // MediaPlayer.
        mediaClose(alias)
        return try {
            val mp = MediaPlayer()
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
            mp.setDataSource(path)
            // prepare blocks the calling thread and runs outside the lock, so other media calls
            // are not held up. The player is stored only after prepare succeeds.
            mp.prepare()                  // 同步準備
            synchronized(this) { players[alias] = mp }
            true
        } catch (e: Exception) {
            // The alias stays absent here because mediaClose already removed it, so later play or
            // volume calls for it do nothing.
            false
        }
    }

    @Synchronized
    fun mediaClose(alias: String) {
        players.remove(alias)?.let { runCatching { it.release() } }
        wasPlaying.remove(alias)
    }

    @Synchronized
    fun mediaVolume(alias: String, v: Int) {
        // Volume arrives as 0..1000. For example, 250 gives 0.25 on both channels, 1500 is clamped
        // to 1.0, and -5 is clamped to 0.0.
        val f = v.coerceIn(0, 1000) / 1000.0f
        players[alias]?.let { runCatching { it.setVolume(f, f) } }
    }

    @Synchronized
    fun mediaPlay(alias: String, looping: Boolean) {
        val mp = players[alias] ?: return
        // 播放失敗時不拋出例外。
        runCatching {
            mp.isLooping = looping
            // Seeking to 0 makes a one-shot sound start again from the beginning, even after an
            // earlier play.
            if (!looping) mp.seekTo(0)   // 非循環播放時從頭開始
            mp.start()
        }
    }

    // ---- 退出 -------------------------------------------------------------------
    //
    // moveTaskToBack 不 finish：app 留在背景。
    fun finishApp() = runOnUiThread { moveTaskToBack(true) }
}
