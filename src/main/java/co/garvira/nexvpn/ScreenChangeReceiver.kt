/*
 * On each screen-on broadcast, checks whether NexVPNService is among the running services and, if
 * it is, reports a traffic value of "0" through ServerStatus. Any other broadcast action is
 * ignored.
 */
package co.garvira.nexvpn

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.status.ServerStatus

class ScreenChangeReceiver : BroadcastReceiver() {

    private fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        // Int.MAX_VALUE puts no cap on how many running services are listed, and the match
        // compares fully qualified class names.
        return (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .getRunningServices(Int.MAX_VALUE)
            .any { it.service.className == serviceClass.name }
    }

    private fun handleScreenOn(context: Context) {
        if (isServiceRunning(context, NexVPNService::class.java)) {
            ServerStatus.reportTraffic(context, "0")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_SCREEN_ON == intent.action) {
            handleScreenOn(context)
        }
    }
}
