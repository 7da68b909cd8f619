// Stand-in for Flutter's FlutterActivity (no registry here serves Flutter's Android embedding): an
// Activity that makes its FlutterEngine when created and hands it to configureFlutterEngine. It
// runs no Dart code and draws nothing.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    /**
     * This is empty here, whereas Flutter's version registers the app's generated plugins on the
     * engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}
