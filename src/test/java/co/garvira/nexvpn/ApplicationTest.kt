/*
 * Checks that the Application subclass fills its static handles at start, and that
 * VpnServiceManager.getSetting serves stored values, built-in defaults and an empty string for
 * unknown options.
 */
package co.garvira.nexvpn

import android.content.Context
import go.Seq
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {
    @Test
    fun startFillsTheHandlesAndHandsTheContextToTheCores() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, Application.application)
        assertSame(app.getSystemService(Context.WIFI_SERVICE), Application.wifiService)
        // The cores' binding layer gets the same application context.
        assertSame(app, Seq.context)
    }

    @Test
    fun getSettingServesStoredValuesDefaultsAndNothingForUnknownOptions() {
        // Creating the service sets VpnServiceManager's service reference before getSetting is
        // used.
        Robolectric.buildService(NexVPNService::class.java).create()
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE)
            .edit().putString("MTU", "1280").commit()
        val manager = VpnServiceManager.instance
        assertEquals("1280", manager.getSetting("MTU"))
        assertEquals("8.8.8.8", manager.getSetting("DNS"))
        assertEquals("xray", manager.getSetting("SERVERCORE"))
        // An unknown option gives an empty string, not null.
        assertEquals("", manager.getSetting("NO_SUCH_OPTION"))
    }
}
