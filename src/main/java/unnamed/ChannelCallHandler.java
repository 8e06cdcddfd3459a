package unnamed;

/** Answers the method calls that Dart makes on a ControlChannel. */
public interface ChannelCallHandler {
    void handleMethodCall(MethodCall call, ResultCallback result);
}
