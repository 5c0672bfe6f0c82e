/*
 * Turns the bytes of a PdfReader into PDF tokens, one token per call of next(), which overwrites
 * the public fields type, value, bytes and offset each time. Whitespace and % comments are
 * skipped, and the first byte decides the kind of token. The reader is shared state: when a word
 * or name ends on a delimiter, the reader is stepped back one byte, so the following next() starts
 * exactly on that delimiter.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;

/**
 * Splits PDF syntax into tokens, reading the reader directly so that the reader stands right after
 * the last token. {@link #type} is -1 at the end, -3 for a word (number or keyword), '/' for a name,
 * '(' for a literal string (its bytes in {@link #bytes}), '&lt;' for a hex string, '[', ']', '{',
 * '}', or {@link #DICT_OPEN} / {@link #DICT_CLOSE}; {@link #value} holds the token's text.
 */
public class PdfTokenizer {
    /**
     * Negative so they cannot collide with a byte value, which next() stores as type unchanged for
     * single-character tokens.
     */
    public static final int DICT_OPEN = -4;
    public static final int DICT_CLOSE = -5;
    /**
     * '%' is listed so that a comment written straight after a word is not read as part of it.
     */
    private static final String DELIMITERS = "()<>[]{}/%";

    private final PdfReader reader;
    public int type;
    public String value;
    public byte[] bytes;
    /** position of the token's first byte */
    public int offset;

    public PdfTokenizer(PdfReader reader) {
        this.reader = reader;
    }

    private static boolean isWhitespace(int c) {
        // The six PDF whitespace bytes: NUL, tab, line feed, form feed, carriage return and space.
        return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
    }

    private void unread() {
        reader.seek(reader.getPosition() - 1);
    }

    public void next() throws ParseException {
        int c = reader.read();
        // A comment runs up to a line break, and that break is whitespace, so the same loop skips
        // it; end of input (-1) ends the loop.
        while (isWhitespace(c) || c == '%') {
            if (c == '%') {
                while (c != -1 && c != '\n' && c != '\r') c = reader.read();
            }
            else {
                c = reader.read();
            }
        }
        offset = reader.getPosition() - 1;
        // Cleared for every token, so a caller never sees the text or bytes of the token before.
        value = null;
        bytes = null;
        type = c;
        switch (c) {
            case -1:
                return;
            case '[': case ']': case '{': case '}':
                value = String.valueOf((char) c);
                return;
            case '/':
                value = decodeName(readRegular(new StringBuilder()));
                return;
            case '(':
                bytes = readLiteral();
                return;
            case '<':
                // One byte of lookahead tells a dictionary opener << apart from a hex string; for
                // a hex string that byte is put back.
                if (reader.read() == '<') {
                    type = DICT_OPEN;
                    value = "<<";
                    return;
                }
                unread();
                StringBuilder hex = new StringBuilder();
                // The hex digits are kept as read, with any whitespace, and are not decoded; the
                // closing '>' is consumed.
                for (c = reader.read(); c != '>'; c = reader.read()) {
                    if (c == -1) throw new ParseException("Unterminated hex string", offset);
                    hex.append((char) c);
                }
                value = hex.toString();
                return;
            case '>':
                if (reader.read() != '>') throw new ParseException("Lone '>'", offset);
                type = DICT_CLOSE;
                value = ">>";
                return;
            case ')':
                throw new ParseException("Unbalanced ')'", offset);
            default:
                type = -3;
                // Any other byte starts a word, such as 12, obj or true, which runs up to the next
                // whitespace or delimiter.
                value = readRegular(new StringBuilder().append((char) c));
        }
    }

    private String readRegular(StringBuilder b) {
        for (int c = reader.read(); c != -1; c = reader.read()) {
            // The byte that ends the run belongs to the next token, so it is put back; for
            // /Type/Page this returns Type, with the reader on the second slash.
            if (isWhitespace(c) || DELIMITERS.indexOf(c) >= 0) {
                unread();
                break;
            }
            b.append((char) c);
        }
        return b.toString();
    }

    /**
     * Name characters may be written as #xx.
     */
    private static String decodeName(String name) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // A # needs two characters after it to count as an escape, so A#20B gives "A B"; a #
            // nearer the end is kept, and non-hex digits make parseInt throw
            // NumberFormatException.
            if (c == '#' && i + 2 < name.length()) {
                b.append((char) Integer.parseInt(name.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private byte[] readLiteral() throws ParseException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Unescaped parentheses nest, so (a(b)c) yields the bytes a(b)c; only a ')' that brings
        // depth to zero ends the string.
        int depth = 1;
        while (true) {
            int c = reader.read();
            if (c == -1) throw new ParseException("Unterminated string", offset);
            if (c == '(') {
                depth++;
            }
            else if (c == ')' && --depth == 0) {
                return out.toByteArray();
            }
            else if (c == '\\') {
                c = reader.read();
                // An escape letter maps to its control byte; any other escaped byte, such as \( or
                // \\, falls through and is written as itself.
                int i = "nrtbf".indexOf(c);
                if (i >= 0) {
                    c = "\n\r\t\b\f".charAt(i);
                }
                else if (c >= '0' && c <= '7') {
                    int code = c - '0';
                    // Up to three octal digits form one byte, so \101 gives 65; a following
                    // non-digit is put back, and & 0xff cuts \777 (511) down to 255.
                    for (int n = 1; n < 3; n++) {
                        c = reader.read();
                        if (c < '0' || c > '7') {
                            unread();
                            break;
                        }
                        code = code * 8 + c - '0';
                    }
                    c = code & 0xff;
                }
                else if (c == '\r' || c == '\n') {
                    // a line break after the backslash continues the line
                    if (c == '\r' && reader.read() != '\n') unread();
                    continue;
                }
            }
            out.write(c);
        }
    }

    /**
     * Ends the use of the tokenizer; the reader stays where the last token ended.
     */
    public void close() {
    }
}
