// Stand-in for Flutter's method channels (not served by a registry). The messenger routes a method
// call sent on a channel name to the handler set there and passes back its reply, as the Flutter
// side's calls arrive in the app.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

interface MethodCodec

class StandardMethodCodec private constructor() : MethodCodec {
    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec()
    }
}

class BinaryMessenger {
    class TaskQueue

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun makeBackgroundTaskQueue() = TaskQueue()

    internal fun setHandler(name: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler
    }

    /** What the Flutter side does: sends a call on a channel and gets its reply. */
    fun send(name: String, call: MethodCall, reply: MethodChannel.Result) {
        // Calls the handler at once on the sender's thread, neither encoding through the codec nor
        // using the task queue as Flutter does.
        handlers[name]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }
}

class MethodChannel(
    private val messenger: BinaryMessenger,
    private val name: String,
    val codec: MethodCodec = StandardMethodCodec.INSTANCE,
    val taskQueue: BinaryMessenger.TaskQueue? = null
) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)
}
