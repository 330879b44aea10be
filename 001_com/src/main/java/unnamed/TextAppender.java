package unnamed;

/**
 * Appends a value to a message builder and returns the whole text.
 */
public final class TextAppender {
    private TextAppender() {
    }

    public static String appendTo(String value, StringBuilder builder) {
        return builder.append(value).toString();
    }
}
