package util;

/**
 * Builds an error message: the context text followed by the cause.
 */
public final class MessageFormatter {
    private MessageFormatter() { }

    public static String format(String prefix, Object cause) {
        // Adds no separator, so the prefix must end with one. A null prefix or cause shows as
        // "null".
        return prefix + cause;
    }
}
