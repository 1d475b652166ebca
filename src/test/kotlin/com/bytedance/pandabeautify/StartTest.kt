/*
 * Starts MainActivity without marking the guide done and checks that the guide comes first, with
 * its privacy list, start button and welcome sound, then draws the window into
 * target/screenshots/start.png.
 */
package com.bytedance.pandabeautify

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.pandabeautify.TestSupport.pump
import com.bytedance.pandabeautify.TestSupport.resIds
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 1, the app's start: also the README's start command, which saves the first screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    @Test
    fun firstStartShowsTheGuideWithItsPrivacyTextAndWelcomeSound() {
        // Recorded before the activity is built, so the player for the welcome sound is captured.
        val players = TestSupport.recordPlayers()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pump(500)
        assertEquals(R.id.GuideFragment, TestSupport.currentDestination(activity))
        val privacy = activity.findViewById<RecyclerView>(R.id.privacyRecyclerView)
        assertEquals(activity.resources.getStringArray(R.array.privacy_content).size, privacy.adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.startButton).visibility)
        assertEquals(listOf(R.raw.welcome_and_permission), players.resIds())

        // Native graphics mode makes the draw real, and the qualifiers fix the screen at 360×640
        // dp at xhdpi, 720×1280 px, so the saved image has the same size on every run.
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }.outputStream()
            .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
