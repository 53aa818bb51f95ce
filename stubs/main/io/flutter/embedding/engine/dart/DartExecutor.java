// Stand-in for the Flutter engine's DartExecutor. It plays the messenger between the app's
// channels and the Dart side: Dart's calls reach the handler registered for their channel (no
// handler: notImplemented; a throwing handler: an error), and the app's calls reach the listener
// the Dart side set.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** What the Dart side hears: each call the app sends on a channel. */
    public interface DartListener {
        void onAppCall(String channel, MethodCall call, MethodChannel.Result callback);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartListener listener;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        DartListener target = listener;
        if (target != null) {
            // The listener runs on the sending thread before send returns, where the embedding
            // delivers the call to Dart and the reply back asynchronously.
            target.onAppCall(channel, call, callback);
        } else if (callback != null) {
            callback.notImplemented();
        }
    }

    /** Dart side: receive the app's calls. */
    public void setDartListener(DartListener listener) {
        this.listener = listener;
    }

    /** Dart side: call {@code method} on {@code channel}; the reply reaches {@code result}. */
    public void dartCall(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            try {
                // The handler and its reply run on the caller's thread before dartCall returns,
                // unlike the embedding's asynchronous replies.
                handler.onMethodCall(new MethodCall(method, arguments), result);
            } catch (RuntimeException e) {
                // As the embedding does: a handler that throws answers an error.
                result.error("error", e.getMessage(), null);
            }
        }
    }
}
