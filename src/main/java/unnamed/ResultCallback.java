package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

/**
 * The answer to one call from Dart. A success given off the main thread is posted to it as
 * TaskRunnable kind 0, which hands it to delegate, this callback itself.
 */
public final class ResultCallback {
    public final EngineMessenger messenger;
    public final int replyId;
    public final ResultCallback delegate = this;

    public ResultCallback(EngineMessenger messenger, int replyId) {
        this.messenger = messenger;
        this.replyId = replyId;
    }

    public void success(Object value) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new TaskRunnable(0, this, value));
            return;
        }
        messenger.jni.invokePlatformMessageResponseCallback(replyId, Collections.singletonList(value));
    }

    public void error(String code, String message, Object details) {
        messenger.jni.invokePlatformMessageResponseCallback(replyId, Arrays.asList(code, message, details));
    }

    public void notImplemented() {
        messenger.jni.invokePlatformMessageResponseCallback(replyId, null);
    }

    public void complete(boolean value) {
        success(Boolean.valueOf(value));
    }
}
