// Stand-in for Flutter's DartExecutor: no Dart VM, only the messenger that the Dart side sends on.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Flutter's constructor takes a FlutterJNI and an AssetManager; this one takes none.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
