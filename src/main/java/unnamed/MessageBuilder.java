package unnamed;

public final class MessageBuilder {
    public static String concat(String text, int value) {
        return text + value;
    }
}
