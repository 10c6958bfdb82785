// Stand-in for the Flutter engine's BinaryMessenger: the link between Android and the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, String method, Object arguments);
}
