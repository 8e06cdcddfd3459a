/*
 * Keeps the context, engine session and loader used to bind plugins; attach only adds the plugin
 * to the session's attachments and does no other setup.
 */
package unnamed;

import android.content.Context;

/** Attaches plugins to an engine session. */
public final class PluginBindingHost {
    public final Context context;
    public final FlutterEngineSession session;
    public final EngineLoader loader;

    public PluginBindingHost(Context context, FlutterEngineSession session, EngineLoader loader) {
        this.context = context;
        this.session = session;
        this.loader = loader;
    }

    public void attach(Object plugin) {
        session.attachments.add(plugin);
    }
}
