/*
 * Holds the shared UTF-8 charset that PrinterSession.toBytes uses to encode strings.
 */
package sellania.printer.canon.encoding;

/**
 * Charset constants.
 */
public final class Charsets {
    public static final java.nio.charset.Charset UTF8 = java.nio.charset.Charset.forName("UTF-8");
}
