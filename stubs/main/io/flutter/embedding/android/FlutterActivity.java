// Stand-in for the Flutter embedding's FlutterActivity: it creates its FlutterEngine in onCreate,
// hands it to configureFlutterEngine, and sends Back to popSystemNavigator. No frames are drawn.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /**
     * This is empty here, while the embedding's FlutterActivity registers the app's generated
     * plugins on an engine it created.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public boolean popSystemNavigator() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!popSystemNavigator()) {
            super.onBackPressed();
        }
    }
}
