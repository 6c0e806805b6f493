// Stand-in for the proxy cores' Android library (Go code, not served by a registry): only the
// members this app calls. It keeps what it is given, rejects a config that is not JSON, formats
// bytes, and asks the PlatformInterface for the tunnel when a sing-box config has a "tun" inbound.
// It carries no traffic.
package io.nekohasekai.libbox

import go.Seq
import java.util.Locale
import org.json.JSONObject

interface VPNServiceProtect {
    fun protect(file: Long): Boolean
}

interface PlatformInterface {
    /** Opens the tunnel and returns its file descriptor. */
    fun openTun(): Int
}

interface LocalDNSTransport {
    fun lookup(domain: String): List<String>
}

interface CommandServerHandler {
    fun getSystemProxyStatus(): SystemProxyStatus
    fun postServiceClose()
    fun serviceReload()
    fun setSystemProxyEnabled(enabled: Boolean)
}

class SystemProxyStatus {
    var available = false
    var enabled = false
}

class BoxService internal constructor(val config: JSONObject, private val platform: PlatformInterface) {
    val refnum: Int = Seq.incRef(this)
    var tunFd: Int? = null
        private set
    var running = false
        private set

    /**
     * Opens a tunnel for every tun inbound, keeping only the last descriptor, and never fails;
     * sing-box starts each inbound itself and throws on error.
     */
    fun start() {
        val inbounds = config.optJSONArray("inbounds")
        for (i in 0 until (inbounds?.length() ?: 0)) {
            if (inbounds!!.getJSONObject(i).optString("type") == "tun") tunFd = platform.openTun()
        }
        running = true
    }

    /**
     * Only clears the flag: tunFd stays set and nothing is closed, whereas sing-box's close shuts
     * the service and its tunnel down.
     */
    fun close() {
        running = false
    }
}

object Libbox {
    var setupDirs: List<String>? = null
        private set
    var stderrPath: String? = null
        private set
    var memoryLimit: Boolean? = null
        private set
    var localDNSTransport: LocalDNSTransport? = null
        private set
    /** The last sing-box service made. */
    var service: BoxService? = null
        private set
    var xrayProtector: VPNServiceProtect? = null
        private set
    /** The running Xray config and its memory limit, null while Xray is stopped. */
    var xrayConfig: JSONObject? = null
        private set
    var xrayMemoryLimit = 0L
        private set

    fun setup(basePath: String, workingPath: String, tempPath: String, isTVOS: Boolean) {
        setupDirs = listOf(basePath, workingPath, tempPath)
    }

    fun redirectStderr(path: String) {
        stderrPath = path
    }

    fun setMemoryLimit(enabled: Boolean) {
        memoryLimit = enabled
    }

    fun registerLocalDNSTransport(transport: LocalDNSTransport?) {
        localDNSTransport = transport
    }

    fun newService(config: String, platform: PlatformInterface): BoxService =
        BoxService(JSONObject(config), platform).also { service = it }

    fun initAndroidXray(protector: VPNServiceProtect) {
        xrayProtector = protector
    }

    fun startXray(assetPath: String?, config: String, memoryLimit: Long) {
        xrayConfig = JSONObject(config)
        xrayMemoryLimit = memoryLimit
    }

    fun stopXray() {
        xrayConfig = null
    }

    fun formatBytes(length: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB", "EB")
        var value = length.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "$length B" else String.format(Locale.ROOT, "%.1f %s", value, units[unit])
    }
}
