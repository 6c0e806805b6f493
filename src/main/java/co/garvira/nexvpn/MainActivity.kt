/*
 * Connects a Flutter method channel to Android VPN control. Calls arrive on a background task
 * queue set up in configureFlutterEngine and are dispatched by name in handleMethodCall. Start
 * copies every connection setting from the call's map into the private Settings preferences, then
 * either shows the VPN consent dialog with request code 2 or starts the service through
 * VpnServiceManager; Stop stops the service and removes the same keys. For AddPermission, the
 * consent dialog uses request code 1 and keeps its Result in pendingResult until onActivityResult
 * answers it.
 */
package co.garvira.nexvpn

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.lifecycleScope
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import io.flutter.plugins.GeneratedPluginRegistrant
import io.nekohasekai.libbox.Libbox
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : FlutterActivity() {
    /**
     * The Dart side must use this same channel name, or its calls never reach handleMethodCall.
     */
    private val channelName = "co.garvira.nexvpn/vpn_manager"
    /**
     * Holds the Result that the request-code-1 branch of onActivityResult answers. Set on the
     * channel's task queue and read on the main thread.
     */
    @Volatile
    private var pendingResult: MethodChannel.Result? = null


    /**
     * Runs on the channel's background task queue, not the main thread; each branch answers its
     * Result once or leaves it to onActivityResult.
     */
    private fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {
            "AddPermission" -> {
                // Only a call that shows the dialog stores its Result; other calls leave it alone.
                pendingResult = null
                // prepare returns null when consent is already granted, so the call answers true
                // at once; otherwise it returns the consent dialog Intent.
                val prepareIntent = VpnService.prepare(this)
                if (prepareIntent != null) {
                    pendingResult = result
                    // Request code 1 sends the dialog's outcome to the pendingResult branch of
                    // onActivityResult.
                    startActivityForResult(prepareIntent, 1)
                } else {
                    result.success(true)
                }
            }

            "CheckPermission" -> {
                val prepareIntent = VpnService.prepare(this)
                // True only when no consent dialog would be needed; this branch never shows the
                // dialog.
                result.success(prepareIntent == null)
            }

            "Start" -> {
                // The unchecked cast throws if the arguments are not a map. A missing key is
                // stored as the string "null", because toString on a null value yields that text.
                val args = call.arguments as HashMap<*, *>
                val sharedPref = getSharedPreferences("Settings", Context.MODE_PRIVATE)
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // service started below can already read these values.
                with(sharedPref.edit()) {
                    putString("APPNAME", args["APPNAME"].toString())
                    putString("APPURL", args["APPURL"].toString())
                    putString("TOKEN", args["TOKEN"].toString())

                    putString("DEVICEID", args["DEVICEID"].toString())
                    putString("VERSION", args["VERSION"].toString())
                    putString("UA", args["UA"].toString())
                    putString("APP", args["APP"].toString())

                    putString("SERVERID", args["SERVERID"].toString())
                    putString("SERVERNAME", args["SERVERNAME"].toString())
                    putString("SERVERURL", args["SERVERURL"].toString())
                    putString("SERVERCONFIG", args["SERVERCONFIG"].toString())
                    putString("SERVERCORE", args["SERVERCORE"].toString())
                    putString("ROUTINGMODE", args["ROUTINGMODE"].toString())
                    putString("MTU", args["MTU"].toString())
                    putString("SOCKSPORT", args["SOCKSPORT"].toString())
                    putString("LOCAL_DNS", args["LOCAL_DNS"].toString())
                    putString("LOCAL_DNS_PORT", args["LOCAL_DNS_PORT"].toString())
                    putString("DNS", args["DNS"].toString())
                    putString("PREF_PREFER_IPV6", args["PREF_PREFER_IPV6"].toString())
                    putString("IS_APP_TUNNEL", args["IS_APP_TUNNEL"].toString())
                    putString("UPDATEWAIT", args["UPDATEWAIT"].toString())

                    putString("CONNTEXT", args["CONNTEXT"].toString())
                    putString("SINGMEM", args["SINGMEM"].toString())

                    putString("SING_WS", args["SING_WS"].toString())
                    putString("SING_NDR", args["SING_NDR"].toString())
                    putString("SING_EAR", args["SING_EAR"].toString())

                    putString("NEPTNSIP", args["NEPTNSIP"].toString())
                    putString("NEPTSUBNIP", args["NEPTSUBNIP"].toString())
                    putString("NEIPv4SettingsIP", args["NEIPv4SettingsIP"].toString())
                    putString("NEIPv6SettingsIP", args["NEIPv6SettingsIP"].toString())
                    putString("NEIPv6PrefixL", args["NEIPv6PrefixL"].toString())
                    putString("IOSLDIP", args["IOSLDIP"].toString())
                    putString("TUN2SOCKS", args["TUN2SOCKS"].toString())

                    putString("XMEMLIMIT", args["XMEMLIMIT"].toString())

                    // Seconds since the epoch truncated to Int; for example, 1700000000123 ms is
                    // stored as 1700000000.
                    putInt("SavedTimeStamp", (System.currentTimeMillis() / 1000).toInt())
                    apply()
                }
                // Consent is checked again after saving; if it is missing, the service start waits
                // for the request-code-2 branch of onActivityResult.
                val intent = VpnService.prepare(this)
                if (intent != null) {
                    startActivityForResult(intent, 2)
                } else {
                    VpnServiceManager.startService(this)
                }
                // Answers true whether the service started or the dialog was shown, so true does
                // not mean the tunnel is up.
                result.success(true)
            }

            "Stop" -> {
                // The service is stopped before its settings are removed. The keys below match,
                // one for one, the keys Start writes, including SavedTimeStamp.
                VpnServiceManager.stopService(this)
                val sharedPref = getSharedPreferences("Settings", Context.MODE_PRIVATE)
                with(sharedPref.edit()) {
                    remove("APPNAME")
                    remove("APPURL")
                    remove("TOKEN")

                    remove("DEVICEID")
                    remove("VERSION")
                    remove("UA")
                    remove("APP")

                    remove("SERVERID")
                    remove("SERVERNAME")
                    remove("SERVERURL")
                    remove("SERVERCONFIG")
                    remove("SERVERCORE")
                    remove("ROUTINGMODE")
                    remove("MTU")
                    remove("SOCKSPORT")
                    remove("LOCAL_DNS")
                    remove("LOCAL_DNS_PORT")
                    remove("DNS")
                    remove("PREF_PREFER_IPV6")
                    remove("IS_APP_TUNNEL")
                    remove("UPDATEWAIT")

                    remove("CONNTEXT")
                    remove("SINGMEM")

                    remove("SING_WS")
                    remove("SING_NDR")
                    remove("SING_EAR")

                    remove("NEPTNSIP")
                    remove("NEPTSUBNIP")
                    remove("NEIPv4SettingsIP")
                    remove("NEIPv6SettingsIP")
                    remove("NEIPv6PrefixL")
                    remove("IOSLDIP")
                    remove("TUN2SOCKS")

                    remove("XMEMLIMIT")

                    remove("SavedTimeStamp")
                    apply()
                }
                result.success(true)
            }

            "IsRunning" -> {
                // The answer comes from ActivityManager's list of running services, not from the
                // saved preferences.
                result.success(isVpnServiceRunning())
            }

            "OpenVpnSetting" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On R and above the public VPN settings action. NEW_TASK is set on both branches.
                    startActivity(Intent(Settings.ACTION_VPN_SETTINGS).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
                } else {
                    startActivity(Intent("android.net.vpn.SETTINGS").apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
                }
                // Answers false after launching the settings screen, on either branch.
                result.success(false)
            }

            "DEVICEID" -> {
                // orEmpty() turns a null ANDROID_ID into "", which the next check treats as missing.
                val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
                // The literal "null" also counts as missing. The fallback appends each build
                // field's length mod 10 as one digit; for example, lengths 5, 6, 12, 7, 9 and 11
                // give "NX562791".
                val formattedDeviceId = if (deviceId.isEmpty() || deviceId == "null") {
                    "NX" + Build.BOARD.length % 10 + Build.BRAND.length % 10 + Build.DEVICE.length % 10 + Build.MANUFACTURER.length % 10 + Build.MODEL.length % 10 + Build.PRODUCT.length % 10
                } else {
                    deviceId
                }
                Log.d("NEXVPNLOG Main 2", formattedDeviceId)
                result.success(formattedDeviceId)
            }

            "DetectGooglePlay" -> {
                // True only when the installer is one of the two packages listed in
                // isInstalledFromStore.
                result.success(isInstalledFromStore(context = this))
            }

            "Splash" -> {
                // Both launches run on the IO dispatcher within the activity's lifecycle scope and
                // are cancelled when it is destroyed; the try catches only errors raised while
                // launching, not errors inside the coroutines.
                try {
                    // Clears the external files directory, then measures what is left in the storage directory
                    lifecycleScope.launch(Dispatchers.IO) {
                        val externalFilesDir: File? = this@MainActivity.getExternalFilesDir(null)
                        externalFilesDir?.deleteRecursively()
                        // getExternalFilesDir is called again after the deletion and may return
                        // the directory recreated; when it returns null, the internal filesDir is
                        // measured instead.
                        val baseDir = this@MainActivity.getExternalFilesDir(null) ?: this@MainActivity.filesDir
                        // Adds up the sizes of regular files only; an empty tree gives 0.
                        val value = baseDir.walk().filter { file -> file.isFile }.map { file -> file.length() }.sum()
                        Libbox.formatBytes(value)
                    }
                    lifecycleScope.launch(Dispatchers.IO) {
                    val externalFilesDir: File? = this@MainActivity.getExternalFilesDir(null)
                    externalFilesDir?.deleteRecursively()
                    }
                } catch (e: Exception) {
                    Log.d("NEXVPNLOG Main 1", e.toString())
                }
                // Answers true at once, before either background task finishes.
                result.success(true)
            }
            "NativeLog" -> {
                Log.d("NEXVPNLOG", "ITS WORKKKKKKKKKKKKKK")
                result.success(true)
            }

            else -> {
                // Any method name not matched above reaches this branch.
                result.notImplemented()
            }
        }
    }

    private fun isInstalledFromStore(context: Context): Boolean {
        // A null or unlisted installer name gives false.
        val allowedStores = listOf("com.android.vending", "com.google.android.feedback")
        val installer = getInstallerPackage(context, context.packageName)
        return installer in allowedStores
    }

    private fun getInstallerPackage(context: Context, packageName: String): String? {
        return try {
            // From R the installer name comes from getInstallSourceInfo; older releases use the
            // deprecated getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val info = context.packageManager.getInstallSourceInfo(packageName)
                info.installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(packageName)
            }
        } catch (_: Throwable) {
            // Any failure, such as an unknown package name, yields null, which
            // isInstalledFromStore then reports as false.
            null
        }
    }


    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Request codes 1 and 2 are checked separately; any other code is handled only by the
        // superclass.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            // Returns without answering when no Result is stored.
            val result = pendingResult ?: return
            // RESULT_OK means the user granted consent; any other code, including a dismissed
            // dialog, answers false.
            if (resultCode == RESULT_OK) {
                result.success(true)
            } else {
                result.success(false)
            }
        }
        // Continues a Start call that needed consent; a refusal leaves the service stopped while
        // the saved settings remain.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            VpnServiceManager.startService(this)
        }
    }

    override fun configureFlutterEngine(
        flutterEngine: FlutterEngine
    ) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // Passing a background task queue makes the handler run off the main thread, so file walks
        // and preference writes in the handlers do not run on the UI thread.
        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            channelName,
            StandardMethodCodec.INSTANCE,
            flutterEngine.dartExecutor.binaryMessenger.makeBackgroundTaskQueue()
        )
        channel.setMethodCallHandler { call, result ->
            handleMethodCall(call, result)
        }
    }

    private fun isVpnServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // MAX_VALUE sets no practical cap on the list. From O, getRunningServices returns only the
        // caller's own services; each entry's class name is compared with the fully qualified name
        // of the VPN service class.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NexVPNService::class.java.name == service.service.className) {
                return true
            }
        }
        // Also false when the list is empty.
        return false
    }
}
