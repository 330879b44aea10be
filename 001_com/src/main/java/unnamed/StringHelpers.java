package unnamed;

/**
 * String joins of the report and monitor log lines.
 */
public final class StringHelpers {
    private StringHelpers() {
    }

    /**
     * The three parts joined, e.g. the key of one stage of one device.
     */
    public static String appendThree(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    public static String concat(String first, String second, String third, String fourth) {
        return new StringBuilder(first).append(second).append(third).append(fourth).toString();
    }

    /**
     * Appends the text to the caller's builder and returns its whole content.
     */
    public static String appendAndBuild(String text, StringBuilder builder) {
        return builder.append(text).toString();
    }

    public static String appendErrorMessage(Exception exception, StringBuilder builder) {
        return builder.append(exception.getMessage()).toString();
    }
}
