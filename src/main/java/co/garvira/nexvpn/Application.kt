/*
 * Application subclass that publishes itself and its connectivity and Wi-Fi system services
 * through companion fields, all assigned in attachBaseContext so they are set before onCreate
 * runs. onCreate then passes the context to the Go bridge, and a failure there is only printed.
 */
package co.garvira.nexvpn

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import go.Seq

class Application : android.app.Application() {
    companion object {
        lateinit var application: Application
        lateinit var connectivityService: ConnectivityManager
        lateinit var wifiService: WifiManager
        /**
         * These lazy wrappers read the lateinit fields on first access, so touching them before
         * attachBaseContext throws; once read, they keep the first value.
         */
        val connectivity: ConnectivityManager by lazy {
            connectivityService
        }
        val packageManager: PackageManager by lazy {
            application.packageManager
        }
        val wifiManager: WifiManager by lazy {
            wifiService
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        application = this
        connectivityService = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        wifiService = application.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    override fun onCreate() {
        super.onCreate()
        // A failure is printed and startup continues without the bridge context.
        try {
            Seq.setContext(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
