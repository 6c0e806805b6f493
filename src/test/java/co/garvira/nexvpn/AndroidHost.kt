/*
 * Stands in for the system's service lifecycle in Robolectric tests. settle loops until no start
 * request is left: it drains the main looper, destroys services that called stopSelf, and creates
 * a service on its first start intent, reusing the same instance for later ones. It then publishes
 * whatever still runs to ActivityManager, so IsRunning sees it. waitFor polls settle for work that
 * runs on other threads, and reset forgets every service between tests.
 */
package co.garvira.nexvpn

import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Android's part that Robolectric leaves to its caller: it delivers what waits on the main looper,
 * creates and starts the services that the app asked to start, lists them among ActivityManager's
 * running services while they run, and destroys each one once it stopped itself.
 */
object AndroidHost {
    /**
     * Keyed by class name, with one controller per service, kept in start order.
     */
    private val services = LinkedHashMap<String, ServiceController<out Service>>()

    fun running(name: String): Service? = services[name]?.get()

    fun settle() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // Services that stopped themselves are removed before the next start, so that start
            // creates a fresh instance.
            services.entries.removeAll { (_, controller) ->
                shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
            }
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            // Every start is delivered with flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1)
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(services.keys.map {
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app.packageName, it) }
        })
    }

    /** Settles until the condition holds, as work on other threads comes back to the main thread. */
    fun waitFor(condition: () -> Boolean) {
        // Gives up after 1000 rounds, which is more than ten seconds of sleeping in all.
        for (i in 0 until 1000) {
            settle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    fun reset() {
        // Drops the controllers without destroying them; launch calls this so a test never sees an
        // earlier test's services.
        services.clear()
    }
}
