// Stand-in for the Flutter engine's BinaryMessenger, which no reachable registry serves: it joins the platform's
// channel handlers and the Dart side's listeners by channel name, passing method calls as objects.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartListeners = new ConcurrentHashMap<>();

    void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
        platformHandlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler listener = dartListeners.get(channel);
        if (listener != null) {
            listener.onMethodCall(call, null);
        }
    }

    /** The Dart side's call on a channel: it reaches the platform handler set for that channel. */
    public void invokeFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** The Dart side listens on a channel for the platform's invokeMethod calls. */
    public void setDartListener(String channel, MethodChannel.MethodCallHandler listener) {
        dartListeners.put(channel, listener);
    }
}
