// Flutter stand-in: send hands a Dart call to the handler of a channel name.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun send(name: String, call: MethodCall, result: MethodChannel.Result) = handlers.getValue(name).onMethodCall(call, result)
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(value: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}
