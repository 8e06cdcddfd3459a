/*
 * Builds one Flutter engine session and wires it to the platform. The constructor registers the
 * session in a static map under a new id and picks up the app's assets. It creates or reuses a
 * FlutterJNI, builds a messenger and the message channels on it, and registers listeners,
 * controllers, localization and settings with the JNI. If the JNI is not already attached, it runs
 * the loader's initialization and then attaches to native code. Only after that does it create the
 * renderer and plugin host, send the current configuration and attach the package-info plugin, so
 * that order must be kept.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.util.HashMap;
import java.util.HashSet;

public final class FlutterEngineSession {
    /**
     * Maps engine id to session; in this file, entries are only ever added.
     */
    public static final HashMap engines = new HashMap<>();
    public static long nextEngineId = 1L;

    public final HashSet attachments;
    public final EngineListener listener = new EngineListener(this);

    public final long engineId;
    public final FlutterJNI flutterJNI;

    public final EngineMessenger messenger;
    public final EngineRegistry dartExecutor;

    public final PlatformViewsHost platformViewsHost;
    public final PlatformViewsManager platformViewsController;

    public final LocaleChannel contextChannel;
    public final KeyEventMessageChannel keyEventChannel;
    public final MouseChannel platformViewsChannel;
    public final SettingsMessageChannel settingsChannel;
    public final MouseChannel restorationChannel;
    public final MouseChannel mouseChannel;
    public final AccessibilityMessageChannel accessibilityChannel;
    public final LocaleChannel navigationChannel;
    public final TextInputMessageChannel lifecycleChannel;
    public final TextInputMessageChannel textInputChannel;
    public final SystemMessageChannel systemChannel;
    public final LocaleChannel systemUiController;
    public final PlatformMessageChannel platformChannel;
    public final LocalizationHelper localizationPlugin;
    public final FlutterRenderer renderer;
    public final PluginBindingHost plugins;

    public FlutterEngineSession(Context context, FlutterJNI existingJni, PlatformViewsManager pvc, boolean system, boolean accessible) {
        attachments = new HashSet();
        // Ids start at 1 and go up by one for each session made in this process.
        engineId = nextEngineId++;
        engines.put(engineId, this);

        AssetManager assets;
        // Assets come from a context built for this app's own package; if the package name cannot
        // be resolved, the given context's assets are used.
        try {
            String pkgName = context.getPackageName();
            Context pkgContext = context.createPackageContext(pkgName, 0);
            assets = pkgContext.getAssets();
        } catch (PackageManager.NameNotFoundException e) {
            assets = context.getAssets();
        }

        EngineRegistry shared = EngineRegistry.shared();
        // A caller-supplied JNI is reused, which lets a session sit on an engine that is already
        // attached.
        if (existingJni == null) {
            existingJni = new FlutterJNI();
        }
        flutterJNI = existingJni;

        messenger = new EngineMessenger(existingJni, assets, engineId);
        // The messenger's handler receives every platform message from the JNI, and each channel
        // below is built on this messenger.
        existingJni.setPlatformMessageHandler(messenger.handler);
        dartExecutor = new EngineRegistry(messenger, existingJni);
        new PluginChannel(messenger);
        platformChannel = new PlatformMessageChannel(messenger);
        LocaleChannel resourceChannel = new LocaleChannel(messenger, 10);
        systemChannel = new SystemMessageChannel(messenger);
        textInputChannel = new TextInputMessageChannel(messenger, 1);
        lifecycleChannel = new TextInputMessageChannel(messenger, 0);
        navigationChannel = new LocaleChannel(messenger, 15);

        PackageManager packageManager = context.getPackageManager();
        LocaleChannel packageInfoChannel = new LocaleChannel(messenger, packageManager);
        accessibilityChannel = new AccessibilityMessageChannel(messenger, accessible);

        mouseChannel = new MouseChannel(messenger, 11);

        restorationChannel = new MouseChannel(messenger, 14);
        settingsChannel = new SettingsMessageChannel(messenger);

        platformViewsChannel = new MouseChannel(messenger, 18);

        keyEventChannel = new KeyEventMessageChannel(messenger);

        contextChannel = new LocaleChannel(messenger, 22);

        LocalizationHelper localization = new LocalizationHelper(context, resourceChannel);
        localizationPlugin = localization;

        EngineLoader loader = shared.loader;

        // Loader initialization runs only for a JNI that is not yet attached; a reused attached
        // JNI skips it.
        if (!existingJni.isAttached()) {
            loader.startInitialization(context.getApplicationContext());
            loader.ensureInitialized(context, null);
        }

        // The host shares the controller's state object, and both are given the same JNI.
        PlatformViewsHost host = new PlatformViewsHost();
        host.state = pvc.state;
        host.jni = existingJni;

        pvc.jni = existingJni;

        // The listener, the platform-view controllers, localization and settings are registered
        // before attachToNative.
        existingJni.addEngineLifecycleListener(listener);

        existingJni.setPlatformViewsController(pvc);
        existingJni.setPlatformViewsController2(host);

        existingJni.setLocalizationPlugin(localization);

        existingJni.setDeferredComponentManager(null);

        existingJni.setSettingsChannel(settingsChannel);

        if (!existingJni.isAttached()) {
            // If attaching leaves the JNI unattached, construction fails; throw null raises a
            // NullPointerException if fail ever returns.
            existingJni.attachToNative();
            if (!existingJni.isAttached()) {
                EngineErrors.fail("FlutterEngine failed to attach to its native Object reference.");
                throw null;
            }
        }

        renderer = new FlutterRenderer(existingJni);
        platformViewsController = pvc;
        platformViewsHost = host;

        // This controller refers to both the platform views controller and the host built above.
        LocaleChannel controller = new LocaleChannel(16, false);
        controller.platformViewsController = pvc;
        controller.platformViewsHost = host;
        systemUiController = controller;

        // Plugins get the application context rather than the given one.
        plugins = new PluginBindingHost(context.getApplicationContext(), this, loader);

        Configuration configuration = context.getResources().getConfiguration();
        // The localization helper receives the current configuration once the engine is attached.
        localization.sendConfiguration(configuration);

        // System setup runs only when the caller asks for it.
        if (system) {
            SystemUtils.initSystem(this);
        }

        EngineUtils.register(context, this);

        // The package-info plugin is attached last, after the session is registered.
        PackageInfoSource packageInfoSource = new PackageInfoSource(packageInfoChannel);
        plugins.attach(packageInfoSource);
    }
}
