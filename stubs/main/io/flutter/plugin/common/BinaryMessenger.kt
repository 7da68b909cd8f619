// Stand-in for Flutter's BinaryMessenger: with no Dart side or codec, a method call sent on a
// channel's name goes to the handler set on that channel, and the handler's answer to the sender.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        // This throws here, whereas Flutter answers a message with no handler by an empty reply.
        val handler = handlers[channel] ?: throw IllegalStateException("No handler is set on $channel.")
        handler.onMethodCall(call, reply)
    }
}
