/*
 * Background WorkManager job that reports the traffic used since a baseline. It subtracts the
 * "firstTraffic" input from ServerStatus's running total and sends the difference as a string. It
 * then logs it, calls refreshStatus on a new NexVPNService instance and always returns success.
 */
package co.garvira.nexvpn

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.status.ServerStatus

class SendStatusWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    private val logTag = "NEXVPNLOG"
    override fun onStopped() {
        super.onStopped()
        Log.d(logTag + " SSW 2", "OnStopped Started")
    }
    override
    fun doWork(): Result {
        // A missing input counts as 0, so the full total is reported. With a total of 5000 and a
        // firstTraffic of 1200, "3800" is sent.
        val firstTraffic = inputData.getLong("firstTraffic", 0)
        val traffic = ServerStatus.getTotalTraffic() - firstTraffic
        var reportedTraffic = "0"
        try {
            reportedTraffic = traffic.toString()
        } catch (e:Exception) {
        }

        ServerStatus.reportTraffic(applicationContext,reportedTraffic)

        Log.d(logTag + " SSW 1", "DoWork Started "+ reportedTraffic)

        val vpnService = NexVPNService()
        vpnService.refreshStatus()
        return Result.success()
    }
}
