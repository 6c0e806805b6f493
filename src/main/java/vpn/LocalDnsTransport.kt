/*
 * Gives sing-box name resolution through the platform's resolver, with one shared instance.
 */
package vpn

import io.nekohasekai.libbox.LocalDNSTransport
import java.net.InetAddress

/**
 * The sing-box core's local DNS: resolves through the default network that SingBoxHelper watches,
 * outside the tunnel.
 */
class LocalDnsTransport private constructor() : LocalDNSTransport {
    companion object {
        val instance = LocalDnsTransport()
    }

    override fun lookup(domain: String): List<String> {
        // With no default network known, this falls back to the process's own resolution; either
        // way, a name that cannot be resolved throws UnknownHostException.
        val addresses = SingBoxHelper.defaultNetwork?.getAllByName(domain) ?: InetAddress.getAllByName(domain)
        return addresses.map { it.hostAddress!! }
    }
}
