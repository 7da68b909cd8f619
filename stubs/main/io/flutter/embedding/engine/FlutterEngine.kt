// Stand-in for Flutter's FlutterEngine: it only holds the DartExecutor that channels talk through.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Flutter's constructor takes a Context; this one takes none.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
