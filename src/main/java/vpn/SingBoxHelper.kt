/*
 * Keeps the latest default network in a volatile field, which LocalDnsTransport reads from the
 * core's threads. The callback is registered at most once and torn down again under the object's
 * lock.
 */
package vpn

import android.net.ConnectivityManager
import android.net.Network
import co.garvira.nexvpn.Application

/**
 * Watches the default network for the sing-box core while it runs.
 */
object SingBoxHelper {
    @Volatile
    var defaultNetwork: Network? = null
        private set
    private var callback: ConnectivityManager.NetworkCallback? = null

    @Synchronized
    fun prepareSettings() {
        // Repeated calls keep the single registration.
        if (callback != null) return
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                defaultNetwork = network
            }

            override fun onLost(network: Network) {
                // Only the current network is cleared, so losing an older network keeps the newer
                // default.
                if (defaultNetwork == network) defaultNetwork = null
            }
        }
        Application.connectivity.registerDefaultNetworkCallback(networkCallback)
        // Seeded at once so lookups need not wait for the first onAvailable, which may still
        // overwrite it.
        defaultNetwork = Application.connectivity.activeNetwork
        callback = networkCallback
    }

    @Synchronized
    fun releaseResources() {
        val networkCallback = callback ?: return
        Application.connectivity.unregisterNetworkCallback(networkCallback)
        callback = null
        defaultNetwork = null
    }
}
