package unnamed;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

import net.ixvano.app.MainActivity;

/** Checks for an unplugged radio audio device whenever audio devices come or go. */
public final class DeviceCallback extends AudioDeviceCallback {
    public final MainActivity activity;

    public DeviceCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        new AudioTask(activity, 2).run();
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        new AudioTask(activity, 2).run();
    }
}
