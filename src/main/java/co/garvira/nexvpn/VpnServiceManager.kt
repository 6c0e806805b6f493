/*
 * Controls the VPN service and the Libbox Xray core through state shared in the companion object.
 * That state is a soft reference to the attached ServiceHost, plus flags for the running core and
 * the registered receiver, and a cached NotificationManager. startService launches NexVPNService,
 * and serviceRef must point at its host before attach or startXray do anything. attach and
 * startXray register a package-scoped receiver and post the foreground notification, and startXray
 * also starts the core from the stored config. stopService broadcasts SERVICE_CLOSE, which the
 * receiver turns into host.stop(), while detach and stopXray undo registration, the foreground
 * state and the core.
 */
package co.garvira.nexvpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.VPNServiceProtect
import status.ServiceHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.lang.ref.SoftReference
import java.nio.charset.Charset

/**
 * The private constructor means callers reach the methods only through the companion's single
 * instance.
 */
class VpnServiceManager private constructor() {
    // Lets the Xray core protect its sockets through the attached VPN service.
    private class ServiceProtector : VPNServiceProtect {
        override fun protect(file: Long): Boolean {
            // The Long descriptor is narrowed to Int. With no host attached, or its referent
            // cleared, the call returns true without protecting anything.
            return serviceRef?.get()?.protect(file.toInt()) ?: true
        }
    }
    companion object {
        /**
         * Set only after the core starts without throwing, and cleared by stopXray before the
         * asynchronous stop has finished.
         */
        private var xrayStarted = false
        /**
         * Filled on first use from whichever service is attached, and kept afterwards even if the
         * host goes away.
         */
        private var notificationManager: NotificationManager? = null
        /**
         * Keeps registerReceiver and unregisterReceiver from acting twice in a row.
         */
        private var receiverRegistered = false
        val instance = VpnServiceManager()

        @JvmStatic
        fun startService(context: Context) {
            val intent = Intent(context, NexVPNService::class.java)
            // From Android O a service started this way must call startForeground soon after.
            // startForegroundNotification, run from attach or startXray, does that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
        @JvmStatic
        fun stopService(context: Context) {
            // The action is built from the caller's package name and delivered only to the
            // application's package. The receiver compares it against the service's packageName
            // plus ".SERVICE_CLOSE", so these must be the same app.
            context.sendBroadcast(
                Intent(context.packageName + ".SERVICE_CLOSE").setPackage(
                    Application.application.packageName
                )
            )
        }

        /**
         * Once the referent is cleared, every method that reads it returns without effect.
         */
        var serviceRef: SoftReference<ServiceHost>? = null
        private val serviceReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Both the host and its service must still be reachable, otherwise the broadcast
                // is dropped.
                val host = serviceRef?.get() ?: return
                val service = serviceRef?.get()?.service ?: return
                val action = intent.action
                if (action == service.packageName + ".SERVICE_CLOSE") {
                    host.stop()
                } else if (action == service.packageName + ".SERVICE_RELOAD") {
                }
            }
        }
    }

    private fun stopForeground() {
        val service = serviceRef?.get()?.service ?: return
        // stopForeground(int) exists from API 24, so on older versions this method removes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        }
    }
    /**
     * Called only on Android O and later. Creating a channel whose ID already exists does not
     * reset its importance or other settings, so edits here do not reach devices that already have
     * the channel.
     */
    private fun createStatusChannel(): String {
        val notificationChannel = NotificationChannel(
            "NEXVPN_STATUS_CHANNEL",
            "NexVPN",
            NotificationManager.IMPORTANCE_NONE
        )
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
        notificationChannel.setShowBadge(false)
        notificationChannel.enableLights(false)
        notificationChannel.vibrationPattern = longArrayOf(0)
        notificationChannel.enableVibration(false)
        notificationChannel.setSound(null, null)
        // Without a NotificationManager no channel is created, but the ID is still returned.
        getNotificationManager()?.createNotificationChannel(notificationChannel)
        return "NEXVPN_STATUS_CHANNEL"
    }

    private fun getNotificationManager(): NotificationManager? {
        if (notificationManager == null) {
            val context = serviceRef?.get()?.service ?: return null
            notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return notificationManager
    }

    private fun registerReceiver() {
        // Registering the same receiver again would make it receive each broadcast more than once.
        if (receiverRegistered) return
        val service = serviceRef?.get()?.service ?: return
        val filter = IntentFilter()
        filter.addAction(service.packageName + ".SERVICE_CLOSE")
        filter.addAction(service.packageName + ".SERVICE_RELOAD")

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching serviceReceiver.
        ContextCompat.registerReceiver(
            service,
            serviceReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiverRegistered = true
    }

    private fun startForegroundNotification() {
        val service = serviceRef?.get()?.service ?: return
        val settingsStorage = service.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        val connText = settingsStorage.getString("CONNTEXT", "")

        val launchIntent = Intent(service, MainActivity::class.java)
        // FLAG_IMMUTABLE exists from API 23. Request code 0 with FLAG_UPDATE_CURRENT means the
        // same PendingIntent is reused and updated each time.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pendingIntent = PendingIntent.getActivity(service, 0, launchIntent, flags)
        // Below Android O the channel ID is ignored, so an empty one is passed.
        val channelID = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createStatusChannel()
        } else {
            ""
        }

        val notification = NotificationCompat.Builder(service, channelID)
            .setSmallIcon(R.drawable.globe)
            .setContentText(connText)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setSound(null)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setContentIntent(pendingIntent)
            .build()

        // Both branches use notification ID 1, so when attach and startXray both post, the second
        // call replaces the first notification instead of adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            service.startForeground(1, notification)
        }
    }

    /**
     * Reads every known key on each call and returns the one named by option, or "" for an unknown
     * option. With no attached service each value is null, and toString() yields the text "null".
     */
    fun getSetting(option: String): String {
        val service = serviceRef?.get()?.service
        val settingsStorage = service?.getSharedPreferences("Settings", Context.MODE_PRIVATE)

        val serverCore = settingsStorage?.getString("SERVERCORE", "xray")
        val routingMode = settingsStorage?.getString("ROUTINGMODE", "0")
        val mtu = settingsStorage?.getString("MTU", "1500")
        val socksPort = settingsStorage?.getString("SOCKSPORT", "10808")
        val localDns = settingsStorage?.getString("LOCAL_DNS", "NO_DNS")
        val localDnsPort = settingsStorage?.getString("LOCAL_DNS_PORT", "10853")
        val remoteDns = settingsStorage?.getString("DNS", "8.8.8.8")

        val preferIpv6 = settingsStorage?.getString("PREF_PREFER_IPV6", "ACTIVE")
        val isAppTunnel = settingsStorage?.getString("IS_APP_TUNNEL", "INACTIVE")
        val appName = settingsStorage?.getString("APPNAME", "")

        val updateWait = settingsStorage?.getString("UPDATEWAIT", "")

        val neptSubnetIp = settingsStorage?.getString("NEPTSUBNIP", "255.255.255.255")
        val neIpv6PrefixL = settingsStorage?.getString("NEIPv6PrefixL", "126")

        val tun2socks = settingsStorage?.getString("TUN2SOCKS", "")
        val xmemLimit = settingsStorage?.getString("XMEMLIMIT", "0")
        // Example: getSetting("MTU") with nothing stored returns the default "1500".
        if (option == "SERVERCORE") return serverCore.toString()
        if (option == "ROUTINGMODE") return routingMode.toString()
        if (option == "MTU") return mtu.toString()
        if (option == "SOCKSPORT") return socksPort.toString()
        if (option == "LOCAL_DNS") return localDns.toString()
        if (option == "LOCAL_DNS_PORT") return localDnsPort.toString()
        if (option == "DNS") return remoteDns.toString()
        if (option == "PREF_PREFER_IPV6") return preferIpv6.toString()
        if (option == "APPNAME") return appName.toString()
        if (option == "IS_APP_TUNNEL") return isAppTunnel.toString()
        if (option == "UPDATEWAIT") {
            return updateWait.toString()
        }
        if (option == "NEPTSUBNIP") {
            return neptSubnetIp.toString()
        }
        if (option == "NEIPv6PrefixL") {
            return neIpv6PrefixL.toString()
        }
        if (option == "TUN2SOCKS") {
            return tun2socks.toString()
        }
        if (option == "XMEMLIMIT") {
            return xmemLimit.toString()
        }
        return ""
    }

    /**
     * Both steps return silently when no host is attached.
     */
    fun attach() {
        registerReceiver()
        startForegroundNotification()
    }
    fun startXray() {
        val service = serviceRef?.get()?.service ?: return
        val settingsStorage = service.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // The stored config is Base64 text, decoded as UTF-8 and trimmed. A decode failure throws
        // here, outside the try block, so it reaches the caller.
        val configBytes = Base64.decode(settingsStorage.getString("SERVERCONFIG", ""), Base64.DEFAULT)
        val serverConfig = String(configBytes, Charset.forName("UTF-8")).trim()
        val assetDir = Application.application.getDir("assets", Context.MODE_PRIVATE).absolutePath
        // XMEMLIMIT defaults to "0". A non-numeric value throws NumberFormatException before any
        // start is attempted.
        val xmemLimit = java.lang.Long.parseLong(getSetting("XMEMLIMIT"))
        // Starts the core at most once until stopXray runs. A start that throws is logged and
        // leaves xrayStarted clear, so the next start tries again.
        if (!xrayStarted) {
            // Registers here as well, so a start without attach still responds to SERVICE_CLOSE.
            // The flag prevents a second registration.
            registerReceiver()
            try {
                // The ServiceProtector reads serviceRef on every protect call, so it follows
                // whichever host is attached at that moment.
                Libbox.initAndroidXray(ServiceProtector())
                Libbox.startXray(assetDir, serverConfig, xmemLimit)
            } catch (e: Exception) {
                Log.d("NEXVPNLOG NSM 1", e.toString())
                return
            }
            startForegroundNotification()
            xrayStarted = true
        }
    }

    /**
     * Leaves the core running and xrayStarted unchanged.
     */
    fun detach() {
        unregisterReceiver()
        stopForeground()
    }
    fun stopXray() {
        if (xrayStarted) {
            // The stop runs on the IO dispatcher in GlobalScope, and the flag below is cleared at
            // once without waiting for Libbox.stopXray to return.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    Libbox.stopXray()
                } catch (e: Exception) {
                    Log.d("NEXVPNLOG NSM 2", e.toString())
                }
            }
            xrayStarted = false
        }
        // Runs even when the core was never started.
        unregisterReceiver()
    }

    private fun unregisterReceiver() {
        // With no host attached this returns early and receiverRegistered stays true, so a later
        // registerReceiver call does nothing.
        if (!receiverRegistered) return
        val service = serviceRef?.get()?.service ?: return
        try {
            service.unregisterReceiver(serviceReceiver)
        } catch (e: Exception) {
            Log.d("NEXVPNLOG NSM 3", e.toString())
        }
        // Cleared even when unregistering threw.
        receiverRegistered = false
    }
}
