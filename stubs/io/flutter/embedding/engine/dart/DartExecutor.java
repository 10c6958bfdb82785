// Stand-in for the Flutter engine's DartExecutor. It plays the Dart side: a host calls a channel's
// handler with call() and reads the reply, and each invokeMethod toward Dart is kept in SENT and
// printed.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** Every call Android made toward Dart, from every engine: {channel, method, arguments}. */
    public static final List<Object[]> SENT = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** Starts the Dart entry point that the handle names; here only told. */
    public void executeDartCallback(long callbackHandle) {
        System.out.println("Dart: callback " + callbackHandle + " started");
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
    public void invokeMethod(String channel, String method, Object arguments) {
        SENT.add(new Object[]{channel, method, arguments});
        System.out.println("Android -> Dart: " + channel + " " + method + " " + arguments);
    }

    /**
     * Calls a method as Dart would. Null when no handler has joined the channel. As the engine
     * does, a handler's exception is answered with an error.
     */
    public Reply call(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return null;
        }
        Reply reply = new Reply();
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), null);
        }
        return reply;
    }

    /** The one answer Dart receives to one call; as the engine's reply does, a second one throws. */
    public static class Reply implements MethodChannel.Result {
        public String kind;
        public Object value;
        public String errorCode;

        @Override
        public void success(Object result) {
            answer("success", result, null);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer("error", errorMessage, errorCode);
        }

        @Override
        public void notImplemented() {
            answer("notImplemented", null, null);
        }

        private void answer(String kind, Object value, String errorCode) {
            if (this.kind != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            this.kind = kind;
            this.value = value;
            this.errorCode = errorCode;
        }

        @Override
        public String toString() {
            if (kind == null) {
                return "no reply";
            }
            return kind + (errorCode != null ? " " + errorCode : "") + (value != null ? " " + value : "");
        }
    }
}
