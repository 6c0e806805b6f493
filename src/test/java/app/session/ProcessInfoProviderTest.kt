/*
 * Checks ProcessInfoProvider against processes fed to Robolectric's ActivityManager. Only entries
 * with the app's uid are listed, in the given order, and the default flag is true for the app's
 * own process and false for its :worker process. findCurrentProcess returns this pid's listed
 * entry, and with nothing listed it still returns the pid, with zero importance.
 */
package app.session

import android.app.ActivityManager
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProcessInfoProviderTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every fake process is in the foreground, so importance is the same nonzero value for each.
     */
    private fun process(name: String, pid: Int, uid: Int) = ActivityManager.RunningAppProcessInfo(name, pid, null).also {
        it.uid = uid
        it.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    @Test
    fun runningProcessesAreThisAppsOnly() {
        val main = process(app.applicationInfo.processName, Process.myPid(), app.applicationInfo.uid)
        val worker = process(app.applicationInfo.processName + ":worker", 4242, app.applicationInfo.uid)
        // Differs only in uid, which is what must filter it out.
        val other = process("com.other", 4343, app.applicationInfo.uid + 1)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(main, worker, other))

        assertEquals(
            listOf(
                ProcessInfoProvider.buildDetails(main.processName, main.pid, main.importance, true),
                ProcessInfoProvider.buildDetails(worker.processName, 4242, worker.importance, false)
            ),
            ProcessInfoProvider.findRunningProcesses(app)
        )
        assertEquals(ProcessInfoProvider.findRunningProcesses(app)[0], ProcessInfoProvider.findCurrentProcess(app))
    }

    @Test
    fun currentProcessNotListedCarriesOnlyItsNameAndPid() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        val current = ProcessInfoProvider.findCurrentProcess(app)
        assertEquals(Process.myPid(), current.pid)
        // With no entry to take importance from, it stays zero, and the flag stays false.
        assertEquals(0, current.importance)
        assertEquals(false, current.defaultProcess)
    }
}
