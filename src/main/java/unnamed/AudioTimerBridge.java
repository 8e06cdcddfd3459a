package unnamed;

import android.os.VibrationEffect;

public final class AudioTimerBridge {
    public static VibrationEffect strictCreateOneShotV26(long durationMs) {
        return VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
