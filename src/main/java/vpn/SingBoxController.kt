/*
 * Runs a libbox service inside an Android VPN service and answers the library's command-server
 * callbacks. start sets up libbox once per process on an IO coroutine. It then calls startService,
 * which reads a Base64 config and a memory-limit flag from the "Settings" preferences, builds a
 * BoxService and starts it. stop and serviceReload both close the tunnel descriptor and the
 * service on IO coroutines. stop then stops the Android service, while a reload builds and starts
 * a new service. The companion's running flag is shared by every controller and gates both
 * teardown paths.
 */
package vpn

import android.app.Service
import android.content.Context.MODE_PRIVATE
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log
import co.garvira.nexvpn.Application
import co.garvira.nexvpn.NexVPNService
import co.garvira.nexvpn.VpnServiceManager
import go.Seq
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SystemProxyStatus
import java.io.File
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class SingBoxController(
    private val vpnService: Service,
    private val platform: PlatformInterface,
) : CommandServerHandler {
    /**
     * Closed and cleared by both stop and reload; nothing in this class assigns it a descriptor.
     */
    var tunDescriptor: ParcelFileDescriptor? = null
    private var boxService: BoxService? = null

    private class LibboxSetup {
        companion object {
            /**
             * Process-wide, and set only after setup completes, so a start that skips setup leaves
             * it false and the next start tries again.
             */
            private var setupDone = false
        }

        fun init() {
            setupLibbox()
        }

        private fun setupLibbox() {
            if (setupDone) return

            val baseDir = Application.application.filesDir.apply { mkdirs() }
            // getExternalFilesDir can return null, and then setup is skipped entirely for this
            // call.
            val workingDir = Application.application.getExternalFilesDir(null)?.apply { mkdirs() } ?: return
            val tempDir = Application.application.cacheDir.apply { mkdirs() }

            Libbox.setup(
                baseDir.path,
                workingDir.path,
                tempDir.path,
                false
            )

            Libbox.redirectStderr(File(workingDir, "stderr.log").path)
            setupDone = true
        }
    }

    companion object {
        private val setup = LibboxSetup()
        /**
         * Held in the companion, so it is shared by all controllers rather than kept per instance.
         */
        private var running = false
    }

    private fun onStartPrepare() {
        //don't need to prepare anything
    }
    private suspend fun startService(isRestart: Boolean) {
        try {

            val prefs =  Application.application
                .getSharedPreferences("Settings", MODE_PRIVATE)

            // Any value other than "INACTIVE", including a missing key, turns the memory limit on.
            val singMem = prefs.getString("SINGMEM", "ACTIVE")

            // Decoded with Base64.DEFAULT and then trimmed, so the stored text may carry line
            // breaks or surrounding whitespace.
            val serverConfig =
               Base64.decode(
                    prefs.getString("SERVERCONFIG", "")
                    , Base64.DEFAULT)
                        .toString(Charset.forName("UTF-8"))
                        .trim()

            SingBoxHelper.prepareSettings()

            // sing-box
            Libbox.registerLocalDNSTransport(LocalDnsTransport.instance)

            if(singMem == "INACTIVE") {
                Libbox.setMemoryLimit(false)
                Log.d("NEXVPNLOG SINGMEM", "INACTIVE")
            } else {
                Libbox.setMemoryLimit(true)
                Log.d("NEXVPNLOG SINGMEM", "ACTIVE")
            }

            // If building fails, this returns quietly: the VPN service is not stopped and running
            // keeps its previous value.
            val newService =
                    try {
                        Libbox.newService(serverConfig, platform)
                    } catch (e: Exception) {
                        Log.d("NEXVPNLOG BoxService 1", e.toString())
                        return
                    }

            if (isRestart) {
                // Only reloads wait, for one second between building the new service and starting
                // it.
                delay(1000)
            }

            // Kept before start, so a start that throws leaves a service that stop releases.
            boxService = newService
            running = true
            newService.start()
        } catch (e: Exception) {
            Log.d("NEXVPNLOG BoxService 2", e.toString())
            // No working tunnel: the VPN service stops as a SERVICE_CLOSE stops it.
            VpnServiceManager.stopService(vpnService)
        }
    }

    /**
     * Unless the host is a NexVPNService, the new status is returned with no fields set.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus {
        val status = SystemProxyStatus()
        if (vpnService is NexVPNService) {
            status.available = vpnService.isSystemProxyAvailable()
            status.enabled = vpnService.isSystemProxyEnabled()
        }
        return status
    }

    fun clearState() {}

    fun stop() {
        stopServiceAsync()
    }

    fun start() {

        // The work runs on a global IO coroutine, so start returns at once and callers cannot
        // await or cancel it.
        GlobalScope.launch(Dispatchers.IO) {
            setup.init()
            try {
                onStartPrepare()
            } catch (e: Exception) {
                Log.d("NEXVPNLOG BoxService 5", e.toString())
                return@launch
            }
            startService(false)
        }
    }

    private fun stopServiceAsync() {
        // A stop while not running does nothing at all, including not calling stopSelf.
        if (running) {
            // Taken and cleared before the teardown runs, so a start that follows at once keeps
            // its own descriptor, service and DNS transport.
            val descriptor = tunDescriptor
            tunDescriptor = null
            val stopped = boxService
            boxService = null
            Libbox.registerLocalDNSTransport(null)
            SingBoxHelper.releaseResources()
            GlobalScope.launch(Dispatchers.IO) {
                //release descriptor
                descriptor?.close()

                stopped?.let { boxObj ->
                    boxObj.runCatching {
                        close()
                    }.onFailure {
                        Log.d("NEXVPNLOG BoxService 4", "onFailure")
                    }
                    // The Go-side reference is freed after close, even when close failed.
                    Seq.destroyRef(boxObj.refnum)

                }

                withContext(Dispatchers.Main) {
                    vpnService.stopSelf()
                }
            }
            // This is cleared as soon as the teardown is launched, before the teardown finishes.
            running = false
        }
    }
    override fun postServiceClose() {
    }
    override fun serviceReload()  {

        // running stays true through a reload; a restart that throws once its service is made
        // stops the VPN service.
        if(running) {
            // Unlike stop, this reads and clears tunDescriptor and boxService inside the
            // coroutine, so they stay set until it runs.
            GlobalScope.launch(Dispatchers.IO) {
                //release descriptor
                if (tunDescriptor != null) {
                    tunDescriptor?.close()
                    tunDescriptor = null
                }

                boxService?.let { boxObj ->
                    boxObj.runCatching {
                        close()
                    }.onFailure {
                        Log.d("NEXVPNLOG BoxService 3", "onFailure")
                    }
                    Seq.destroyRef(boxObj.refnum)
                }

                boxService = null

                // Blocks this IO thread until startService returns, including its one-second
                // delay.
                runBlocking {
                    startService(true)
                }
            }
        }
    }

    /**
     * The enabled value is not used; every call reloads the service, and the call does nothing
     * when the service is not running.
     */
    override fun setSystemProxyEnabled(enabled: Boolean) {
        serviceReload()
    }
}
