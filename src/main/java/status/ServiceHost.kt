/*
 * Declares the narrow contract that the VPN service fulfils for code outside it.
 */
package status

import android.app.Service

/**
 * The running VPN service as VpnServiceManager sees it: its Service, socket protection for the
 * cores, and the stop that SERVICE_CLOSE triggers.
 */
interface ServiceHost {
    val service: Service
    fun protect(fd: Int): Boolean
    fun stop()
}
