/*
 * Drives MainActivity under Robolectric through the first-run guide. The tests cover granting,
 * partly denying or fully denying camera and microphone access, the privacy link and exit,
 * revoking consent from mode choice, the double-back exit, surviving recreation, and
 * PermissionManager's states and callbacks. Preferences are cleared before each test, so every
 * start opens the guide unless a test stores "guide_completed" itself. Permission answers are fed
 * by hand: matching permissions are first granted on the shadow application, then
 * onRequestPermissionsResult is called, so the activity sees the state a real system answer would
 * leave.
 */
package com.bytedance.pandabeautify

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.bytedance.pandabeautify.TestSupport.app
import com.bytedance.pandabeautify.TestSupport.currentDestination
import com.bytedance.pandabeautify.TestSupport.pump
import com.bytedance.pandabeautify.TestSupport.resIds
import com.bytedance.pandabeautify.utils.PermissionManager
import com.bytedance.pandabeautify.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 1 to 3 and 10: the guide, its permissions, the privacy revoke and back on the main activity. */
@RunWith(RobolectricTestRunner::class)
class GuideTest {
    /**
     * The order must match the activity's own request, which answer asserts.
     */
    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    private val players = TestSupport.recordPlayers()

    @Before
    fun freshPreferences() = SPUtils.getInstance(app).clear()

    /**
     * pump(200) lets navigation and posted work settle after setup.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { pump(200) }

    /** Answers the activity's pending permission request as the system would. */
    private fun answer(activity: MainActivity, vararg granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        // Each flag in granted pairs with the permission at the same index. Granting before the
        // callback means later permission checks see them.
        permissions.filterIndexed { i, _ -> granted[i] }.forEach { shadowOf(app).grantPermissions(it) }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            granted.map { if (it) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
        pump(200)
    }

    private fun positiveButton(): Button =
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)

    @Test
    fun grantingBothPermissionsCompletesTheGuideAndLaterStartsSkipIt() {
        val activity = start()
        activity.findViewById<View>(R.id.startButton).performClick()
        answer(activity, true, true)
        // With both granted, the guide flag is stored and the app moves on to mode choice.
        assertEquals(R.id.ModeChooseFragment, currentDestination(activity))
        assertTrue(SPUtils.getInstance(app).getBoolean("guide_completed"))

        // A second start opens mode choice directly. popBackStack returning false shows the guide
        // is not beneath it.
        val again = start()
        assertEquals(R.id.ModeChooseFragment, currentDestination(again))
        val navController = (again.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)
            as androidx.navigation.fragment.NavHostFragment).navController
        assertFalse(navController.popBackStack())
    }

    @Test
    fun aDenialWithRationaleOffersRetryWhichAsksAgain() {
        // Only RECORD_AUDIO shows a rationale. Granting the camera and denying the microphone then
        // yields the retry dialog.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        val activity = start()
        activity.findViewById<View>(R.id.agreeAndUse).performClick()
        answer(activity, true, false)
        assertEquals(R.id.GuideFragment, currentDestination(activity))
        assertEquals(activity.getString(R.string.permission_retry), positiveButton().text)
        shadowOf(activity).lastRequestedPermission.let { first ->
            positiveButton().performClick()
            pump(200)
            // Pressing retry issues a new permission request rather than reusing the first.
            assertTrue(shadowOf(activity).lastRequestedPermission !== first)
        }
    }

    @Test
    fun aDenialTheSystemWillNotAskAgainOffersTheAppSettings() {
        // No rationale is set here, so a full denial is treated as one the system will not ask
        // again, and the app offers its settings page.
        val activity = start()
        activity.findViewById<View>(R.id.startButton).performClick()
        answer(activity, false, false)
        assertEquals(activity.getString(R.string.permission_goto_settings), positiveButton().text)
        shadowOf(activity).clearNextStartedActivities()
        positiveButton().performClick()
        pump(200)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)
    }

    @Test
    fun exitClosesTheAppAndThePrivacyLinkOpensABrowser() {
        val activity = start()
        // The privacy link opens an https URL in a view intent, and exit finishes the activity.
        activity.findViewById<View>(R.id.privacyPolicyTextView).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https", intent.data!!.scheme)
        activity.findViewById<View>(R.id.exit).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun privacyRevokeFromModeChoiceClearsConsentOrKeepsIt() {
        SPUtils.getInstance(app).putBoolean("guide_completed", true)
        val activity = start()
        val soundsBefore = players.resIds()
        activity.findViewById<View>(R.id.privacyPolicy).performClick()
        pump(200)
        assertEquals(R.id.GuideFragment, currentDestination(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.agreeAndUse).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.resultBackBtn).visibility)
        assertEquals("撤销同意隐私政策", activity.findViewById<Button>(R.id.exit).text)
        assertEquals(soundsBefore, players.resIds())

        activity.findViewById<View>(R.id.exit).performClick()
        val keep = ShadowDialog.getLatestDialog()
        // Agreeing in the dialog dismisses it and keeps consent, and back then returns to mode
        // choice.
        keep.findViewById<View>(R.id.btn_agree).performClick()
        assertFalse(keep.isShowing)
        activity.findViewById<View>(R.id.resultBackBtn).performClick()
        pump(200)
        assertEquals(R.id.ModeChooseFragment, currentDestination(activity))

        activity.findViewById<View>(R.id.privacyPolicy).performClick()
        pump(200)
        activity.findViewById<View>(R.id.exit).performClick()
        // Revoking clears the flag and finishes the activity, so the next start opens the guide
        // again.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_revoke).performClick()
        assertFalse(SPUtils.getInstance(app).getBoolean("guide_completed"))
        assertTrue(activity.isFinishing)
        assertEquals(R.id.GuideFragment, currentDestination(start()))
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        val activity = start()
        activity.onBackPressed()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        Thread.sleep(2100)
        // Resetting the toasts makes the next assertion see the new toast, not the old one.
        ShadowToast.reset()
        activity.onBackPressed()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aDeeperScreenOutlivesRecreationAndBackReturnsFromIt() {
        SPUtils.getInstance(app).putBoolean("guide_completed", true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        pump(200)
        controller.get().findViewById<View>(R.id.privacyPolicy).performClick()
        pump(200)
        val activity = controller.recreate().get()
        pump(200)
        assertEquals(R.id.GuideFragment, currentDestination(activity))
        activity.onBackPressed()
        pump(200)
        assertEquals(R.id.ModeChooseFragment, currentDestination(activity))
        assertFalse(activity.isFinishing)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun permissionManagerStatesAndResults() {
        val manager = PermissionManager.getInstance()
        // No permission gives NONE_GRANTED, and the microphone alone gives PARTIAL_GRANTED.
        assertEquals(PermissionManager.PermissionState.NONE_GRANTED, manager.checkRequiredPermissions(app))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(PermissionManager.PermissionState.PARTIAL_GRANTED, manager.checkRequiredPermissions(app))

        val calls = mutableListOf<String>()
        val callback = object : PermissionManager.PermissionCallback {
            override fun onPermissionResult(state: PermissionManager.PermissionState, grantedPermissions: List<String>,
                                            deniedPermissions: List<String>) { calls += "result $state $deniedPermissions" }
            override fun onAllPermissionsGranted() { calls += "granted" }
            override fun onPermissionDenied(deniedPermissions: List<String>, shouldShowRationale: Boolean) {
                calls += "denied $shouldShowRationale"
            }
        }
        val activity = start()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)!!
            .childFragmentManager.primaryNavigationFragment!!
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)
        // An unknown request code returns false and reaches no callback.
        assertFalse(manager.handlePermissionResult(7, arrayOf(Manifest.permission.CAMERA), denied, fragment, callback))
        assertTrue(manager.handlePermissionResult(PermissionManager.PERMISSION_REQUEST_CODE,
            arrayOf(Manifest.permission.CAMERA), denied, fragment, callback))
        // A handled result first reports the state and the denied list, then the denial without a
        // rationale.
        assertEquals(listOf("result PARTIAL_GRANTED [${Manifest.permission.CAMERA}]", "denied false"), calls)
        manager.handlePermissionResult(PermissionManager.PERMISSION_REQUEST_CODE, arrayOf(), intArrayOf(), fragment, callback)
        assertEquals("denied false", calls.last())     // an interrupted request grants nothing

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With both permissions already granted, requestPermissions calls onAllPermissionsGranted
        // without a result being fed in.
        manager.requestPermissions(fragment, callback)
        assertEquals("granted", calls.last())
        assertEquals(PermissionManager.PermissionState.ALL_GRANTED, manager.checkRequiredPermissions(app))
    }
}
