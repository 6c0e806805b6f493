/*
 * Builds report records describing the app's processes. It lists the running processes that
 * ActivityManager reports under the app's uid and flags the one whose name equals the
 * application's default process name. findCurrentProcess picks the entry matching its own pid from
 * that list. When the pid is absent, it falls back to a record built from the platform-reported
 * process name, with importance 0 and defaultProcess false.
 */
package app.session

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import report.Report

object ProcessInfoProvider {

    /**
     * Matches by myPid(). For example, if pid 4123 is missing from the running list, the result
     * has the name from currentProcessName() and pid 4123.
     */
    fun findCurrentProcess(context: Context): Report.Session.Event.App.ProcessDetails {
        val pid = android.os.Process.myPid()
        return findRunningProcesses(context).firstOrNull { it.pid == pid }
            ?: buildDetails(processName = currentProcessName(), processId = pid)
    }

    fun findRunningProcesses(context: Context): List<Report.Session.Event.App.ProcessDetails> {
        val appInfo = context.applicationInfo
        val appUid = appInfo.uid
        val appProcessName = appInfo.processName

        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // A missing ActivityManager or a null process list becomes an empty list, so the result is
        // empty rather than an exception.
        val runningApps = manager?.runningAppProcesses.orEmpty().filterNotNull()

        return runningApps
            .filter { it.uid == appUid }
            .map {
                Report.Session.Event.App.ProcessDetails.builder()
                    .setProcessName(it.processName)
                    .setPid(it.pid)
                    .setImportance(it.importance)
                    .setDefaultProcess(it.processName == appProcessName)
                    .build()
            }
    }

    /**
     * JvmOverloads lets Java callers omit trailing arguments, which default to pid 0, importance 0
     * and defaultProcess false.
     */
    @JvmOverloads
    fun buildDetails(
        processName: String,
        processId: Int = 0,
        importance: Int = 0,
        defaultProcess: Boolean = false
    ): Report.Session.Event.App.ProcessDetails {
        return Report.Session.Event.App.ProcessDetails.builder()
            .setProcessName(processName)
            .setPid(processId)
            .setImportance(importance)
            .setDefaultProcess(defaultProcess)
            .build()
    }

    /**
     * Below P no API is queried here, so the name is empty; on P up to but not including TIRAMISU,
     * a null name also becomes empty.
     */
    private fun currentProcessName(): String {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> android.os.Process.myProcessName()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> Application.getProcessName() ?: ""
            else -> ""
        }
    }
}
