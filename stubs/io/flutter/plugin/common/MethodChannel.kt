// Stands in for the Flutter engine's channel API: only what CommonPlugin uses, and the sending side
// that the engine drives.
package io.flutter.plugin.common

/** Keeps each handler under its channel's name, so that a call sent to that name reaches it. */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A handler's exception is replied as an error, as the engine does. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) = try {
        handlers[channel]?.onMethodCall(call, result)
    } catch (e: RuntimeException) {
        result.error("error", e.message, null)
    }
}

class MethodCall(val method: String, private val arguments: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }
}
