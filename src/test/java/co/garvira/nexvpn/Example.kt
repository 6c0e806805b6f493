/*
 * Plays a scripted session against the whole app for manual exploration. It runs each line of the
 * calls file that is neither blank nor a # comment, settles AndroidHost, and then prints what
 * changed. Channel calls stay in a waiting list until their Reply is answered, so a call held open
 * by the consent dialog prints once a later line answers the dialog. After each line it prints the
 * new NEXVPNLOG log lines and whether NexVPNService runs, together with its notification text.
 */
package co.garvira.nexvpn

import android.app.Activity
import android.app.Notification
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

/**
 * Starts the app as Android launches it and plays the Flutter side from a calls file
 * (-Dcalls=FILE): each line is a channel method with optional JSON arguments, or Android's part:
 * `consent ok` / `consent cancel` answers the VPN consent dialog, `screen-on` turns the screen on,
 * `work` waits until the status work is due and runs it. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun play() {
        val activity = launch()
        // Consent starts out missing, so the first permission check opens the dialog that a
        // consent line answers.
        ShadowVpnService.setPrepareResult(Intent("com.android.vpndialogs.ConfirmDialog"))
        val waiting = mutableListOf<Pair<String, Reply>>()
        var logged = 0
        // Needs the calls property; without it, File gets a null path and the test fails at once.
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val word = line.substringBefore(' ')
            // The default keeps rest empty when the line has no space.
            val rest = line.substringAfter(' ', "")
            when (word) {
                "consent" -> {
                    val dialog = shadowOf(activity).nextStartedActivityForResult
                    if (dialog == null) println("  no consent dialog is open")
                    else if (rest == "ok") {
                        // From now on consent counts as given, so later permission checks pass
                        // without a dialog.
                        ShadowVpnService.setPrepareResult(null)
                        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, null)
                    } else shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_CANCELED, null)
                }
                "screen-on" -> app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
                "work" -> runDueWork()
                else -> {
                    // Arguments may be any JSON value: objects become HashMaps that the channel
                    // handler can read, while arrays and plain values pass on as org.json parsed
                    // them.
                    val arguments = if (rest.isEmpty()) null else JSONTokener(rest).nextValue()
                    waiting.add(word to activity.call(word, if (arguments is JSONObject) toMap(arguments) else arguments))
                }
            }
            AndroidHost.settle()
            // A call stays listed until its reply arrives, however many lines later that is.
            waiting.removeAll { (method, reply) ->
                if (reply.answered) println("  $method -> " + if (reply.notImplemented) "not implemented" else reply.value)
                reply.answered
            }
            val logs = ShadowLog.getLogs()
            // Prints only the log lines added since the previous line, by skipping the count
            // already seen.
            logs.drop(logged).filter { it.tag.startsWith("NEXVPNLOG") }.forEach { println("  log ${it.tag}: ${it.msg}") }
            logged = logs.size
            val service = AndroidHost.running(NexVPNService::class.java.name)
            // Null whenever the service is not running or has shown no foreground notification.
            val text = service?.let { shadowOf(it).lastForegroundNotification }?.extras?.getCharSequence(Notification.EXTRA_TEXT)
            println("  NexVPNService " + if (service == null) "not running" else "running, notification: $text")
        }
    }

    private fun toMap(json: JSONObject) = HashMap<String, Any?>().apply {
        // Values keep their org.json types, so nested objects stay JSONObject.
        for (key in json.keys()) put(key, json.get(key))
    }

    /** Lets the status work's delay pass, runs it, and waits for the status server's answer. */
    private fun runDueWork() {
        // Only queued work counts; work that is running or finished is ignored.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("NEXVPN_STATUS").get()
            .firstOrNull { it.state == WorkInfo.State.ENQUEUED }
        if (work == null) return println("  no status work is queued")
        val logged = ShadowLog.getLogs().size
        println("  waiting ${(work.nextScheduleTimeMillis - System.currentTimeMillis()) / 1000} s until it is due")
        // Sleeps until the real due time before marking the delay as met, so the run happens when
        // it would on a device.
        Thread.sleep(maxOf(0, work.nextScheduleTimeMillis - System.currentTimeMillis()))
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
        // Waits up to six seconds for a success log; a failure is not waited for, and the loop
        // simply ends.
        for (i in 0 until 60) {
            if (ShadowLog.getLogs().drop(logged).any { it.msg.startsWith("Background Server Status SUC") }) break
            Thread.sleep(100)
        }
    }
}
