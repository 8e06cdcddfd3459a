package unnamed;

import android.view.KeyEvent;

/** Waits for Dart's answer to one key event; one Dart did not handle goes to Android's handling. */
public final class KeyEventResponder {
    public final BaseActivity activity;
    public final KeyEvent event;

    public KeyEventResponder(BaseActivity activity, KeyEvent event) {
        this.activity = activity;
        this.event = event;
    }

    public void onKeyHandled(boolean handled) {
        if (!handled) {
            activity.dispatchToAndroid(event);
        }
    }
}
