// Stand-in for the Flutter engine's native interface (the engine, its Dart VM and its renderer are
// not here). It keeps the app's messages to Dart and its answers in plain lists, and lets a caller
// play the Dart side: send a message on a named channel and answer a message from the app.
// Messages cross it as plain Java objects; there is no native boundary to encode for.
// The engine parts handed to its setters are dropped: there is no native engine to hand them to.
package io.flutter.embedding.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterJNI {
    /** The app's side of the channel messages: set by the engine session. */
    public interface PlatformMessageHandler {
        void handleMessageFromDart(String channel, Object message, int replyId);

        void handlePlatformMessageResponse(int replyId, Object reply);
    }

    /** Each message the app sent to Dart: {channel, message, replyId}. */
    public final List<Object[]> sentToDart = new ArrayList<>();
    /** The app's answers to Dart's messages by reply id (a null answer means not implemented). */
    public final Map<Integer, Object> answers = new HashMap<>();
    public PlatformMessageHandler handler;
    public boolean attached;
    public int lastReplyId;

    public void setPlatformMessageHandler(PlatformMessageHandler handler) {
        this.handler = handler;
    }

    public boolean isAttached() {
        return attached;
    }

    public void attachToNative() {
        attached = true;
    }

    public void addEngineLifecycleListener(Object listener) {
    }

    public void setPlatformViewsController(Object controller) {
    }

    public void setPlatformViewsController2(Object controller) {
    }

    public void setLocalizationPlugin(Object plugin) {
    }

    public void setDeferredComponentManager(Object manager) {
    }

    public void setSettingsChannel(Object channel) {
    }

    /** The app sends a message to Dart; replyId 0 asks for no answer. */
    public void dispatchPlatformMessage(String channel, Object message, int replyId) {
        sentToDart.add(new Object[]{channel, message, replyId});
    }

    /** The app answers the Dart message with this reply id. */
    public void invokePlatformMessageResponseCallback(int replyId, Object reply) {
        answers.put(replyId, reply);
    }

    /** Dart's side: sends a message to the app and returns the id its answer comes under. */
    public int sendFromDart(String channel, Object message) {
        int replyId = ++lastReplyId;
        handler.handleMessageFromDart(channel, message, replyId);
        return replyId;
    }

    /** Dart's side: answers the app's message with this reply id. */
    public void replyFromDart(int replyId, Object reply) {
        handler.handlePlatformMessageResponse(replyId, reply);
    }
}
