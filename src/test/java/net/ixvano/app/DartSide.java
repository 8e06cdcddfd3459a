package net.ixvano.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does and plays the Dart side through the engine stand-in. */
public final class DartSide {
    public static final String CONTROL = "net.ixvano.app/control";
    public static final String MICROPHONE = "net.ixvano.app/microphone";

    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final FlutterJNI jni = activity.engine.flutterJNI;

    /** Runs what is queued on the main thread until pass says the waited-for thing happened. */
    public static void waitFor(java.util.function.BooleanSupplier pass) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pass.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sends a method call as Dart does and returns its reply id. */
    public int send(String method, Object arguments) {
        int id = jni.sendFromDart(CONTROL, Arrays.asList(method, arguments));
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** The answer: [value], [code, message, details] for an error, null when not implemented. */
    public List<?> answer(int id) {
        waitFor(() -> jni.answers.containsKey(id));
        if (!jni.answers.containsKey(id)) {
            throw new AssertionError("no answer to call " + id);
        }
        return (List<?>) jni.answers.get(id);
    }

    /** Calls a method and returns the value it answered with. */
    public Object call(String method, Object arguments) {
        return answer(send(method, arguments)).get(0);
    }

    /** The arguments of each call of this method that the app made on Dart. */
    public List<Object> toDart(String method) {
        List<Object> found = new ArrayList<>();
        for (Object[] message : jni.sentToDart) {
            if (CONTROL.equals(message[0]) && method.equals(((List<?>) message[1]).get(0))) {
                found.add(((List<?>) message[1]).get(1));
            }
        }
        return found;
    }
}
