/*
 * Exposes a method channel through which the Flutter side reads, writes and clears an
 * authentication token kept by SecureTokenStore. Each call is dispatched by method name and
 * replies exactly once through result. Any exception thrown by the store becomes a
 * SECURE_TOKEN_ERROR reply instead of escaping the handler.
 */
package com.galvavik.pharmix_app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    companion object {
        private const val SECURE_TOKEN_CHANNEL =
            "com.galvavik.pharmix_app/secure_token"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Built once per engine with the application context, so the store does not hold on to the
        // activity.
        val secureTokenStore = SecureTokenStore(applicationContext)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            SECURE_TOKEN_CHANNEL
        ).setMethodCallHandler { call, result ->
            try {
                // readToken yields null when nothing is stored, and Dart receives that null as the
                // result.
                when (call.method) {
                    "readToken" -> result.success(secureTokenStore.readToken())

                    "writeToken" -> {
                        // Trimming first means a whitespace-only token is rejected here as empty.
                        val token = call.argument<String>("token")?.trim()

                        if (token.isNullOrEmpty()) {
                            result.error(
                                "INVALID_TOKEN",
                                "The authentication token cannot be empty.",
                                null
                            )
                        } else {
                            secureTokenStore.writeToken(token)
                            result.success(null)
                        }
                    }

                    "clearToken" -> {
                        secureTokenStore.clearToken()
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            } catch (exception: Exception) {
                // Falls back to a generic message when the exception carries none.
                result.error(
                    "SECURE_TOKEN_ERROR",
                    exception.message ?: "Secure token operation failed.",
                    null
                )
            }
        }
    }
}
