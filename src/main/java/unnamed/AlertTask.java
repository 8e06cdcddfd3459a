package unnamed;

import android.media.ToneGenerator;

import net.ixvano.app.MainActivity;

/** Plays one alert tone on the main thread, making the tone generator at the current level if needed. */
public final class AlertTask implements Runnable {
    public final MainActivity activity;
    public final int tone;
    public final int kind;

    public AlertTask(MainActivity activity, int tone, int kind) {
        this.activity = activity;
        this.tone = tone;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ToneGenerator generator = activity.alertTone != null ? activity.alertTone : activity.createAlertTone();
        if (generator != null) {
            generator.startTone(tone, 200);
        }
    }
}
