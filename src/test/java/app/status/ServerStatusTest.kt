/*
 * Drives ServerStatus end to end while an xray session reports to a MockWebServer. UidTraffic
 * fakes this uid's sent bytes, and the session stamp is aged through SharedPreferences. Each test
 * starts from a fresh Start, whose settings point APPURL at the mock server, and ends with Stop.
 * The cases cover the periodic worker, an inactive answer, the screen-on report, a stale stamp, an
 * unreachable server and the helpers that reports rest on.
 */
package app.status

import android.content.Context
import android.content.Intent
import android.net.TrafficStats
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import co.garvira.nexvpn.AndroidHost
import co.garvira.nexvpn.MainActivity
import co.garvira.nexvpn.NexVPNService
import co.garvira.nexvpn.call
import co.garvira.nexvpn.launch
import co.garvira.nexvpn.settings
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog

/** This uid's byte counters: the sent one as set, the received one unsupported. */
@Implements(TrafficStats::class)
class UidTraffic {
    /**
     * Static, so the shadow and the tests share one value; connect resets it to 1000 before each
     * start.
     */
    companion object {
        var sent = 0L

        @JvmStatic
        @Implementation
        fun getUidTxBytes(uid: Int) = sent

        /**
         * Returning UNSUPPORTED lets theRulesThatReportsRestOn show that the unsupported counter
         * is left out of the total rather than added as -1.
         */
        @JvmStatic
        @Implementation
        fun getUidRxBytes(uid: Int) = TrafficStats.UNSUPPORTED.toLong()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UidTraffic::class])
class ServerStatusTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("Settings", Context.MODE_PRIVATE)
    private val server = MockWebServer()
    private lateinit var activity: MainActivity

    @Before
    fun connect() {
        // The baseline at start is 1000, so later totals are reported as the difference from it.
        UidTraffic.sent = 1000
        server.start()
        activity = launch()
        activity.call("Start", settings("xray", "{}",
            "APPURL" to server.url("/").toString(), "TOKEN" to "t1", "DEVICEID" to "d1", "SERVERID" to "s1",
            "APP" to "nexvpn", "VERSION" to "2.0", "UA" to "NexVPN/2.0"))
        // Lets the service start and queue its first status work.
        AndroidHost.settle()
    }

    @After
    fun disconnect() {
        activity.call("Stop")
        // Waits until the service is destroyed, so the next test starts without it.
        AndroidHost.waitFor { AndroidHost.running(NexVPNService::class.java.name) == null }
        server.shutdown()
    }

    private fun vpnRuns() = AndroidHost.running(NexVPNService::class.java.name) != null

    /**
     * single also asserts that exactly one report is waiting, as REPLACE keeps it.
     */
    private fun statusWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("NEXVPN_STATUS").get()
        .single { it.state == WorkInfo.State.ENQUEUED }

    /**
     * Stores the stamp as seconds since the epoch, backdated by the given amount; reports compare
     * it with the current time.
     */
    private fun stampAgo(seconds: Int) =
        prefs.edit().putInt("SavedTimeStamp", (System.currentTimeMillis() / 1000).toInt() - seconds).commit()

    @Test
    fun theWorkerReportsTrafficSinceTheStartAndStoresTheStamp() {
        server.enqueue(MockResponse().setBody("""{"status":"active"}"""))
        stampAgo(60)
        val work = statusWork()
        // Five minutes, because UPDATEWAIT is not among the settings that Start sent.
        assertEquals(TimeUnit.MINUTES.toMillis(5), work.initialDelayMillis)
        // 500 more bytes after the start: 1500 minus 1000 is the TRAFFIC value expected below.
        UidTraffic.sent = 1500
        // Marks the delay as passed, so the worker runs now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)

        val report = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/serverstatus", report.path)
        assertEquals("GET", report.method)
        // Every value from Start comes back as a request header, and SERVERSTATUS is ON while the
        // VPN runs.
        for ((name, value) in listOf("TOKEN" to "t1", "DEVICEID" to "d1", "SERVERSTATUS" to "ON", "TRAFFIC" to "500",
                "SERVERID" to "s1", "Cache-Control" to "no-cache", "APP" to "nexvpn", "VERSION" to "2.0",
                "User-Agent" to "NexVPN/2.0")) {
            assertEquals(name, value, report.getHeader(name))
        }
        // An active answer renews the stamp to within the last 30 seconds.
        AndroidHost.waitFor { System.currentTimeMillis() / 1000 - prefs.getInt("SavedTimeStamp", 0) < 30 }
        assertTrue(vpnRuns())
        // A new report is queued after this one, so the reports keep repeating.
        assertTrue(statusWork().id != work.id)
    }

    @Test
    fun anInactiveAnswerClearsTheSessionAndStopsTheVpn() {
        server.enqueue(MockResponse().setBody("""{"status":"inactive"}"""))
        // Called directly with a traffic string, without going through the worker.
        ServerStatus.reportTraffic(app, "10")
        AndroidHost.waitFor { !vpnRuns() }
        assertNull(prefs.getString("TOKEN", null))
        assertNull(prefs.getString("APPURL", null))
        // An inactive answer stops the VPN and removes the token, the URL and the stamp.
        assertFalse(prefs.contains("SavedTimeStamp"))
    }

    @Test
    fun screenOnWhileTheVpnRunsReportsZero() {
        server.enqueue(MockResponse().setBody("""{"status":"active"}"""))
        // Recent enough to be reported, unlike the five-hour stamp in the stale-session test.
        stampAgo(300)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        AndroidHost.settle()
        // The screen-on report sends zero rather than the traffic difference.
        assertEquals("0", server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("TRAFFIC"))
    }

    @Test
    fun aStaleSessionIsClearedAndStoppedWithoutAReport() {
        // Five hours old counts as stale: the session ends before any request is made.
        stampAgo(5 * 3600)
        ServerStatus.reportTraffic(app, "10")
        AndroidHost.waitFor { !vpnRuns() }
        assertNull(prefs.getString("TOKEN", null))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun aFailingServerIsTriedAgainAtMostTwentyTimes() {
        // Nothing listens any more, so every request fails.
        server.shutdown()
        ShadowLog.clear()
        fun failures() = ShadowLog.getLogsForTag("NEXVPNLOG").count { it.msg == "Background Server Status FAIL start again" }
        ServerStatus.reportTraffic(app, "10")
        AndroidHost.waitFor { failures() >= 20 }
        // Gives any extra retries time to show up before the count must be exactly twenty.
        Thread.sleep(300)
        assertEquals(20, failures())
        // Failing to reach the server leaves the VPN running.
        assertTrue(vpnRuns())
    }

    @Test
    fun theRulesThatReportsRestOn() {
        assertEquals(1000L, ServerStatus.getTotalTraffic())
        assertTrue(ServerStatus.isValidJson("""{"status":"active"}"""))
        // Any JSON value and null pass; only text that is not JSON fails.
        assertTrue(ServerStatus.isValidJson("[1]"))
        assertTrue(ServerStatus.isValidJson(null))
        assertFalse(ServerStatus.isValidJson("<html>"))

        prefs.edit().putString("UPDATEWAIT", "7").commit()
        // refreshStatus reads only the settings and WorkManager, so a bare instance can queue the
        // work.
        NexVPNService().refreshStatus()
        assertEquals(TimeUnit.MINUTES.toMillis(7), statusWork().initialDelayMillis)
        // A value that is not a number falls back to five minutes.
        prefs.edit().putString("UPDATEWAIT", "soon").commit()
        NexVPNService().refreshStatus()
        assertEquals(TimeUnit.MINUTES.toMillis(5), statusWork().initialDelayMillis)
    }
}
