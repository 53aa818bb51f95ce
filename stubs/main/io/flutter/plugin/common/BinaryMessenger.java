// Stand-in for the Flutter embedding's BinaryMessenger (the Flutter engine is not served by Maven
// Central). Channels register their handlers here and send their calls to Dart through it.
package io.flutter.plugin.common;

/**
 * This carries MethodCall objects, while the embedding's version carries encoded ByteBuffers.
 */
public interface BinaryMessenger {
    /** Registers the handler that answers Dart's calls on {@code channel}; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the app to Dart on {@code channel}; {@code callback} may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
