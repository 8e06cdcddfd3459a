/*
 * Handles a broadcast according to the kind fixed at construction. Route changes and detached USB
 * devices each start an AudioTask on the activity with a different task code. A phone state change
 * is passed to Dart over the activity's control channel as one in-call boolean. Each handler runs
 * inside onReceive.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import net.ixvano.app.MainActivity;

/** Broadcast receivers by kind: 0 audio route changes, 1 phone state, 2 USB devices detached. */
public final class SystemReceiver extends BroadcastReceiver {
    public final MainActivity activity;
    public final int kind;

    public SystemReceiver(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any kind other than 0 or 1 takes the default branch, so kind 2 and any unexpected value
        // behave alike.
        switch (kind) {
            case 0:
                new AudioTask(activity, 3).run();
                return;
            case 1:
                // Any state other than idle counts as in a call.
                boolean inCall = !TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
                // A broadcast without the state extra yields null, which is not idle, so it is
                // reported as in a call.
                if (activity.controlChannel != null) {
                    // When the control channel is not set yet, the change is not reported at all.
                    activity.controlChannel.invokeMethod("phoneCallStateChanged", Boolean.valueOf(inCall), null);
                }
                return;
            default:
                new AudioTask(activity, 2).run();
        }
    }
}
