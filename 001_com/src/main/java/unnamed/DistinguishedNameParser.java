package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * A utility class that parses and returns information from an X500 Distinguished
 * Name in RFC 2253 form.
 */
public final class DistinguishedNameParser {
    /**
     * The original DN.
     */
    private final String dn;
    /**
     * The length of the original DN ({@code dn.length()}).
     */
    private final int dnLength;
    /**
     * The current position in the parsing process; incremented as the DN
     * is traversed.
     */
    private int cursor;
    /**
     * The current position in the parser buffer, used to track the start
     * of a token.
     */
    private int tokenStart;
    /**
     * The current position in the parser buffer, used both internally for
     * tracking an intermediate variable and for the end of the gathered
     * token before it is collected and converted into the return value.
     */
    private int tokenEnd;
    /**
     * The start of the trailing space in the parser buffer.
     */
    private int trailingSpaceStart;
    /**
     * A scratch buffer for parsed tokens, filled with the characters of
     * {@code dn}.
     */
    private char[] chars;

    /**
     * The name is taken in RFC 2253 form, so values arrive with that format's quoting and
     * backslash escapes, which the parser below undoes.
     */
    public DistinguishedNameParser(X500Principal principal) {
        dn = principal.getName("RFC2253");
        dnLength = dn.length();
    }

    /**
     * Returns a character constructed from the next 2 characters in the DN,
     * interpreted as hexadecimal digits.
     */
    private int parseHexPair(int start) {
        // Reads chars[start] and chars[start + 1]. Either digit may be upper or lower case; for
        // example "4A" gives 4 * 16 + 10 = 74, so the result is always 0 to 255. A missing second
        // digit or a non-hex character throws.
        int position = start + 1;
        if (position >= dnLength) {
            throw new IllegalStateException("Malformed DN: " + dn);
        }
        int b1, b2;
        char c = chars[start];
        if (c >= '0' && c <= '9') {
            b1 = c - '0';
        } else if (c >= 'a' && c <= 'f') {
            b1 = c - 'a' + 10;
        } else if (c >= 'A' && c <= 'F') {
            b1 = c - 'A' + 10;
        } else {
            throw new IllegalStateException("Malformed DN: " + dn);
        }
        c = chars[position];
        if (c >= '0' && c <= '9') {
            b2 = c - '0';
        } else if (c >= 'a' && c <= 'f') {
            b2 = c - 'a' + 10;
        } else if (c >= 'A' && c <= 'F') {
            b2 = c - 'A' + 10;
        } else {
            throw new IllegalStateException("Malformed DN: " + dn);
        }
        return (b1 << 4) + b2;
    }

    /**
     * Parses keyword starting in {@link #cursor}. Returns a string descriptor of
     * the keyword. {@link #cursor} is set to the index in the buffer of the
     * next character after the keyword.
     */
    private String readKeyword() {
        while ((cursor < dnLength) && (chars[cursor] == ' ')) {
            cursor++;
        }
        // A DN that is empty or holds only spaces from here on yields null; the caller decides
        // whether that is an error.
        if (cursor == dnLength) {
            // empty keyword, return null
            return null;
        }
        tokenStart = cursor;
        // The first character is taken unchecked, so a keyword always has at least one character.
        cursor++;
        while (cursor < dnLength && // not end of DN
                chars[cursor] != '=' && chars[cursor] != ' ') {
            cursor++;
        }
        // A keyword with no '=' after it throws, e.g. "CN" alone.
        if (cursor >= dnLength) {
            throw new IllegalStateException(
                    "Unexpected end of DN: " + dn);
        }
        tokenEnd = cursor;
        // Spaces between keyword and '=' are allowed, so "CN = x" parses; tokenEnd already marks
        // the keyword's end, excluding them.
        if (chars[cursor] == ' ') {
            while ((cursor < dnLength) && (chars[cursor] == ' ')) {
                cursor++;
            }
            if ((chars[cursor] != '=') || (cursor == dnLength)) {
                throw new IllegalStateException(
                        "Unexpected end of DN: " + dn);
            }
        }

        cursor++; // skip '='
        // Cursor ends on the first character of the value, or at dnLength when the value is empty
        // at the end of the DN.
        while ((cursor < dnLength) && (chars[cursor] == ' ')) {
            cursor++;
        }
        int finalChar = tokenEnd;
        if ((finalChar - tokenStart > 4)
                && (chars[tokenStart + 3] == '.')
                && (chars[tokenStart] == 'O' || chars[tokenStart] == 'o')
                && (chars[tokenStart + 1] == 'I' || chars[tokenStart + 1] == 'i')
                && (chars[tokenStart + 2] == 'D' || chars[tokenStart + 2] == 'd')) {
            tokenStart += 4; // ignore oid prefix
        }
        return new String(chars, tokenStart, finalChar - tokenStart);
    }

    /**
     * Parses a hexadecimal digit pair, interprets the pair as an escaped UTF-8
     * character, and returns the decoded character.
     *
     * @return a fallback placeholder if there was an illegal sequence of UTF-8 encoded bytes.
     */
    private char readEscapedChar() {
        // On entry cursor is on the backslash; this moves it to the escaped character. A backslash
        // that ends the DN throws.
        cursor++;
        if (cursor == dnLength) {
            throw new IllegalStateException("Unexpected end of DN: " + dn);
        }

        // A backslash before one of these yields the character itself; cursor is left on it and
        // the caller advances past it.
        switch (chars[cursor]) {
            case '"':
            case '\\':
            case ',':
            case '=':
            case '+':
            case '<':
            case '>':
            case ';':
            case ' ':
            case '*':
            case '%':
            case '_':
            case '#':
                return chars[cursor];
            default:
                // hexadecimal escapes
                int b1 = parseHexPair(cursor);
                // Cursor is left on the second digit of the last pair read, so the caller's single
                // increment moves past the whole escape.
                cursor++;
                if (b1 < 0x80) {
                    // 1 byte character
                    return (char) b1;
                }
                // Bytes 0x80 to 0xBF are continuation bytes and those above 0xF7 are not UTF-8
                // lead bytes, so the escape decodes to '?'.
                if (b1 < 0xC0 || b1 > 0xF7) {
                    // Illegal UTF-8 byte sequence.
                    return '?';
                }

                // 2, 3 or 4 bytes
                // Decode UTF-8. Multi-byte characters are escaped as a
                // sequence of hex pairs.
                int b2, b3;
                int count;
                int b;
                // The lead byte gives how many continuation bytes follow and which of its low bits
                // carry the value.
                if (b1 <= 0xDF) {
                    // 2 byte character (11 bits)
                    count = 1;
                    b = b1 & 0x1F;
                } else if (b1 <= 0xEF) {
                    // 3 byte character (16 bits)
                    count = 2;
                    b = b1 & 0xF;
                } else {
                    // 4 byte character (21 bits)
                    count = 3;
                    b = b1 & 0x7;
                }
                for (int i = 0; i < count; i++) {
                    cursor++;
                    // Each continuation byte must be another backslash-hex pair right after the
                    // previous one; anything else gives '?'.
                    if (cursor == dnLength || chars[cursor] != '\\') {
                        // Illegal UTF-8 byte sequence.
                        return '?';
                    }
                    cursor++;
                    b2 = parseHexPair(cursor);
                    cursor++;
                    // Continuation bytes must have the form 10xxxxxx.
                    if ((b2 & 0xC0) != 0x80) {
                        return '?';
                    }
                    // Six bits per continuation byte are appended; for example "\C3\A9" gives
                    // (0x03 << 6) + 0x29 = 0xE9, 'é'.
                    b = (b << 6) + (b2 & 0x3F);
                }
                return (char) b;
        }
    }

    /**
     * Returns the value(s) for common name (CN) attribute in this DN.
     * If the common name attribute can be found, a {@link List} of
     * strings, one per common name in the order they occur in the distinguished name, is
     * returned, otherwise an empty {@link List} is returned.
     *
     * @return a {@code List} containing strings for common name.
     */
    public final List getCommonNames() {
        // All cursor state is reset, so the method can be called again on the same parser.
        cursor = 0;
        tokenStart = 0;
        tokenEnd = 0;
        trailingSpaceStart = 0;
        // chars is copied afresh from dn on each call because decoded values are written back into
        // it in place.
        chars = dn.toCharArray();
        // The shared empty list stands until the first CN value, when a new ArrayList replaces it;
        // with no CN the caller gets the immutable empty list.
        List commonNames = Collections.emptyList();
        // An empty DN yields the empty list rather than an error.
        String attType = readKeyword();
        if (attType == null) {
            return commonNames;
        }

        doParse:
        while (true) {
            // get the token between '=' and (',' | ';' | '+') skipping white space
            String value;
            // A keyword whose '=' ends the DN adds no value, whereas "CN=,O=x" adds an empty
            // string.
            if (cursor >= dnLength) {
                // nothing follows the keyword
                break doParse;
            } else {
                switch (chars[cursor]) {
                    case ',':
                    case ';':
                    case '+':
                        value = "";
                        break;
                    case '"':
                        // quoted attribute value
                        TOP:
                        for (cursor++, tokenStart = cursor, tokenEnd = cursor; ; ) {
                            // An unterminated quote throws.
                            if (cursor == dnLength) {
                                throw new IllegalStateException(
                                        "Unexpected end of DN: " + dn);
                            }
                            char peekChar = chars[cursor];

                            switch (peekChar) {
                                case '"':
                                    break TOP; // exit: we're done
                                case '\\':
                                    chars[tokenEnd] = readEscapedChar();
                                    break;
                                default:
                                    chars[tokenEnd] = peekChar;
                                    break;
                            }
                            cursor++;
                            tokenEnd++;
                        }
                        // skip quotation mark
                        cursor++;
                        // skip white space
                        while ((cursor < dnLength) && (chars[cursor] == ' ')) {
                            cursor++;
                        }
                        // Spaces inside the quotes are kept; only those after the closing quote
                        // are skipped.
                        value = new String(chars, tokenStart, tokenEnd - tokenStart);
                        break;
                    case '#':
                    {
                        // BER encoding, f.e. #CAFE
                        if (cursor + 4 >= dnLength) { // encoding shorter than 5 chars
                            throw new IllegalStateException(
                                    "Unexpected end of DN: " + dn);
                        }

                        // there is BER encoding
                        tokenStart = cursor;
                        TOP:
                        for (cursor++; ; ) {
                            if (cursor == dnLength) {
                                tokenEnd = cursor;
                                break TOP; // our encoding is the last in the DN
                            }
                            switch (chars[cursor]) {
                                case ';':
                                case ',':
                                case '+':
                                    tokenEnd = cursor;
                                    break TOP;
                                // A space ends the hex string; following spaces are skipped so
                                // cursor lands on what comes next.
                                case ' ':
                                    // white space
                                    tokenEnd = cursor;
                                    cursor++;
                                    while ((cursor < dnLength) && chars[cursor] == ' ') {
                                        cursor++;
                                    }
                                    break TOP;
                                case 'A':
                                case 'B':
                                case 'C':
                                case 'D':
                                case 'E':
                                case 'F':
                                    // turn an uppercase hex character into lowercase
                                    chars[cursor] = (char) (chars[cursor] + 32);
                                default:
                                    cursor++;
                                    break;
                            }
                        }

                        // BER format, f.e. #CAFE
                        int hexLen = tokenEnd - tokenStart;
                        // hexLen counts the '#', so a valid form has odd length; "#CAFE" gives 5,
                        // i.e. 2 bytes.
                        if ((hexLen < 5) || ((hexLen & 1) == 0)) {
                            throw new IllegalStateException(
                                    "Unexpected end of DN: " + dn);
                        }
                        final byte[] encoded = new byte[hexLen / 2];

                        int p = tokenStart + 1;
                        // the decoded bytes only validate the hex digits
                        for (int i = 0; i < encoded.length; p += 2, i++) {
                            // Decoding only checks the digits; parseHexPair throws on any non-hex
                            // character.
                            encoded[i] = (byte) parseHexPair(p);
                        }
                        // The value keeps the '#' and the lowercased digits, e.g. "#CAFE" becomes
                        // "#cafe".
                        final String hexForm = new String(chars, tokenStart, hexLen);
                        value = hexForm;
                        break;
                    }
                    default:
                    {
                        // default string (the form until ',' | ';' | '+')
                        tokenStart = cursor;
                        tokenEnd = cursor;
                        TOP:
                        for (; ; ) { // scanning the token
                            if (cursor >= dnLength) {
                                // DN is over: we're done
                                value = new String(chars, tokenStart, tokenEnd - tokenStart);
                                break TOP;
                            }
                            switch (chars[cursor]) {
                                case '+':
                                case ',':
                                case ';':
                                    // separator found:
                                    // we're done
                                    value = new String(chars, tokenStart, tokenEnd - tokenStart);
                                    break TOP;
                                case ' ':
                                    // spaces found: we need to lookahead to
                                    // decide whether to trim them or not
                                    trailingSpaceStart = tokenEnd;
                                    cursor++;
                                    chars[tokenEnd++] = ' ';

                                    while (cursor < dnLength && (chars[cursor] == ' ')) {
                                        chars[tokenEnd++] = ' ';
                                        cursor++;
                                    }

                                    // Trailing spaces are dropped; otherwise the loop continues
                                    // past the bottom increment, since cursor already sits on the
                                    // next character.
                                    if (cursor == dnLength || chars[cursor] == ',' ||
                                            chars[cursor] == '+' || chars[cursor] == ';') {
                                        // trailing spaces are trimmed from the value
                                        value = new String(chars,
                                                tokenStart,
                                                trailingSpaceStart - tokenStart);
                                        break TOP;
                                    }
                                    // inner spaces are kept; resume from the next
                                    // significant character
                                    continue TOP;
                                case '\\':
                                    // An escaped space comes through here, not the space case, so
                                    // it is never trimmed.
                                    chars[tokenEnd++] = readEscapedChar();
                                    break;
                                default:
                                    // just parse the next character
                                    chars[tokenEnd++] = chars[cursor];
                                    break;
                            }
                            cursor++;
                        }
                    }
                }
            }

            if ("cn".equalsIgnoreCase(attType)) {
                if (commonNames.isEmpty()) {
                    commonNames = new ArrayList<>();
                }
                commonNames.add(value);
            }

            if (cursor >= dnLength) {
                // the end of the DN
                break doParse;
            }
            // After a value only a separator may follow; '+' is handled like ',' and ';'.
            switch (chars[cursor]) {
                case ',':
                case ';':
                case '+':
                    cursor++;
                    attType = readKeyword();
                    // A separator with no keyword after it, such as a trailing comma, throws.
                    if (attType == null) {
                        throw new IllegalStateException("Malformed DN: " + dn);
                    }
                    continue doParse;
                default:
                    throw new IllegalStateException("Malformed DN: " + dn);
            }
        }
        return commonNames;
    }

}
