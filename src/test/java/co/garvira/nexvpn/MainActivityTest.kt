/*
 * Exercises MainActivity's channel methods one at a time through call, with Robolectric standing
 * in for the consent dialog, the started service, ActivityManager, system settings and the package
 * manager. Each test launches a fresh app with consent already given; tests that need the dialog
 * set a prepare result so that VpnService.prepare returns an intent. Replies are read straight
 * after the call, since every method here answers at once except the ones that wait on the dialog.
 */
package co.garvira.nexvpn

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Any non-null intent makes prepare report that consent is still needed.
     */
    private val consentDialog = Intent("com.android.vpndialogs.ConfirmDialog")
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = launch()
    }

    @Test
    fun checkPermissionTellsWhetherConsentIsGiven() {
        // With no prepare intent, consent counts as given.
        assertEquals(true, activity.call("CheckPermission").value)
        ShadowVpnService.setPrepareResult(consentDialog)
        assertEquals(false, activity.call("CheckPermission").value)
    }

    @Test
    fun addPermissionAnswersAtOnceWhenConsentIsGiven() {
        val reply = activity.call("AddPermission")
        assertEquals(true, reply.value)
        // No dialog is started when consent already exists.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun addPermissionAnswersWhatTheUserChose() {
        ShadowVpnService.setPrepareResult(consentDialog)
        for ((choice, answer) in listOf(Activity.RESULT_OK to true, Activity.RESULT_CANCELED to false)) {
            val reply = activity.call("AddPermission")
            // The reply waits for the dialog's result.
            assertFalse(reply.answered)
            val dialog = shadowOf(activity).nextStartedActivityForResult
            // Request code 1 belongs to AddPermission and Start's dialog uses 2, so each result
            // reaches its own caller.
            assertEquals(1, dialog.requestCode)
            // Other calls are answered while the permission call is still open, and IsRunning
            // stays false because nothing was started.
            val meanwhile = activity.call("IsRunning")
            shadowOf(activity).receiveResult(dialog.intent, choice, null)
            assertEquals(answer, reply.value)
            assertEquals(false, meanwhile.value)
        }
    }

    @Test
    fun startStoresTheSettingsAndStartsTheService() {
        // Start stores every setting, including extras such as TOKEN, in the Settings preferences.
        val reply = activity.call("Start", settings("xray", "{}", "TOKEN" to "t1"))
        assertEquals(true, reply.value)
        val prefs = app.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        assertEquals("t1", prefs.getString("TOKEN", null))
        assertEquals("xray", prefs.getString("SERVERCORE", null))
        // An APPURL that was not sent ends up stored as the string "null".
        assertEquals("null", prefs.getString("APPURL", null))
        // The stamp is written at Start, in seconds since the epoch.
        assertTrue(System.currentTimeMillis() / 1000 - prefs.getInt("SavedTimeStamp", 0) < 5)
        assertEquals(NexVPNService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun startAfterConsentStartsTheServiceOnlyWhenGranted() {
        ShadowVpnService.setPrepareResult(consentDialog)
        // Start answers true even while it waits for consent.
        assertEquals(true, activity.call("Start", settings("xray", "{}")).value)
        val dialog = shadowOf(activity).nextStartedActivityForResult
        assertEquals(2, dialog.requestCode)
        // No service starts before the user answers.
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_CANCELED, null)
        // A refused dialog never starts the service.
        assertNull(shadowOf(app).nextStartedService)
        activity.call("Start", settings("xray", "{}"))
        // A second Start opens a new dialog, and accepting that dialog starts the service.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(NexVPNService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun stopSendsServiceCloseAndRemovesTheSettings() {
        activity.call("Start", settings("xray", "{}"))
        assertEquals(true, activity.call("Stop").value)
        val prefs = app.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // Stop clears every stored setting.
        assertTrue(prefs.all.isEmpty())
        // The close request is a broadcast limited to the app's own package, carrying the action
        // that NexVPNService registers for while it runs.
        val close = shadowOf(app).broadcastIntents.last()
        assertEquals("co.garvira.nexvpn.SERVICE_CLOSE", close.action)
        assertEquals("co.garvira.nexvpn", close.`package`)
    }

    @Test
    fun isRunningLooksForTheVpnService() {
        assertEquals(false, activity.call("IsRunning").value)
        val running = ActivityManager.RunningServiceInfo()
        // IsRunning asks ActivityManager for the running services and matches NexVPNService's
        // component.
        running.service = ComponentName(app, NexVPNService::class.java)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        assertEquals(true, activity.call("IsRunning").value)
    }

    @Test
    fun openVpnSettingOpensTheSystemVpnSettings() {
        // OpenVpnSetting answers false and still opens the settings screen.
        assertEquals(false, activity.call("OpenVpnSetting").value)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_VPN_SETTINGS, opened.action)
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun deviceIdIsAndroidIdOrBuiltFromBuildFields() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, null)
        // Without an Android ID, the id is NX followed by six digits.
        assertTrue((activity.call("DEVICEID").value as String).matches(Regex("NX[0-9]{6}")))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        // A set Android ID comes back unchanged.
        assertEquals("a1b2c3", activity.call("DEVICEID").value)
    }

    @Test
    fun detectGooglePlayIsTrueOnlyForPlay() {
        // With no install source recorded, the answer is false.
        assertEquals(false, activity.call("DetectGooglePlay").value)
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.other.store", "com.other.store")
        assertEquals(false, activity.call("DetectGooglePlay").value)
        // Only the installer com.android.vending makes the answer true.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        assertEquals(true, activity.call("DetectGooglePlay").value)
    }

    @Test
    fun splashClearsTheExternalFilesFolder() {
        val leftOver = File(app.getExternalFilesDir(null), "old.log").apply { writeText("x") }
        assertEquals(true, activity.call("Splash").value)
        // Splash answers before the deletion finishes, so the test polls for up to about two
        // seconds.
        for (i in 0 until 100) {
            if (!leftOver.exists()) break
            Thread.sleep(20)
        }
        assertFalse(leftOver.exists())
    }

    @Test
    fun nativeLogAnswersTrueAndOtherMethodsAreNotImplemented() {
        assertEquals(true, activity.call("NativeLog").value)
        // Unknown methods get notImplemented rather than an error.
        assertTrue(activity.call("Unknown").notImplemented)
    }
}
