/*
 * Messages are built by concatenating strings: field escapes &, < and >, and omits any element
 * whose value is null. Replies are read with regular expressions rather than an XML parser. value
 * takes the text of the first matching element and unescapes it, and number parses it in the given
 * radix. intValue turns a missing or bad number into 0, so the parse methods degrade to defaults
 * instead of failing.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.command.setup;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds and reads the NCC set-up messages that NccSetupExecutor posts to the printer: UTF-8 XML,
 * one {@code <ncc>} element with the command number, the version in hex and the command's fields.
 * A reply carries the command it answers and a version (the printer's for command 0, else 0);
 * access points come as {@code <ap>} elements.
 */
public class NccParserUtil {

    /**
     * DOTALL lets one entry span lines, and the reluctant .*? stops at the first </ap>, giving one
     * match per element.
     */
    private static final Pattern AP = Pattern.compile("<ap>(.*?)</ap>", Pattern.DOTALL);

    /**
     * A bare command with no fields.
     */
    public byte[] makeNcc(int command, int version) {
        return build(command, version, "");
    }

    public byte[] makeData(int command, int version, int state) {
        return build(command, version, field("state", Integer.toString(state)));
    }

    public byte[] makeNccAPInfo(int command, int version, ApInfo ap, PrinterApInfo printerAp) {
        // printerAp supplies only the interface name. A null ssid, bssid or password drops that
        // element.
        return build(command, version, field("interface", printerAp.interfaceName)
                + field("ssid", ap.ssid)
                + field("bssid", ap.bssid)
                + field("channel", Integer.toString(ap.channel))
                + field("auth", Integer.toString(NccSetupExecutor.toProtocolAuth(ap.authMethod)))
                + field("encryption", Integer.toString(ap.encryption))
                + field("password", ap.password));
    }

    public byte[] makeNccPrinterAP(int command, int version, PrinterApInfo ap) {
        return build(command, version, field("interface", ap.interfaceName)
                + field("ssid", ap.ssid)
                + field("auth", Integer.toString(NccSetupExecutor.toProtocolAuth(ap.authMethod)))
                + field("password", ap.password)
                + field("proxy", ap.isProxyOn ? "1" : "0"));
    }

    /** Protocol 0 is the first form of the set-up page, 1 the second (versions 0x110 on). */
    public String makeUri(int command, int protocol) {
        // For example, makeUri(3, 1) gives "/ncc/v2/setup.cgi?cmd=3".
        return (protocol == 0 ? "/ncc/setup.cgi" : "/ncc/v2/setup.cgi") + "?cmd=" + command;
    }

    /** The command and version of a reply, or null when it is not an NCC reply. */
    public NccResponse parser(int command, byte[] response) {
        // A null response gives null text, so both values are null and the method returns null.
        final String xml = text(response);
        final Integer replyCommand = number(value(xml, "command"), 10);
        // The command is read as decimal and the version as hex, so a version of "110" gives 0x110
        // (272).
        final Integer replyVersion = number(value(xml, "version"), 16);
        if (replyCommand == null || replyVersion == null) {
            return null;
        }
        return new NccResponse(replyCommand, replyVersion);
    }

    /**
     * A null reply or one without <ap> elements gives an empty array, never null.
     */
    public ApInfo[] parserAPresult(int command, byte[] response) {
        final List<ApInfo> list = new ArrayList<>();
        final String xml = text(response);
        if (xml != null) {
            final Matcher matcher = AP.matcher(xml);
            while (matcher.find()) {
                final String item = matcher.group(1);
                final ApInfo ap = new ApInfo();
                ap.ssid = value(item, "ssid");
                ap.bssid = value(item, "bssid");
                ap.channel = intValue(item, "channel");
                ap.authMethod = toAppAuth(intValue(item, "auth"));
                ap.encryption = intValue(item, "encryption");
                list.add(ap);
            }
        }
        return list.toArray(new ApInfo[0]);
    }

    /**
     * Missing elements, or a null response, leave null strings, auth 0 and proxy off.
     */
    public PrinterApInfo parserPrinterAPResult(int version, byte[] response) {
        final String xml = text(response);
        final PrinterApInfo ap = new PrinterApInfo();
        ap.set(value(xml, "interface"), value(xml, "bssid"), value(xml, "ssid"), value(xml, "key"),
                toAppAuth(intValue(xml, "auth")), value(xml, "password"));
        // Only the text "1", after trimming, turns the proxy on.
        ap.isProxyOn = intValue(xml, "proxy") == 1;
        return ap;
    }

    // protocol auth value -> app auth value, the reverse of NccSetupExecutor.toProtocolAuth
    private static int toAppAuth(int authMethodProtocol) {
        // 1 gives 16, 2 gives 32, 3 gives 64, and anything else gives 0.
        return 1 <= authMethodProtocol && authMethodProtocol <= 3 ? 8 << authMethodProtocol : 0;
    }

    private static byte[] build(int command, int version, String fields) {
        // The version is written in lower-case hex without a prefix, e.g. 0x110 as "110", which
        // matches how parser reads it.
        final String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><ncc>"
                + field("command", Integer.toString(command))
                + field("version", Integer.toHexString(version))
                + fields + "</ncc>";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private static String field(String name, String value) {
        if (value == null) {
            return "";
        }
        // & is replaced first, so the & of the later &lt; and &gt; is not escaped again.
        final String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }

    private static String text(byte[] response) {
        return response == null ? null : new String(response, StandardCharsets.UTF_8);
    }

    private static String value(String xml, String name) {
        if (xml == null) {
            return null;
        }
        // [^<]* matches only text without nested tags, and the first match wins when a name
        // repeats.
        final Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        if (!matcher.find()) {
            return null;
        }
        // &amp; is undone last, so "&amp;lt;" becomes "&lt;" rather than "<", which reverses
        // field.
        return matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static Integer number(String value, int radix) {
        if (value == null) {
            return null;
        }
        try {
            // Surrounding whitespace is allowed, and text that is not a number or is out of range
            // gives null.
            return Integer.parseInt(value.trim(), radix);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int intValue(String xml, String name) {
        final Integer number = number(value(xml, name), 10);
        return number == null ? 0 : number;
    }
}
