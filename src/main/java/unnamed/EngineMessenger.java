package unnamed;

import android.content.res.AssetManager;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.HashMap;

/**
 * Carries the engine's channel messages. As the JNI's platform message handler it hands Dart's
 * messages to the channel registered under their name and Dart's answers to the callback waiting
 * for them; it sends the app's messages and answers through the JNI.
 */
public final class EngineMessenger implements FlutterJNI.PlatformMessageHandler {
    public final FlutterJNI jni;
    public final AssetManager assets;
    public final long engineId;
    public final FlutterJNI.PlatformMessageHandler handler = this;
    public final HashMap<String, ControlChannel> channels = new HashMap<>();
    public final HashMap<Integer, KeyEventCallback> pendingReplies = new HashMap<>();
    public int nextReplyId = 1;

    public EngineMessenger(FlutterJNI jni, AssetManager assets, long engineId) {
        this.jni = jni;
        this.assets = assets;
        this.engineId = engineId;
    }

    /** Sends a message to Dart; callback, when given, gets Dart's answer. */
    public void send(String channel, Object message, KeyEventCallback callback) {
        int replyId = 0;
        if (callback != null) {
            replyId = nextReplyId++;
            pendingReplies.put(replyId, callback);
        }
        jni.dispatchPlatformMessage(channel, message, replyId);
    }

    @Override
    public void handleMessageFromDart(String channel, Object message, int replyId) {
        ControlChannel target = channels.get(channel);
        // A message on a channel nobody handles is answered as not implemented.
        if (target == null) {
            jni.invokePlatformMessageResponseCallback(replyId, null);
            return;
        }
        target.onMessage(message, new ResultCallback(this, replyId));
    }

    @Override
    public void handlePlatformMessageResponse(int replyId, Object reply) {
        KeyEventCallback callback = pendingReplies.remove(replyId);
        if (callback != null) {
            callback.reply(reply);
        }
    }
}
