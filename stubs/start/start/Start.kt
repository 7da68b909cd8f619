// The start command (see README), not part of the test run: launches MainActivity under Robolectric,
// the Android host here, with the keystore stand-in registered as on a device, then does the Dart
// side's part. It sends each call of -Dcalls (comma-separated, `writeToken=TOKEN` for a token) over
// the secure token channel and prints each answer.
package start

import androidkeystore.AndroidKeyStoreProvider
import com.galvavik.pharmix_app.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The Dart side's call: sends a method call on the secure token channel and tells its answer.
fun sendCall(messenger: BinaryMessenger, method: String, arguments: Map<String, Any?>?): String {
    var answer = "no answer"
    messenger.send("com.galvavik.pharmix_app/secure_token", MethodCall(method, arguments),
        object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = "success: $result"
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = "error $errorCode: $errorMessage"
            }

            override fun notImplemented() {
                answer = "not implemented"
            }
        })
    return answer
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val theme = activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource
        println("Started ${activity.packageName} under ${activity.resources.getResourceEntryName(theme)}")

        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        for (call in System.getProperty("calls", "").split(',').filter { it.isNotEmpty() }) {
            val method = call.substringBefore('=')
            val arguments = if ('=' in call) mapOf("token" to call.substringAfter('=')) else null
            println("$method: ${sendCall(messenger, method, arguments)}")
        }
    }
}
