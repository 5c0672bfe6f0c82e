/*
 * Provides a single-byte Charset for PDFDocEncoding that is built on one 256-entry table from byte
 * code to char. The decoder looks each byte up in the table, and the encoder and encode(char)
 * search the same table for the char. Both directions therefore share one mapping.
 */
package welroren.secsignersigg;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * PDFDocEncoding, the PDF's own encoding of text strings without byte order mark: Latin-1 but for
 * the codes 18-1F and 80-A0.
 */
public class PdfDocCharset extends Charset implements CharEncoder {
    private static final char[] CHARS = new char[256];
    static {
        // Every code starts as its own Latin-1 character, and the two ranges below then overwrite
        // the codes that differ.
        for (int i = 0; i < 256; i++) CHARS[i] = (char) i;
        "\u02d8\u02c7\u02c6\u02d9\u02dd\u02db\u02da\u02dc".getChars(0, 8, CHARS, 0x18);
        ("\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044\u2039\u203a\u2212\u2030\u201e\u201c\u201d\u2018"
                + "\u2019\u201a\u2122\ufb01\ufb02\u0141\u0152\u0160\u0178\u017d\u0131\u0142\u0153\u0161\u017e\u009f\u20ac")
                .getChars(0, 33, CHARS, 0x80);
    }

    public PdfDocCharset() {
        super("PDFDocEncoding", null);
    }

    /**
     * @return the code of the character, or that of '?' if it has none.
     */
    public int encode(char c) {
        // A linear search over all 256 codes; if a char appears at two codes, the lower code wins.
        for (int i = 0; i < 256; i++) {
            if (CHARS[i] == c) return i;
        }
        // Unmappable chars become '?' rather than an error, so the encoder never reports a
        // malformed or unmappable result.
        return '?';
    }

    public boolean contains(Charset charset) {
        return charset instanceof PdfDocCharset;
    }

    public CharsetDecoder newDecoder() {
        return new CharsetDecoder(this, 1, 1) {
            protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
                while (in.hasRemaining()) {
                    if (!out.hasRemaining()) return CoderResult.OVERFLOW;
                    // The mask turns the signed byte into an index from 0 to 255.
                    out.put(CHARS[in.get() & 0xff]);
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }

    public CharsetEncoder newEncoder() {
        return new CharsetEncoder(this, 1, 1) {
            protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
                while (in.hasRemaining()) {
                    if (!out.hasRemaining()) return CoderResult.OVERFLOW;
                    out.put((byte) PdfDocCharset.this.encode(in.get()));
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }
}
