// Stand-in for Flutter's engine (not served by a registry): it holds the Dart executor whose
// messenger carries method channels between the Flutter side and Android.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/**
 * Starts no native engine, unlike Flutter's.
 */
class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
