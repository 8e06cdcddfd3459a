/*
 * Robolectric tests for the standby service and its floating system overlay, all driven by
 * Dart-style calls through DartSide. Any call that starts the service leaves a start intent on the
 * activity. call() hands that intent to a single ServiceController, so the same service instance
 * receives every start command in a test. The tests check the foreground notification, that the
 * overlay is gated on the draw-over-apps permission, its label and push-to-talk text, that the
 * window is removed on hide or destroy, and that the overlay follows a finger drag.
 */
package net.ixvano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class StandbyServiceTest {
    DartSide dart = new DartSide();
    /**
     * This stays null until the first call() in a test; JUnit makes a new test instance for each
     * test method.
     */
    ServiceController<Link73StandbyService> service;

    /** Calls as Dart does, then runs the service start it made as Android would. */
    Link73StandbyService call(String method, Object args, Object reply) {
        assertEquals(reply, dart.call(method, args));
        Intent intent = shadowOf(dart.activity).getNextStartedService();
        // The first start builds and creates the service; later starts redeliver to that same
        // controller, so state such as overlayView carries over between commands.
        service = service == null ? Robolectric.buildService(Link73StandbyService.class, intent).create() : service.withIntent(intent);
        // Runs onStartCommand with flags 0 and start id 1, then returns the service so the test
        // can inspect it.
        return service.startCommand(0, 1).get();
    }

    List<View> windows(Link73StandbyService s) {
        // These are the views the shadow window manager currently holds, so membership means the
        // overlay window has been added.
        return ((ShadowWindowManagerImpl) Shadow.extract(s.getSystemService(WindowManager.class))).getViews();
    }

    String shown(Link73StandbyService s) {
        // Reads the overlay's first two children as TextViews and joins them as "label/state".
        return ((TextView) s.overlayView.getChildAt(0)).getText() + "/" + ((TextView) s.overlayView.getChildAt(1)).getText();
    }

    @Test
    public void foregroundServiceShowsOverlayAndStopRemovesIt() {
        Link73StandbyService s = call("startStandbyService", null, true);
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        // At this point the overlay permission has not been granted, so starting the service adds
        // no overlay.
        assertNull(s.overlayView);
        ShadowSettings.setCanDrawOverlays(true);
        s = call("showSystemOverlay", null, true);
        assertTrue(windows(s).contains(s.overlayView));
        // A null label falls back to the default name, and the state starts as idle.
        assertEquals("RadioApp/idle", shown(s));
        View overlay = s.overlayView;

        assertEquals(true, dart.call("stopStandbyService", null));
        // Stopping only records a stop request on the activity. The test destroys the service
        // itself to check that the overlay window is removed.
        assertEquals(Link73StandbyService.class.getName(), shadowOf(dart.activity).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(windows(s).contains(overlay));
    }

    @Test
    public void overlayNeedsPermissionFollowsPttStateAndHides() {
        assertEquals(true, dart.call("requestOverlayPermission", null));
        Intent settings = shadowOf(dart.activity).getNextStartedActivity();
        // The permission request opens the system settings screen for this package rather than a
        // runtime prompt.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.getAction());
        assertEquals("package:net.ixvano.app", settings.getDataString());
        assertEquals(false, dart.call("canDrawOverlays", null));
        assertEquals(false, dart.call("showSystemOverlay", "Ch 1"));
        // The refused overlay request must not start the service at all.
        assertNull(shadowOf(dart.activity).peekNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, dart.call("canDrawOverlays", null));
        Link73StandbyService s = call("showSystemOverlay", "Ch 1", true);
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        assertEquals("Ch 1/idle", shown(s));
        call("updateSystemOverlayPttState", "transmitting", true);
        assertEquals("Ch 1/transmitting", shown(s));
        // A state that is not a string, here the number 3, shows as idle.
        call("updateSystemOverlayPttState", 3, true);
        assertEquals("Ch 1/idle", shown(s));
        View overlay = s.overlayView;
        call("hideSystemOverlay", null, true);
        assertNull(s.overlayView);
        assertFalse(windows(s).contains(overlay));
    }

    @Test
    public void dragMovesOverlayByFingerTravel() {
        ShadowSettings.setCanDrawOverlays(true);
        Link73StandbyService s = call("showSystemOverlay", "Ch 1", true);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) s.overlayView.getLayoutParams();
        params.x = 100;
        params.y = 20;
        // A touch down at (50, 60) marks the drag start, while the window is at x 100, y 20.
        assertTrue(s.overlayView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 60f, 0)));
        assertTrue(s.overlayView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80.7f, 45f, 0)));
        // The move to (80.7, 45) has travelled 30.7 and -15 from the down point. This gives x
        // 130.7 truncated to 130, and y 5.
        assertEquals(130, params.x);
        assertEquals(5, params.y);
        assertTrue(s.overlayView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 40f, 70f, 0)));
        // Travel is measured from the down point, not from the previous move: (40, 70) gives -10
        // and +10, so (90, 30). Incremental steps would give 89.
        assertEquals(90, params.x);
        assertEquals(30, params.y);
    }
}
