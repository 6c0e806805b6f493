/*
 * Reports the app's traffic to a configured server and tears the VPN session down when it goes
 * stale or the server marks it inactive. reportTraffic reads the saved session from the "Settings"
 * preferences and compares the current time with the last successful report time. It then either
 * wipes the session keys and stops the service, or sends an asynchronous GET with session headers.
 * A response stores the new report time and resets the shared retry counter, while a failure calls
 * reportTraffic again until that counter reaches 20. isValidJson gates response parsing,
 * isServiceRunning gates the request, and getTotalTraffic sums this app's sent and received bytes.
 */
package app.status

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.net.TrafficStats
import android.os.Process
import android.util.Log
import co.garvira.nexvpn.NexVPNService
import co.garvira.nexvpn.VpnServiceManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

object ServerStatus {

    /**
     * Counts request attempts since the last response and is shared by every reportTraffic call
     * and its OkHttp callbacks, so it is atomic. It rises by one per attempt, returns to 0 on any
     * response, and retries stop once it reaches 20.
     */
    private val retryCount = AtomicInteger()

    @JvmStatic
    fun reportTraffic(context: Context, traffic: String)  {
       val mpref  = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
       val APPURL = mpref.getString("APPURL","")
       // Current time in whole seconds since the epoch, as an Int. This same value is saved as
       // SavedTimeStamp if the request later gets a response, rather than the time the response
       // arrives.
       val SavedTimeStamp = (System.currentTimeMillis() / 1000).toInt()
         val oldTimeStamp = mpref.getInt("SavedTimeStamp",0)

        // A traffic string that isn't a plain integer leaves iTraffic at 0, so it cannot trigger a
        // report on its own; the raw string is still sent as the TRAFFIC header.
        var iTraffic = 0
       try {
           iTraffic = traffic.toInt()
       } catch (e: Exception){
           Log.d("NEXVPNLOG SS 1", e.toString())
       }

       // Falls back to 5 if the setting is missing or not an integer. Both thresholds subtract
       // half a unit: with 5, the session is wiped after (5 - 0.5) * 3600 = 16200 s without a
       // successful report, and a report is due after (5 - 0.5) * 60 = 270 s.
       val bgupdatewait = try{VpnServiceManager.instance.getSetting("UPDATEWAIT").toInt() } catch(e: Exception) {
           Log.d("NEXVPNLOG SS 2", e.toString())
           5
       }

        // Nothing reported for too long: drop the saved session and stop the VPN
        if (SavedTimeStamp - oldTimeStamp >= (bgupdatewait - 0.5) * 60.0 * 60.0) {
            // Removes the session and tunnel settings plus SavedTimeStamp, then stops the VPN, so
            // later calls send no request while APPURL is absent.
            val editor: SharedPreferences.Editor = mpref.edit()
            editor.remove("APPNAME")
            editor.remove("APPURL")
            editor.remove("TOKEN")
            editor.remove("DEVICEID")
            editor.remove("VERSION")
            editor.remove("UA")
            editor.remove("APP")
            editor.remove("SERVERID")
            editor.remove("SERVERNAME")
            editor.remove("SERVERURL")
            editor.remove("SERVERCONFIG")
            editor.remove("SERVERCORE")
            editor.remove("ROUTINGMODE")
            editor.remove("MTU")
            editor.remove("SOCKSPORT")
            editor.remove("LOCAL_DNS")
            editor.remove("LOCAL_DNS_PORT")
            editor.remove("DNS")
            editor.remove("PREF_PREFER_IPV6")
            editor.remove("IS_APP_TUNNEL")
            editor.remove("UPDATEWAIT")
            editor.remove("CONNTEXT")
            editor.remove("SINGMEM")
            editor.remove("SING_WS")
            editor.remove("SING_NDR")
            editor.remove("SING_EAR")

            editor.remove("NEPTNSIP")
            editor.remove("NEPTSUBNIP")
            editor.remove("NEIPv4SettingsIP")
            editor.remove("NEIPv6SettingsIP")
            editor.remove("NEIPv6PrefixL")
            editor.remove("IOSLDIP")
            editor.remove("TUN2SOCKS")
            editor.remove("XMEMLIMIT")
            editor.remove("SavedTimeStamp")
            editor.apply()
            VpnServiceManager.stopService(context)
        } else if (APPURL != "" && APPURL != null && isServiceRunning(context, NexVPNService::class.java) && (SavedTimeStamp - oldTimeStamp >= (bgupdatewait - 0.5) * 60.0 || iTraffic > 0)) {
            // Reached only with a non-empty APPURL, the VPN service running, and either the report
            // interval passed (270 s with the default) or a positive traffic count. Each attempt,
            // retries included, bumps the counter.
            retryCount.incrementAndGet()
            Log.d("NEXVPNLOG", "Background Server Status Running")
            val TOKEN = mpref.getString("TOKEN","")
            val DEVICEID = mpref.getString("DEVICEID","")
            val UA = mpref.getString("UA","")
            val APP = mpref.getString("APP","")
            val VERSION = mpref.getString("VERSION","")
            val SERVERID = mpref.getString("SERVERID","")
            try {
                // Builds a fresh client for each attempt, with no cache and 5 s connect, read and
                // write timeouts.
                val client: OkHttpClient = OkHttpClient().newBuilder()
                    .cache(null)
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .build()

                // APPURL is joined directly to the path, so it must end with a slash for the path
                // to land correctly. Saved values go out as headers, and a missing key arrives as
                // an empty string because of the defaults above.
                val request: Request = Request.Builder()
                    .url(APPURL+"api/serverstatus")
                    .addHeader("TOKEN", TOKEN.toString())
                    .addHeader("DEVICEID", DEVICEID.toString())
                    .addHeader("SERVERSTATUS", "ON")
                    .addHeader("TRAFFIC", traffic)
                    .addHeader("SERVERID", SERVERID.toString())
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("APP",APP.toString())
                    .addHeader("VERSION", VERSION.toString())
                    .addHeader("User-Agent", UA.toString())
                    .get()
                    .build()

                // enqueue returns at once and the outcome is handled on an OkHttp worker thread,
                // so reportTraffic returns before any result is known.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // A retry re-enters reportTraffic, which re-reads the preferences and
                        // re-checks both thresholds. SavedTimeStamp is unchanged after a failure,
                        // so the retry normally qualifies again, and the counter caps consecutive
                        // attempts at 20.
                        if (retryCount.get() < 20) {
                            reportTraffic(context, traffic)
                        }
                        Log.d("NEXVPNLOG", "Background Server Status FAIL start again")
                        e.printStackTrace()
                        call.cancel()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.use {
                            // Any HTTP response, error status codes included, counts as delivered:
                            // the retry counter resets and the start-of-call time is stored as the
                            // last report.
                            retryCount.set(0)
                            val editor: SharedPreferences.Editor =
                                mpref.edit()
                            editor.putInt("SavedTimeStamp", SavedTimeStamp)
                            editor.apply()
                            val resp = response.body!!.string()
                            Log.d("NEXVPNLOG", "Background Server Status SUC $resp")
                            // A JSON array also passes this check, but the cast to JSONObject then
                            // throws and is logged by the catch below, just like a missing status
                            // field.
                            if (isValidJson(resp)) {
                                try {
                                    val st = (JSONTokener(resp).nextValue() as JSONObject).getString("status")
                                    // Only the exact value "inactive" ends the session; any other
                                    // status leaves the settings alone.
                                    if (st == "inactive") {
                                        val editor: SharedPreferences.Editor =
                                            mpref.edit()
                                        // Clears the session and tunnel keys and SavedTimeStamp,
                                        // then stops the VPN service.
                                        editor.remove("APPNAME")
                                        editor.remove("APPURL")
                                        editor.remove("TOKEN")
                                        editor.remove("DEVICEID")
                                        editor.remove("VERSION")
                                        editor.remove("UA")
                                        editor.remove("APP")
                                        editor.remove("SERVERID")
                                        editor.remove("SERVERNAME")
                                        editor.remove("SERVERURL")
                                        editor.remove("SERVERCONFIG")
                                        editor.remove("ROUTINGMODE")
                                        editor.remove("MTU")
                                        editor.remove("SOCKSPORT")
                                        editor.remove("LOCAL_DNS")
                                        editor.remove("LOCAL_DNS_PORT")
                                        editor.remove("DNS")
                                        editor.remove("PREF_PREFER_IPV6")
                                        editor.remove("IS_APP_TUNNEL")
                                        editor.remove("UPDATEWAIT")
                                        editor.remove("CONNTEXT")
                                        editor.remove("SINGMEM")
                                        editor.remove("SING_WS")
                                        editor.remove("SING_NDR")
                                        editor.remove("SING_EAR")
                                        editor.remove("NEPTNSIP")
                                        editor.remove("NEPTSUBNIP")
                                        editor.remove("NEIPv4SettingsIP")
                                        editor.remove("NEIPv6SettingsIP")
                                        editor.remove("NEIPv6PrefixL")
                                        editor.remove("IOSLDIP")
                                        editor.remove("TUN2SOCKS")
                                        editor.remove("XMEMLIMIT")
                                        editor.remove("SavedTimeStamp")
                                        editor.apply()
                                        VpnServiceManager.stopService(context)
                                    }
                                } catch (e: Exception) {
                                    Log.d("NEXVPNLOG SS 3", e.toString())
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                })


            } catch (e: Exception) {
                // Catches errors thrown before the request is queued, such as a malformed URL
                // rejected by Request.Builder. The retry here runs synchronously on the caller's
                // thread and is bounded by the same counter.
                if (retryCount.get() < 20) {
                    reportTraffic(context, traffic)
                }
                Log.d("NEXVPNLOG SS 4", e.toString())
                Log.d("NEXVPNLOG", "Background Server Status FAIL start again")
                e.printStackTrace()
            }
        }


    }

    /**
     * Sums the bytes sent and received by this app's UID as reported by TrafficStats. Negative
     * results such as TrafficStats.UNSUPPORTED (-1) are clamped to 0, so an unsupported device
     * yields 0 rather than -2.
     */
    fun getTotalTraffic(): Long {
        var total: Long = 0

        try {
            total = TrafficStats.getUidTxBytes(Process.myUid()).coerceAtLeast(0)
        } catch (e: Exception) {
            Log.d("NEXVPNLOG SS 5", e.toString() )
        }

        try {
            total += TrafficStats.getUidRxBytes(Process.myUid()).coerceAtLeast(0)
        } catch (e: Exception) {
            Log.d("NEXVPNLOG SS 6", e.toString() )
        }


        return total
    }
    /**
     * Tries the text as a JSON object, then as an array: "{\"status\":\"on\"}" and "[1]" give
     * true, while plain text such as "ok" or an empty string gives false.
     */
    fun isValidJson(json: String?): Boolean {
        return try {
            // Try to parse the string into a JSONObject
            json?.let { JSONObject(it) }
            true
        } catch (e: JSONException) {
            try {
                // If parsing as a JSONObject fails, try parsing as a JSONArray
                json?.let { JSONArray(it) }
                true
            } catch (e: JSONException) {
                // If both fail, it's not valid JSON
                false
            }
        }
    }

    /**
     * Matches running services by fully qualified class name. On newer Android versions
     * getRunningServices lists only the caller's own services, which still covers this app's VPN
     * service.
     */
    private fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.getRunningServices(Integer.MAX_VALUE).any { it.service.className == serviceClass.name }
    }
}
