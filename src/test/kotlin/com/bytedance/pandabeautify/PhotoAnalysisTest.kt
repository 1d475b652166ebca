package com.bytedance.pandabeautify

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.pandabeautify.TestSupport.app
import com.bytedance.pandabeautify.TestSupport.pump
import com.bytedance.pandabeautify.TestSupport.resIds
import com.bytedance.pandabeautify.TestSupport.urls
import com.bytedance.pandabeautify.data.AnalysisMode
import com.bytedance.pandabeautify.data.AnalysisResultItem
import com.bytedance.pandabeautify.data.toScene
import com.bytedance.pandabeautify.mvi.BeautifyIntent
import com.bytedance.pandabeautify.mvi.BeautifyViewModel
import com.bytedance.pandabeautify.network.ApiResponse
import com.bytedance.pandabeautify.network.HttpClient
import com.bytedance.pandabeautify.utils.ImageCache
import com.bytedance.pandabeautify.utils.SPUtils
import com.bytedance.pandabeautify.utils.UrlUtils
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandIns

/** Jobs 4 to 6: mode choice, photo analysis against the analysis server's stand-in, the result screen. */
@RunWith(RobolectricTestRunner::class)
class PhotoAnalysisTest {
    /**
     * Started anew before each test and shut down after it; index 0 is the analysis server, whose
     * requests and dispatcher the tests inspect or replace.
     */
    private lateinit var servers: List<MockWebServer>
    /**
     * Created with the test instance, before the setup builds the activity, so even the first
     * screen's sounds are captured; each player runs for 300 ms of looper time.
     */
    private val players = TestSupport.recordPlayers()
    private lateinit var activity: MainActivity
    /**
     * Lets a test hold the analysis answers; stop counts it down so a held dispatch is released
     * before the servers shut down.
     */
    private val answerHeld = CountDownLatch(1)

    @Before
    fun startStandInsAndApp() {
        servers = StandIns.start()
        TestSupport.grant()
        TestSupport.addFrontCamera()
        // Marks the guide as done so the activity opens past it, unlike the first start checked in
        // StartTest.
        SPUtils.getInstance(app).putBoolean("guide_completed", true)
        // setup() takes the activity through create, start and resume; the 300 ms pump lets the
        // first fragment settle.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pump(300)
    }

    @After
    fun stop() {
        answerHeld.countDown()
        servers.forEach { it.shutdown() }
        TestSupport.shutDownCameraX()
    }

    private val navController get() =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment).navController
    /**
     * Gives the fragment the nav host currently shows; either !! throws if the host or its primary
     * fragment is missing.
     */
    private fun fragment(): Fragment = activity.supportFragmentManager
        .findFragmentById(R.id.nav_host_fragment_content_main)!!.childFragmentManager.primaryNavigationFragment!!
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * Each click is followed by 300 ms of looper time, so navigation and the sounds it starts have
     * happened before the caller checks.
     */
    private fun click(id: Int) { activity.findViewById<View>(id).performClick(); pump(300) }

    /**
     * Encodes a 64×48 image of one grey level as JPEG bytes, so the photo's brightness depends
     * only on that level.
     */
    private fun jpeg(grey: Int) = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(grey, grey, grey); fillRect(0, 0, 64, 48) }
        ImageIO.write(image, "jpg", out)
    }.toByteArray()

    /** Presses capture once the camera is ready; the camera's callbacks never come under Robolectric. */
    private fun pressCapture(): BeautifyViewModel {
        val viewModel = ViewModelProvider(fragment())[BeautifyViewModel::class.java]
        // Fails the test if the camera state is not Ready within 5 s.
        assertTrue(pump(5_000) { viewModel.state.value.cameraState is com.bytedance.pandabeautify.mvi.BeautifyState.CameraState.Ready })
        click(R.id.captureBtn)
        // The button text has already changed within the click's 300 ms pump, before any image is
        // sent.
        assertEquals("妆容检测中...", text(R.id.captureBtn))
        return viewModel
    }

    /** Stands in for the camera's onCaptureSuccess with a JPEG of one [grey] level. */
    private fun capture(grey: Int): BeautifyViewModel {
        val bytes = jpeg(grey)
        // The bitmap is decoded from the same bytes that are uploaded, so the shown photo matches
        // the analysed one; the result screen later checks its height of 48.
        return pressCapture().also { it.handleIntent(BeautifyIntent.UploadImage(bytes, BitmapFactory.decodeByteArray(bytes, 0, bytes.size))) }
    }

    private fun resultItems(): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.analysisResultRecyclerView)
        // measure(0, 0) is unspecified in both directions, and the 1000×10000 px layout gives the
        // RecyclerView room to bind every item as a child; without a layout childCount stays 0.
        // Each item is a ViewGroup whose first child is its TextView.
        list.measure(0, 0); list.layout(0, 0, 1000, 10000)
        return (0 until list.childCount).map { (list.getChildAt(it) as android.view.ViewGroup).getChildAt(0) as TextView }
            .map { it.text.toString() }
    }

    @Test
    fun eachModeOpensThePhotoScreenWithItsPrompt() {
        // Each mode button is paired with the mode value expected in the fragment's arguments and
        // the prompt sound expected to play last.
        val prompts = mapOf(R.id.skinAnalysisBtn to (AnalysisMode.SKIN to R.raw.begin_skin_analysis_and_take_photo),
            R.id.lightBeautifyAnalysisBtn to (AnalysisMode.LIGHT_BEAUTIFY to R.raw.begin_light_anaylysis_and_take_photo),
            R.id.heavyBeautifyAnalysisBtn to (AnalysisMode.HEAVY_BEAUTIFY to R.raw.begin_heavy_analysis_and_take_photo))
        for ((button, expected) in prompts) {
            click(button)
            assertEquals(R.id.BeautifyFragment, navController.currentDestination!!.id)
            assertEquals(expected.first.value, fragment().requireArguments().getString("mode"))
            assertEquals(expected.second, players.resIds().last())
            pressCapture()                                   // the photo is still being taken when the user leaves
            // Back must return to the mode choice, so the next button in the loop can be clicked.
            click(R.id.backBtn)
            assertEquals(R.id.ModeChooseFragment, navController.currentDestination!!.id)
        }
    }

    @Test
    fun aPhotoIsAnalysedWhileTheWaitingSoundsPlayThenTheResultScreenShowsAndPlaysTheAdvice() {
        val analysis = servers[0]
        // The analysis server computes its answer but holds it until answerHeld is counted down,
        // so the waiting sounds can be observed meanwhile.
        TestSupport.holdAnswers(analysis, answerHeld)
        click(R.id.lightBeautifyAnalysisBtn)
        val photoModel = capture(grey = 60)
        pump(2_500)
        // Within 2.5 s the shutter sound is followed by the analysis sound and then the waiting
        // sound twice; dropWhile skips the mode prompt played earlier.
        assertEquals(listOf(R.raw.take_photo, R.raw.analysis, R.raw.phone_call, R.raw.phone_call),
            players.resIds().dropWhile { it != R.raw.take_photo }.take(4))
        answerHeld.countDown()
        assertTrue(pump(5_000) { navController.currentDestination!!.id == R.id.AnalysisResultFragment })
        pump(500)

        // takeRequest returns the first request the server recorded, here the photo upload.
        assertEquals("/panda_api", analysis.takeRequest().path)
        assertEquals("淡妆分析结果", text(R.id.analysisResultTitle))
        val photo = activity.findViewById<ImageView>(R.id.capturedImageViewSmall).drawable as BitmapDrawable
        assertEquals(48, photo.bitmap.height)
        val advice = resultItems()
        // Grey 60 gives a luma of 60/255, about 0.24, under AnalysisServerStub's 0.35 dark
        // threshold, so the second of the three advice lines carries its dark note, while the
        // first names the 64×48 size.
        assertTrue(advice.toString(), advice.size == 3 && advice[0].startsWith("淡妆分析（照片 64×48）") && "偏暗" in advice[1])
        // The shown rows equal the view model's results in order; the cast throws if any result is
        // not Content, so this plain-text advice yields content items only.
        assertEquals(advice, photoModel.state.value.analysisResults.map { (it as AnalysisResultItem.Content).text })
        // single() fails unless exactly one sound came from a URL, the advice audio served under
        // the analysis server's /audio/ path.
        val adviceSound = players.urls().single()
        assertTrue(adviceSound.startsWith("http://127.0.0.1:8001/audio/"))
        // Fetches that URL over HTTP and checks that the body opens as a RIFF (WAV) file.
        OkHttpClient().newCall(Request.Builder().url(adviceSound).build()).execute().use {
            assertEquals("RIFF", it.body!!.source().readUtf8(4))
        }

        // The result screen's capture button leads back to the photo screen for a new photo.
        click(R.id.resultCaptureBtn)
        assertEquals(R.id.BeautifyFragment, navController.currentDestination!!.id)
        // Grey 230 gives about 0.90, over the 0.75 bright threshold, so this time the second line
        // carries the bright note.
        capture(grey = 230)
        assertTrue(pump(5_000) { navController.currentDestination!!.id == R.id.AnalysisResultFragment })
        pump(500)
        val second = resultItems()
        assertTrue(second.toString(), second != advice && "偏亮" in second[1])
        click(R.id.resultBackBtn)
        assertEquals(R.id.BeautifyFragment, navController.currentDestination!!.id)
        pump(1_000)                                          // the camera's restart settles
        ShadowToast.reset()
        // The error goes to the view model from the first capture; the toast reset just above
        // leaves only the toasts caused by this error to be counted.
        photoModel.handleIntent(BeautifyIntent.OnCaptureError("camera closed"))
        pump(300)
        assertEquals(1, ShadowToast.shownToastCount())      // the screen came back twice and renders once
    }

    @Test
    fun aCaptureErrorOffersRetryAndAFailedUploadStaysWithItsErrorAndStopsTheWaitingSounds() {
        click(R.id.skinAnalysisBtn)
        // A capture error turns the capture button into a retry offer.
        pressCapture().handleIntent(BeautifyIntent.OnCaptureError("camera closed"))
        pump(300)
        assertEquals("拍照失败，点击重试", text(R.id.captureBtn))

        // With every server down, the upload cannot connect, and the button must end up offering a
        // new detection.
        servers.forEach { it.shutdown() }
        capture(grey = 128)
        assertTrue(pump(5_000) { text(R.id.captureBtn) == "检测失败，点击重新检测" })
        // No player is created in the next 2 s, which shows the waiting sounds stopped, and the
        // screen stays on the photo destination.
        val sounds = players.size
        pump(2_000)
        assertEquals(R.id.BeautifyFragment, navController.currentDestination!!.id)
        assertEquals(sounds, players.size)
    }

    @Test
    fun mutingStopsTheWaitingSounds() {
        // The answer is held, so the waiting sounds keep going long enough to be muted.
        TestSupport.holdAnswers(servers[0], answerHeld)
        click(R.id.heavyBeautifyAnalysisBtn)
        val viewModel = capture(grey = 60)
        assertTrue(pump(3_000) { R.raw.analysis in players.resIds() })
        // Turning sound off must stop the waiting loop: the player count may not grow in the next
        // 2.5 s.
        viewModel.handleIntent(BeautifyIntent.ToggleSound(false))
        val sounds = players.size
        pump(2_500)
        assertEquals(sounds, players.size)
    }

    @Test
    fun theResultScreenSplitsJsonAdviceIntoTitlesAndContentsAndFallsBackToLines() {
        // Clearing the cached photo makes the result screen fall back to the guide_bg drawable,
        // checked below.
        ImageCache.clearAnalysisImage()
        // Navigates straight to the result screen with JSON advice; each key becomes a title and
        // each value its content, in the object's order.
        navController.navigate(R.id.AnalysisResultFragment,
            bundleOf("mode" to AnalysisMode.HEAVY_BEAUTIFY.value, "analysisAdvice" to """{"眼妆":"加深眼尾","修容":"提亮T区"}"""))
        pump(300)
        assertEquals("浓妆分析结果", text(R.id.analysisResultTitle))
        assertEquals(listOf("眼妆", "加深眼尾", "修容", "提亮T区"), resultItems())
        assertEquals(R.drawable.guide_bg,
            shadowOf(activity.findViewById<ImageView>(R.id.capturedImageViewSmall).drawable).createdFromResId)
        // Without a mode argument the skin title shows; advice that starts with { but is not JSON
        // is split into lines instead.
        navController.navigate(R.id.AnalysisResultFragment, bundleOf("analysisAdvice" to "{不是JSON\n第二行"))
        pump(300)
        assertEquals("肤质分析结果", text(R.id.analysisResultTitle))
        assertEquals(listOf("{不是JSON", "第二行"), resultItems())
    }

    @Test
    fun modesUrlsAndHttpErrorsFollowTheirRules() {
        // fromValue maps a value string to its mode and an unknown string to SKIN; toScene gives
        // 11, 12 and 13 in the enum's order.
        assertEquals(AnalysisMode.LIGHT_BEAUTIFY, AnalysisMode.fromValue("light_beautify_analysis"))
        assertEquals(AnalysisMode.SKIN, AnalysisMode.fromValue("unknown"))
        assertEquals(listOf(11, 12, 13), AnalysisMode.values().map { it.toScene() })

        // buildCompleteUrl joins base and path with a single slash, keeps an absolute URL as it
        // is, and gives null for a blank path or a null base.
        assertEquals("http://h:1/a/b.wav", UrlUtils.buildCompleteUrl("http://h:1/", "/a/b.wav"))
        assertEquals("https://x/y", UrlUtils.buildCompleteUrl("http://h:1", "https://x/y"))
        assertNull(UrlUtils.buildCompleteUrl("http://h:1", " "))
        assertNull(UrlUtils.buildCompleteUrl(null, "/a"))

        try {
            // /missing is not served, so the answer is 404, and postWithJsonAndImage must throw an
            // IOException whose message starts with that status.
            HttpClient.getInstance().postWithJsonAndImage("${MainActivity.HOST}/missing", mapOf("user_id" to "u"), responseClass = ApiResponse::class.java)
            fail("an error status must throw")
        } catch (e: IOException) {
            assertTrue(e.message!!.startsWith("HTTP 404"))
        }
    }
}
