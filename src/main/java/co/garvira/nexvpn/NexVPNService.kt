/*
 * Runs the VPN as an Android service that either opens the tunnel itself and then starts the xray
 * core, or lets SingBoxController start sing-box, which asks for the tunnel later through openTun.
 * onStartCommand records the traffic baseline, attaches VpnServiceManager, starts the chosen core
 * and queues the first status report. refreshStatus keeps a single delayed report queued under one
 * unique work name. stop undoes all of this in turn and ends the service, while the screen-on
 * receiver lives from onCreate to onDestroy.
 */
package co.garvira.nexvpn

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.status.ServerStatus
import io.nekohasekai.libbox.PlatformInterface
import java.io.IOException
import java.lang.ref.SoftReference
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import status.ServiceHost
import vpn.SingBoxController

/**
 * VpnService's own protect(Int) fulfils ServiceHost.protect, so the cores can keep their sockets
 * outside the tunnel.
 */
class NexVPNService : VpnService(), ServiceHost, PlatformInterface {
    companion object {
        /**
         * One unique work name, so each refreshStatus replaces the pending report and stop can
         * cancel it.
         */
        private const val STATUS_WORK = "NEXVPN_STATUS"
        /** The app's traffic total when the service started; each report counts from it. */
        private var firstTraffic = 0L
    }

    private val screenChangeReceiver = ScreenChangeReceiver()
    /**
     * Set only on the xray path; stop closes it.
     */
    private var tunnel: ParcelFileDescriptor? = null
    /**
     * Set only on the sing-box path and null otherwise, so stop's call on it does nothing after an
     * xray session.
     */
    private var singBoxController: SingBoxController? = null

    override val service: Service
        get() = this

    override fun onCreate() {
        super.onCreate()
        // VpnServiceManager reaches the running service through this soft reference, which does
        // not keep the service alive on its own.
        VpnServiceManager.serviceRef = SoftReference(this)
        // SCREEN_ON reaches only receivers registered at runtime; a not-exported receiver still
        // gets the system's broadcast, and ServerStatusTest shows that it sends a report.
        ContextCompat.registerReceiver(
            this,
            screenChangeReceiver,
            IntentFilter(Intent.ACTION_SCREEN_ON),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Taken on every start, so reports count from the latest start; for example, a total of
        // 1000 now and 1500 at report time reports 500.
        firstTraffic = ServerStatus.getTotalTraffic()
        val manager = VpnServiceManager.instance
        manager.attach()
        // Any SERVERCORE other than xray takes the sing-box path.
        if (manager.getSetting("SERVERCORE") == "xray") {
            tunnel = openTunnel()
            manager.startXray()
        } else {
            // The same object serves as both the host and the platform interface, so the core's
            // later openTun call lands in this service.
            singBoxController = SingBoxController(this, this).also { it.start() }
        }
        refreshStatus()
        // START_STICKY lets Android restart the service after it was killed; the intent is never
        // read, so a null one changes nothing.
        return START_STICKY
    }

    /** Builds the tunnel from the stored settings; null while the VPN consent is missing. */
    private fun openTunnel(): ParcelFileDescriptor? {
        val manager = VpnServiceManager.instance
        // Settings are read fresh on each call, and toInt throws if MTU is not an integer; the
        // zero route with prefix 0 sends all IPv4 traffic into the tunnel.
        return Builder()
            .setMtu(manager.getSetting("MTU").toInt())
            .addAddress(InetAddress.getByName("172.19.0.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName(manager.getSetting("DNS")))
            .establish()
    }

    override fun openTun(): Int {
        // The IOException goes back to the core that asked; NexVPNServiceTest shows the service
        // then stopping itself.
        val descriptor = openTunnel() ?: throw IOException("VPN consent missing")
        // The controller keeps the descriptor so its stop can close it; the core gets only the raw
        // number, which stays valid while the descriptor is open.
        singBoxController?.tunDescriptor = descriptor
        return descriptor.fd
    }

    /**
     * SingBoxController reports this and isSystemProxyEnabled through getSystemProxyStatus, as
     * NexVPNServiceTest shows; it is true from Android 10 (API 29) on.
     */
    fun isSystemProxyAvailable() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun isSystemProxyEnabled() = false

    /** Reports the status again after UPDATEWAIT minutes (5 when unset or not a number). */
    fun refreshStatus() {
        // getSetting returns an empty string for unknown options, so an unset value and a
        // non-number both give 5, while "7" gives a seven-minute delay.
        val wait = VpnServiceManager.instance.getSetting("UPDATEWAIT").toIntOrNull() ?: 5
        val request = OneTimeWorkRequest.Builder(SendStatusWorker::class.java)
            .setInitialDelay(wait.toLong(), TimeUnit.MINUTES)
            .setInputData(Data.Builder().putLong("firstTraffic", firstTraffic).build())
            .build()
        // REPLACE drops any report still waiting, so at most one is queued, and the baseline
        // traffic travels with it as input data.
        WorkManager.getInstance(Application.application)
            .enqueueUniqueWork(STATUS_WORK, ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * Both cores are stopped whichever one ran, so a second call finds nothing left and only ends
     * the service again; cancelling the work keeps any report from following the stop.
     */
    override fun stop() {
        VpnServiceManager.instance.stopXray()
        singBoxController?.stop()
        singBoxController = null
        // Closing the descriptor takes the VPN interface down; NexVPNServiceTest checks that it is
        // no longer valid afterwards.
        tunnel?.close()
        tunnel = null
        VpnServiceManager.instance.detach()
        WorkManager.getInstance(Application.application).cancelUniqueWork(STATUS_WORK)
        stopSelf()
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate, which runs once per instance, as onDestroy
        // does.
        unregisterReceiver(screenChangeReceiver)
        super.onDestroy()
    }
}
