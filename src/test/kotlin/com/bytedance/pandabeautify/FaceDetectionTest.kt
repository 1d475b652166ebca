/*
 * Runs the face detection screen under Robolectric, from navigation to its first status text and
 * sound. It also checks FaceDetectionResult's thresholds at their edges, FaceQualityChecker's
 * streak of passes and its messages, and AutoCaptureManager's two-second timer. good passes every
 * check, and each case copies it with one or two named fields moved to a bound. CameraX is shut
 * down after each test, so the screen's camera does not carry over.
 */
package com.bytedance.pandabeautify

import android.os.Looper
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import com.bytedance.pandabeautify.TestSupport.app
import com.bytedance.pandabeautify.TestSupport.pump
import com.bytedance.pandabeautify.TestSupport.resIds
import com.bytedance.pandabeautify.data.AnalysisMode
import com.bytedance.pandabeautify.data.FaceDetectionResult
import com.bytedance.pandabeautify.network.FaceQualityApi
import com.bytedance.pandabeautify.utils.AutoCaptureManager
import com.bytedance.pandabeautify.utils.FaceQualityChecker
import com.bytedance.pandabeautify.utils.SPUtils
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9, the face detection screen, and the checks, streak and capture loop it rests on. */
@RunWith(RobolectricTestRunner::class)
class FaceDetectionTest {
    /**
     * The checks below rely only on this passing every check, and on the fields each case changes
     * by name.
     */
    private val good = FaceDetectionResult(720, 1280, listOf(260, 440, 460, 640), "f", 75.5, 4.2, 0.6, 0.1,
        2.0, -1.5, 0.8, 0.02, 0.01, 0.03, 0.1)

    @After
    fun shutDownCamera() = TestSupport.shutDownCameraX()

    @Test
    fun theScreenBindsTheFrontCameraStartsAutoCaptureAndItsDetectionRuns() {
        // The test grants permissions, adds a front camera, records the sounds played and marks
        // the guide done, so MainActivity opens on mode choice.
        TestSupport.grant()
        TestSupport.addFrontCamera()
        val players = TestSupport.recordPlayers()
        SPUtils.getInstance(app).putBoolean("guide_completed", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment)
            .navController.navigate(R.id.action_ModeChooseFragment_to_FaceDetectionFragment,
                bundleOf("mode" to AnalysisMode.LIGHT_BEAUTIFY.value))
        val status = { activity.findViewById<TextView>(R.id.status_text)?.text?.toString() }
        // Polls for up to 10 s until the status text shows the screen has started detecting.
        assertTrue(pump(10_000) { status() == "正在检测人脸位置..." })
        assertEquals(R.raw.switch_to_scan_mode, players.resIds().last())
        assertEquals(R.id.FaceDetectionFragment, TestSupport.currentDestination(activity))

        // takePicture never calls back here: the detection that follows a capture runs on its own input
        val result = runBlocking { FaceQualityApi().detectFace(ByteArray(0)) }!!
        // Whatever the API returns, the checker's verdict must agree with the result's own
        // isDetectionPassed.
        assertEquals(result.isDetectionPassed(), FaceQualityChecker().checkFaceQuality(result).isPassed)
    }

    @Test
    fun detectionChecksHoldAtTheirBounds() {
        assertTrue(good.isDetectionPassed())
        // The image is 720 wide. A bbox from 404 to 604 has its centre at 504, 144 from the image
        // centre at 360, which is 20 % of 720. Moving the box to 406 makes the offset 146, which
        // fails.
        assertTrue(good.copy(bbox = listOf(404, 696, 604, 896)).isFaceCentered())      // centre offset exactly 20 %
        assertFalse(good.copy(bbox = listOf(406, 440, 606, 640)).isFaceCentered())
        // Pitch and yaw at 15 and roll at 10 still pass, while roll at 10.5 fails.
        assertTrue(good.copy(pitch = 15.0, yaw = -15.0, roll = 10.0).isPostureCorrect())
        assertFalse(good.copy(roll = 10.5).isPostureCorrect())
        assertFalse(good.copy(faceClarity = 2.99).isClearEnough())
        assertFalse(good.copy(brightness = 0.08).isBrightnessGood())
        assertFalse(good.copy(exposure = 0.6).isBrightnessGood())
        assertTrue(good.copy(leftEyeOcclude = 0.1, mouthOcclude = 0.1).isNotOccluded())
        assertTrue(good.copy(comprehensiveScore = 50.0).isQualityGood())

        // Reasons come in the order posture, brightness, occlusion. With pitch 20 and yaw 30, only
        // the pitch reason is given. Brightness 0 and exposure 0.9 each add their own reason.
        assertEquals(listOf("请抬头一些", "光线太暗，请移到明亮处", "光线过强，请避免直射光"),
            good.copy(pitch = 20.0, yaw = 30.0, brightness = 0.0, exposure = 0.9).getFailureReasons())
        assertEquals(listOf("请向右转头", "眼部有遮挡，请移除遮挡物", "嘴部有遮挡，请移除遮挡物"),
            good.copy(yaw = -16.0, rightEyeOcclude = 0.2, mouthOcclude = 0.2).getFailureReasons())
        assertTrue(good.getFailureReasons().isEmpty())
    }

    @Test
    fun threeConsecutivePassesCompleteAndAFailureOrNoFaceResetsTheStreak() {
        val checker = FaceQualityChecker()
        // The streak counts consecutive passes. A null result, meaning no face, resets it to 0,
        // and so does a failed check.
        assertEquals(listOf(1, 2), (1..2).map { checker.checkFaceQuality(good).successCount })
        assertEquals(0, checker.checkFaceQuality(null).successCount)
        assertEquals(listOf(1, 2), (1..2).map { checker.checkFaceQuality(good).successCount })
        val failed = checker.checkFaceQuality(good.copy(faceClarity = 1.0))
        assertEquals(0, failed.successCount)
        assertEquals("图像不够清晰" to "请保持静止，确保画面清晰", failed.statusMessage to failed.guidanceMessage)
        // Three passes in a row after the reset complete the check at 3/3.
        val done = (1..3).map { checker.checkFaceQuality(good) }.last()
        assertTrue(done.isComplete && done.isPassed)
        assertEquals("3/3", "${done.successCount}/${done.requiredCount}")

        // status names the first failure in quality order, guidance the first in position order
        val both = checker.checkFaceQuality(good.copy(comprehensiveScore = 10.0, bbox = listOf(0, 0, 100, 100)))
        assertEquals("图像质量不佳" to "请将人脸移至画面中央", both.statusMessage to both.guidanceMessage)
    }

    @Test
    fun autoCaptureFiresEveryTwoSecondsUntilStopped() {
        var captures = 0
        // The manager runs on the Main dispatcher, and the paused main looper's idleFor moves its
        // clock.
        val manager = AutoCaptureManager(CoroutineScope(Dispatchers.Main)) { captures++ }
        val looper = shadowOf(Looper.getMainLooper())
        manager.start()
        // A second start adds no second timer. Otherwise 6000 ms would give 6 captures instead of
        // 3.
        manager.start()
        // Nothing fires at 1999 ms, so the first capture comes after 2000 ms rather than at start.
        // Adding 4001 ms brings the total to 6000 ms, giving captures at 2000, 4000 and 6000.
        looper.idleFor(Duration.ofMillis(1999))
        assertEquals(0, captures)
        looper.idleFor(Duration.ofMillis(4001))
        assertEquals(3, captures)
        // After stop, 4000 more milliseconds bring no capture.
        manager.stop()
        looper.idleFor(Duration.ofMillis(4000))
        assertEquals(3, captures)
        assertFalse(manager.isRunning())
    }
}
