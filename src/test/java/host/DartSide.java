package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Plays the Dart side of one channel on the engine stand-in: calls the platform and records its calls back. */
public class DartSide {
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final List<MethodCall> events = new CopyOnWriteArrayList<>();
    private final String channel;

    public DartSide(String channel) {
        this.channel = channel;
        messenger.setDartListener(channel, (call, result) -> events.add(call));
    }

    /** Calls method on the channel and waits for its answer, as "success value", "error code message" or "notImplemented". */
    public String call(String method, Object arguments) {
        Answer answer = new Answer();
        messenger.invokeFromDart(channel, new MethodCall(method, arguments), answer);
        waitFor(() -> answer.text != null);
        return answer.text;
    }

    public boolean received(String method) {
        return events.stream().anyMatch(call -> call.method.equals(method));
    }

    /** Runs the main looper, where the platform side posts its answers, until done holds or 10 s pass. */
    public static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class Answer implements MethodChannel.Result {
        public volatile String text;

        @Override
        public void success(Object result) {
            text = "success " + result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            text = "error " + errorCode + " " + errorMessage;
        }

        @Override
        public void notImplemented() {
            text = "notImplemented";
        }
    }
}
