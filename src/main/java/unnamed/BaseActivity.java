package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The Flutter host activity: builds the engine session at create, hands key events to Dart and
 * lets Android handle the ones Dart does not.
 */
public class BaseActivity extends Activity {
    public FlutterEngineSession engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngineSession(this, null, new PlatformViewsManager(), false, false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        engine.keyEventChannel.sendKeyEvent(event, new KeyEventResponder(this, event));
        return true;
    }

    public boolean dispatchToAndroid(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        FlutterEngineSession.engines.remove(engine.engineId);
        super.onDestroy();
    }
}
