package unnamed;

import net.ixvano.app.MainActivity;

/**
 * The microphone event channel's sink: Dart's "listen" makes it the activity's microphoneSink and
 * "cancel" clears it; each captured frame goes to Dart as bytes.
 */
public final class MicrophoneSink implements ChannelCallHandler {
    public final MainActivity activity;
    public final EngineMessenger messenger;
    public final String name;

    public MicrophoneSink(MainActivity activity, EngineMessenger messenger, String name) {
        this.activity = activity;
        this.messenger = messenger;
        this.name = name;
    }

    @Override
    public void handleMethodCall(MethodCall call, ResultCallback result) {
        if ("listen".equals(call.method)) {
            activity.microphoneSink = this;
        } else if ("cancel".equals(call.method)) {
            activity.microphoneSink = null;
        } else {
            result.notImplemented();
            return;
        }
        result.success(null);
    }

    public void success(Object event) {
        messenger.send(name, event, null);
    }
}
