package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

import net.ixvano.app.MainActivity;

/** Watches the system settings, where stream volumes live, and reports system audio to Dart. */
public final class VolumeObserver extends ContentObserver {
    public final MainActivity activity;
    public final int kind;

    public VolumeObserver(MainActivity activity, Handler handler, int kind) {
        super(handler);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onChange(boolean selfChange) {
        new AudioTask(activity, 0).run();
    }
}
