package unnamed;

/** Receives Dart's answer to a message the app sent. */
public interface KeyEventCallback {
    void reply(Object message);
}
