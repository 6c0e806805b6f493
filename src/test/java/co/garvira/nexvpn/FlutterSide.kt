/*
 * Plays the Flutter half of the app in tests. launch boots the app with an empty service host,
 * consent already given and a test WorkManager. call sends one method on the vpn_manager channel
 * and returns a Reply that records the answer. settings builds Start's argument map: fixed
 * defaults plus Base64 config without line breaks, where extra pairs come last and so override
 * defaults with the same key.
 */
package co.garvira.nexvpn

import androidx.work.testing.WorkManagerTestInitHelper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService

/** The reply that the Flutter side gets for one call on the app's channel. */
class Reply : MethodChannel.Result {
    /**
     * Stays false while the app holds the call open, for example while it waits for the consent
     * dialog.
     */
    var answered = false
    var value: Any? = null
    var notImplemented = false

    override fun success(result: Any?) {
        answered = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered = true
        // Only the error code is kept, and it goes in value, so a caller cannot tell it from a
        // string result.
        value = errorCode
    }

    override fun notImplemented() {
        answered = true
        notImplemented = true
    }
}

/** Starts the app as Android does: its Application, WorkManager's start-up, then MainActivity. */
fun launch(): MainActivity {
    AndroidHost.reset()
    // A null prepare result means consent is already given.
    ShadowVpnService.setPrepareResult(null)
    // WorkManager has to be set up for tests before anything asks for its instance.
    WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Sends a call on the app's channel as the Flutter side does. */
fun MainActivity.call(method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    flutterEngine!!.dartExecutor.binaryMessenger
        .send("co.garvira.nexvpn/vpn_manager", MethodCall(method, arguments), reply)
    return reply
}

/** What Start gets from the Flutter side to connect through the given core with a config. */
fun settings(core: String, config: String, vararg more: Pair<String, String>) = hashMapOf(
    "SERVERCORE" to core,
    "SERVERCONFIG" to android.util.Base64.encodeToString(config.toByteArray(), android.util.Base64.NO_WRAP),
    "CONNTEXT" to "Connected",
    "MTU" to "1400",
    "DNS" to "1.1.1.1",
    "XMEMLIMIT" to "64",
    *more
)
