/*
 * Tests that key events reach Dart as JSON on flutter/keyevent, and that Back finishes the
 * activity only when Dart does not report it handled. Also tests that ResultCallback posts an
 * off-thread success to the main thread and that TaskRunnable passes a typeface to its handler.
 * backFinishes builds a fresh activity for each reply, so one case's finishing state cannot carry
 * into the next.
 */
package net.ixvano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ResultCallback;
import unnamed.TaskRunnable;
import unnamed.TypefaceHandler;

@RunWith(RobolectricTestRunner.class)
public class KeyEventTest {
    /** Presses and releases Back, answering each key event as Dart with the given reply. */
    private static boolean backFinishes(Object reply) throws Exception {
        DartSide dart = new DartSide();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            dart.activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
            // The newest message sent to Dart is the event just dispatched, and sent[2] is its
            // reply id.
            Object[] sent = dart.jni.sentToDart.get(dart.jni.sentToDart.size() - 1);
            assertEquals("flutter/keyevent", sent[0]);
            JSONObject event = (JSONObject) sent[1];
            assertEquals(action == KeyEvent.ACTION_UP ? "keyup" : "keydown", event.getString("type"));
            assertEquals(KeyEvent.KEYCODE_BACK, event.getInt("keyCode"));
            // Both the down and up events get the same reply at once.
            dart.jni.replyFromDart((Integer) sent[2], reply);
        }
        // A finishing activity shows the Back press reached Android.
        return dart.activity.isFinishing();
    }

    @Test
    public void keyEventsDartHandlesStayWithDartAndOthersReachAndroid() throws Exception {
        assertFalse(backFinishes(new JSONObject("{\"handled\":true}")));
        assertTrue(backFinishes(new JSONObject("{\"handled\":false}")));
        // A reply without a readable "handled", or none at all, counts as not handled.
        assertTrue(backFinishes(new JSONObject("{\"handled\":\"maybe\"}")));
        assertTrue(backFinishes(null));
    }

    @Test
    public void taskRunnableForwardsResultsOnTheMainThreadAndDeliversTypefaces() throws Exception {
        DartSide dart = new DartSide();
        ResultCallback result = new ResultCallback(dart.activity.engine.messenger, 77);
        Thread worker = new Thread(() -> result.success("from worker"));
        worker.start();
        worker.join();
        // An off-thread success is only posted, so nothing is answered until the main looper runs.
        assertFalse(dart.jni.answers.containsKey(77));
        shadowOf(Looper.getMainLooper()).idle();
        // The success reply is a one-element list holding the value.
        assertEquals(List.of("from worker"), dart.jni.answers.get(77));

        List<Typeface> loaded = new ArrayList<>();
        TypefaceHandler handler = loaded::add;
        // Kind 9 must hand the very same typeface instance to the handler.
        new TaskRunnable(9, handler, Typeface.MONOSPACE).run();
        assertSame(Typeface.MONOSPACE, loaded.get(0));
    }
}
