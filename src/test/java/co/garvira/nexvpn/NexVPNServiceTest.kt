/*
 * Runs NexVPNService through MainActivity's Start and Stop and reads the cores' state through
 * Libbox, with VpnService.Builder shadowed so that establish hands out temp-file descriptors, or
 * null when consent is refused. connect starts a session and returns the service that AndroidHost
 * created. disconnect stops it and checks that every trace is gone: the service stopped itself and
 * left the foreground, its SERVICE_CLOSE receiver is unregistered and IsRunning is false.
 * startController drives SingBoxController directly on a bare service, to test a start that
 * follows a stop at once, reloads and the proxy status.
 */
package co.garvira.nexvpn

import android.app.Notification
import android.content.Context
import android.net.VpnService
import android.os.ParcelFileDescriptor
import go.Seq
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import vpn.LocalDnsTransport
import vpn.SingBoxController

/**
 * The system's side of VpnService.Builder.establish: a descriptor, as once the consent is given, or
 * null while it is refused.
 */
@Implements(VpnService.Builder::class)
class EstablishedTunnel {
    companion object {
        /**
         * Every descriptor handed out, so tests can count tunnels and check that they were closed.
         */
        val opened = mutableListOf<ParcelFileDescriptor>()
        /**
         * Static, so a test can refuse consent before the service builds its tunnel; start resets
         * it.
         */
        var refused = false
    }

    /**
     * Returns a real, closable descriptor on a temporary file, so valid() shows whether the
     * service closed it.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor? = if (refused) null else
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
            .also { opened.add(it) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EstablishedTunnel::class])
class NexVPNServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val singBoxConfig = """{"inbounds":[{"type":"tun"}],"outbounds":[{"type":"direct"}]}"""
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The shadow's state is static and outlives each test, so it is reset first.
        EstablishedTunnel.opened.clear()
        EstablishedTunnel.refused = false
        activity = launch()
    }

    private fun connect(core: String, config: String): NexVPNService {
        assertEquals(true, activity.call("Start", settings(core, config)).value)
        AndroidHost.settle()
        // The cast holds because AndroidHost keys its controllers by class name.
        return AndroidHost.running(NexVPNService::class.java.name) as NexVPNService
    }

    /** A sing-box controller on a bare service, driven as the core drives it, once its core runs. */
    private fun startController(): Pair<NexVPNService, SingBoxController> {
        // Stores just the encoded config that the controller starts sing-box from.
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
            .putString("SERVERCONFIG", settings("sing-box", "{}")["SERVERCONFIG"]).commit()
        // Built outside AndroidHost, so onStartCommand never runs, and only the controller's own
        // calls reach the service.
        val service = Robolectric.buildService(NexVPNService::class.java).create().get()
        val controller = SingBoxController(service, service)
        controller.start()
        // The core starts on another thread, so the test polls until it reports running.
        AndroidHost.waitFor { Libbox.service?.running == true }
        return service to controller
    }

    /**
     * The SERVICE_CLOSE receiver exists only while a session runs.
     */
    private fun receivesServiceClose() = shadowOf(app).registeredReceivers.any {
        it.intentFilter.hasAction("co.garvira.nexvpn.SERVICE_CLOSE")
    }

    private fun disconnect(service: NexVPNService) {
        assertEquals(true, activity.call("Stop").value)
        AndroidHost.waitFor { AndroidHost.running(NexVPNService::class.java.name) == null }
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertFalse(receivesServiceClose())
        assertEquals(false, activity.call("IsRunning").value)
    }

    @Test
    fun connectThroughXrayShowsTheNotificationAndRunsTheCore() {
        val service = connect("xray", """{"outbounds":[{"protocol":"freedom"}]}""")

        // The notification shows CONNTEXT, and tapping it opens MainActivity.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Connected", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.globe, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertTrue(receivesServiceClose())
        // The xray path opens exactly one tunnel, in onStartCommand.
        assertEquals(1, EstablishedTunnel.opened.size)
        assertEquals("freedom", Libbox.xrayConfig!!.getJSONArray("outbounds").getJSONObject(0).getString("protocol"))
        // XMEMLIMIT "64" arrives at the core as a number.
        assertEquals(64L, Libbox.xrayMemoryLimit)
        assertEquals(true, activity.call("IsRunning").value)

        disconnect(service)
        // The xray core stops on another thread, and its config turns null once it has stopped.
        AndroidHost.waitFor { Libbox.xrayConfig == null }
        // stop closed the tunnel descriptor.
        assertFalse(EstablishedTunnel.opened[0].fileDescriptor.valid())
    }

    @Test
    fun connectThroughSingBoxOpensTheTunnelWhenTheCoreAsks() {
        val service = connect("sing-box", singBoxConfig)
        AndroidHost.waitFor { Libbox.service?.running == true }
        val box = Libbox.service!!
        // sing-box got the descriptor that openTun opened, by its raw number.
        assertEquals(EstablishedTunnel.opened.single().fd, box.tunFd)
        // LocalDnsTransport is installed while sing-box runs and removed after it stops.
        assertSame(LocalDnsTransport.instance, Libbox.localDNSTransport)
        assertEquals(true, Libbox.memoryLimit)
        assertEquals("direct", box.config.getJSONArray("outbounds").getJSONObject(0).getString("type"))

        disconnect(service)
        // The core has stopped and has been released from the binding layer.
        AndroidHost.waitFor { !box.running && !Seq.isLive(box.refnum) }
        assertNull(Libbox.localDNSTransport)
        assertFalse(EstablishedTunnel.opened[0].fileDescriptor.valid())
    }

    @Test
    fun aBadConfigRunsNoCore() {
        val xray = connect("xray", "not json")
        // A config that is not JSON starts no xray core, yet the service runs and shows its
        // notification.
        assertNull(Libbox.xrayConfig)
        assertTrue(shadowOf(xray).lastForegroundNotification != null)
        // Start on a running session reaches the same instance, which this time starts the core.
        assertSame(xray, connect("xray", "{}"))
        assertNotNull(Libbox.xrayConfig)
        disconnect(xray)

        val before: BoxService? = Libbox.service
        val singBox = connect("sing-box", "not json")
        Thread.sleep(200)
        // A bad sing-box config leaves Libbox.service unchanged after 200 ms.
        assertSame(before, Libbox.service)
        disconnect(singBox)
    }

    @Test
    fun aCoreThatFailsToStartStopsTheServiceAndIsReleased() {
        // establish returns null, so openTun throws and the core cannot start.
        EstablishedTunnel.refused = true
        assertEquals(true, activity.call("Start", settings("sing-box", singBoxConfig)).value)
        // The service stops itself without any Stop call.
        AndroidHost.waitFor { AndroidHost.running(NexVPNService::class.java.name) == null }
        val box = Libbox.service!!
        assertFalse(box.running)
        assertFalse(Seq.isLive(box.refnum))
        // No receiver is left registered after the failed start.
        assertFalse(receivesServiceClose())
    }

    /**
     * The first stop is held inside its tunnel close while a new start runs; when that stop
     * finishes late, it must leave the new core running with its DNS.
     */
    @Test
    fun aStartRightAfterAStopKeepsItsOwnCore() {
        val (service, controller) = startController()
        val old = Libbox.service!!
        val closing = CountDownLatch(1)
        val tunnel = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
        // A descriptor whose close blocks until the latch opens, which keeps the first stop
        // unfinished.
        controller.tunDescriptor = object : ParcelFileDescriptor(tunnel) {
            override fun close() {
                closing.await()
                super.close()
            }
        }
        controller.stop()
        // start runs while the previous stop is still closing the tunnel.
        controller.start()
        AndroidHost.waitFor { Libbox.service !== old && Libbox.service!!.running }
        val fresh = Libbox.service!!
        // Lets the first stop finish; it ends the service, but the fresh core stays up.
        closing.countDown()
        AndroidHost.waitFor { shadowOf(service).isStoppedBySelf }
        assertFalse(old.running)
        assertTrue(fresh.running)
        assertSame(LocalDnsTransport.instance, Libbox.localDNSTransport)
        controller.stop()
        AndroidHost.waitFor { !fresh.running && !Seq.isLive(fresh.refnum) }
    }

    @Test
    fun aSecondStopFindsNothingToStopAndStillStops() {
        val service = connect("xray", "{}")
        // Calling stop twice on the same instance is harmless, since the second call finds no core
        // or tunnel.
        service.stop()
        service.stop()
        AndroidHost.settle()
        assertNull(AndroidHost.running(NexVPNService::class.java.name))
        assertFalse(receivesServiceClose())
    }

    @Test
    fun theCoreReloadsAndReadsTheProxyStatusThroughTheService() {
        val (service, controller) = startController()
        val status = controller.getSystemProxyStatus()
        // available mirrors isSystemProxyAvailable, and enabled is the constant false from
        // isSystemProxyEnabled.
        assertTrue(status.available)
        assertFalse(status.enabled)

        // Both a reload and a proxy change replace the running core with a new one and release the
        // old one.
        for (reload in listOf({ controller.serviceReload() }, { controller.setSystemProxyEnabled(true) })) {
            val old = Libbox.service!!
            reload()
            AndroidHost.waitFor { Libbox.service !== old && Libbox.service!!.running }
            assertFalse(old.running)
            assertFalse(Seq.isLive(old.refnum))
        }
        val last = Libbox.service!!
        controller.stop()
        // Stopping the controller ends the service even without AndroidHost.
        AndroidHost.waitFor { shadowOf(service).isStoppedBySelf }
        assertFalse(last.running)
    }
}
