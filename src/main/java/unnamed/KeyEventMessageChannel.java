/*
 * Encodes each key event as a JSON object and sends it on the flutter/keyevent channel, with the
 * responder waiting in the reply callback chain for Dart's answer.
 */
package unnamed;

import android.view.KeyEvent;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends key events to Dart as JSON; Dart's answer tells the responder whether it handled one. */
public final class KeyEventMessageChannel {
    public final EngineMessenger messenger;

    public KeyEventMessageChannel(EngineMessenger messenger) {
        this.messenger = messenger;
    }

    public void sendKeyEvent(KeyEvent event, KeyEventResponder responder) {
        JSONObject message = new JSONObject();
        try {
            // Any action other than ACTION_UP, including ACTION_MULTIPLE, is sent as keydown.
            message.put("type", event.getAction() == KeyEvent.ACTION_UP ? "keyup" : "keydown");
            message.put("keymap", "android");
            message.put("keyCode", event.getKeyCode());
            message.put("scanCode", event.getScanCode());
            message.put("metaState", event.getMetaState());
            // getUnicodeChar returns 0 for keys that produce no character.
            message.put("codePoint", event.getUnicodeChar());
            message.put("repeatCount", event.getRepeatCount());
        } catch (JSONException e) {
            // These puts use non-null names and int values, so a failure is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        messenger.send("flutter/keyevent", message, new LinkChannelHandler(new LinkChannelHandler(responder)));
    }
}
