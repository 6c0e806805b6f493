// Stand-in for the registrant that the Flutter tool generates: this app uses no plugins, so it
// registers none.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {}
}
