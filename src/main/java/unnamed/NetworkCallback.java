package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import net.ixvano.app.MainActivity;

/** Tells Dart, on the main thread, that a network came up. */
public final class NetworkCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public NetworkCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        activity.mainHandler.post(new AudioTask(activity, 7));
    }
}
