/*
 * Runs as a foreground service with an ongoing low-importance notification and, for start intents
 * carrying its show, hide or update actions, adds, removes or edits a floating overlay window with
 * two lines of text. showOverlay builds the window at most once and afterwards only changes the
 * channel text. hideOverlay removes the window and nulls all three view fields, which the update
 * action checks before writing. The overlay gets a touch listener holding the same layout params
 * that were added to the window.
 */
package net.ixvano.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.FloatHolder;
import unnamed.IntHolder;
import unnamed.OverlayDragListener;

/**
 * Keeps the app in the foreground on standby and shows the draggable overlay with the channel
 * name and the PTT state.
 */
public final class Link73StandbyService extends Service {
    public WindowManager windowManager;
    public LinearLayout overlayView;
    public TextView channelText;
    public TextView pttText;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists is allowed, so this runs on every start
        // command.
        notifications.createNotificationChannel(new NotificationChannel("standby", "Standby", NotificationManager.IMPORTANCE_LOW));
        // startForeground runs on every start, before the action is handled, since a service
        // started with startForegroundService must call it promptly.
        startForeground(1, new Notification.Builder(this, "standby")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Radio link on standby")
                .setOngoing(true)
                .build());
        // A START_STICKY restart delivers a null intent, which only refreshes the notification.
        String action = intent != null ? intent.getAction() : null;
        if ("net.ixvano.app.SHOW_OVERLAY".equals(action)) {
            showOverlay(intent.getStringExtra("channel_name"));
        } else if ("net.ixvano.app.HIDE_OVERLAY".equals(action)) {
            hideOverlay();
        } else if ("net.ixvano.app.UPDATE_OVERLAY".equals(action) && pttText != null) {
            pttText.setText(intent.getStringExtra("ptt_state"));
        }
        return START_STICKY;
    }

    public void showOverlay(String channelName) {
        // Only the first show builds the window; later shows just change the channel text.
        if (overlayView == null) {
            windowManager = getSystemService(WindowManager.class);
            // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission, and
            // FLAG_NOT_FOCUSABLE leaves key input to the windows below.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // With top-start gravity, the params' x and y offsets count from the top-left corner.
            params.gravity = Gravity.TOP | Gravity.START;
            overlayView = new LinearLayout(this);
            overlayView.setOrientation(LinearLayout.VERTICAL);
            // An alpha of 0xCC makes the dark grey background about 80% opaque.
            overlayView.setBackgroundColor(0xCC202020);
            channelText = new TextView(this);
            channelText.setTextColor(0xFFFFFFFF);
            pttText = new TextView(this);
            pttText.setTextColor(0xFFFFFFFF);
            pttText.setText("idle");
            overlayView.addView(channelText);
            overlayView.addView(pttText);
            overlayView.setOnTouchListener(new OverlayDragListener(new IntHolder(), params, new IntHolder(), new FloatHolder(), new FloatHolder(), windowManager, overlayView));
            windowManager.addView(overlayView, params);
        }
        channelText.setText(channelName);
    }

    public void hideOverlay() {
        if (overlayView != null) {
            // The window is removed first, and the nulled fields then let a later show rebuild it
            // and make updates no-ops.
            windowManager.removeView(overlayView);
            overlayView = null;
            channelText = null;
            pttText = null;
        }
    }

    @Override
    public void onDestroy() {
        // Removing the overlay here keeps the window from outliving the service.
        hideOverlay();
        super.onDestroy();
    }
}
