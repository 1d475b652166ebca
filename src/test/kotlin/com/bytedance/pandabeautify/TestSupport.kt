/*
 * Collects helpers the Robolectric tests share. pump advances the main looper in step with real
 * time while background threads run, and recordPlayers with its two extensions captures every
 * media player the app creates. holdAnswers delays a mock server's replies on a latch, and the
 * remaining helpers grant permissions, add a front camera and shut CameraX down. Tests call
 * addFrontCamera before building the activity and shutDownCameraX after each test.
 */
package com.bytedance.pandabeautify

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.MediaPlayer
import android.os.Looper
import android.util.Size
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.navigation.fragment.NavHostFragment
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.util.DataSource

/** Shared steps of the tests: the devices Robolectric stands in for, and waiting on the app. */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper, its clock keeping pace with the real one, until [done] or [ms] pass. */
    fun pump(ms: Long = 5_000, done: () -> Boolean = { false }): Boolean {
        // Example: pump(300) loops about every 10 ms for 300 ms of wall time, moves the looper
        // clock by each real gap, and gives done() one last check at the end.
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        while (last < end) {
            val now = System.currentTimeMillis()
            // idleFor runs every task due within the elapsed time, so delayed posts such as sound
            // completions fire as they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            if (done()) return true
            // The sleep gives network and coroutine threads time to work between checks.
            Thread.sleep(10)
        }
        return done()
    }

    /** Every player the app creates, in order; each plays for [durationMs] of the main looper. */
    fun recordPlayers(durationMs: Int = 300): MutableList<ShadowMediaPlayer> {
        // Synchronized because players may be created off the main thread; the extensions below
        // lock the list while reading it.
        val players = java.util.Collections.synchronizedList(mutableListOf<ShadowMediaPlayer>())
        // Every data source reports a duration of durationMs, so each sound completes after that
        // much looper time.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMs, 0) }
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> players += shadow }
        return players
    }

    /** The built-in sounds played so far, by resource id. */
    fun List<ShadowMediaPlayer>.resIds() = synchronized(this) { filter { it.sourceResId != 0 }.map { it.sourceResId } }

    /** The sounds played from a URL so far. */
    fun List<ShadowMediaPlayer>.urls() = synchronized(this) {
        filter { it.sourceResId == 0 && it.dataSource != null }.map {
            // DataSource keeps its URL in a private field, which is read by reflection.
            DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(it.dataSource) as String
        }
    }

    /** [server] answers only once [released] is counted down. */
    fun holdAnswers(server: MockWebServer, released: CountDownLatch) {
        val stub = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            // The wrapped dispatcher builds the answer first, then waits up to 10 s for the latch,
            // so the request is recorded at once but the reply goes out only on release or after
            // the timeout.
            override fun dispatch(request: RecordedRequest) = stub.dispatch(request).also { released.await(10, TimeUnit.SECONDS) }
        }
    }

    fun grant(vararg permissions: String = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) =
        shadowOf(app).grantPermissions(*permissions)

    fun currentDestination(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment)
            .navController.currentDestination?.id

    fun addFrontCamera() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).apply {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                // Three output formats, each at two sizes, give six stream configurations.
                for (f in intArrayOf(0x21, 0x22, 0x23)) for (s in listOf(Size(640, 480), Size(320, 240))) addOutputSize(f, s)
            }.build())
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", chars)
    }

    /** ProcessCameraProvider outlives Robolectric's per-test reset: shut it down after each test. */
    fun shutDownCameraX() {
        // await pumps the looper for up to 10 s until the future is done; get(0) then throws
        // TimeoutException if it is still not done. The provider is awaited first, then its
        // shutdown.
        fun <T> await(f: Future<T>): T { pump(10_000) { f.isDone }; return f.get(0, TimeUnit.SECONDS) }
        await(await(ProcessCameraProvider.getInstance(app)).shutdownAsync())
    }
}
