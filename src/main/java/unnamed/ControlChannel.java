package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * A method channel. A method call crosses it as the list [method, arguments]; the answer as
 * [value] for a success, [code, message, details] for an error and null when not implemented.
 */
public final class ControlChannel {
    public final EngineMessenger messenger;
    public final String name;
    public final ChannelCallHandler handler;

    public ControlChannel(EngineMessenger messenger, String name, ChannelCallHandler handler) {
        this.messenger = messenger;
        this.name = name;
        this.handler = handler;
        messenger.channels.put(name, this);
    }

    public void invokeMethod(String method, Object args, KeyEventCallback callback) {
        messenger.send(name, Arrays.asList(method, args), callback);
    }

    public void onMessage(Object message, ResultCallback result) {
        List<?> call = (List<?>) message;
        handler.handleMethodCall(new MethodCall((String) call.get(0), call.get(1)), result);
    }
}
