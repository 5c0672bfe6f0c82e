/*
 * Keeps a PDF string as raw bytes and produces Java text only when asked. decodeText chooses the
 * charset from any byte order mark and can re-decode with a charset the caller names. writeTo
 * always emits the bytes in hex form, whatever hexEncoded says. equals compares bytes, while the
 * text matchers compare the decoded text.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * This represents a PDF String object type, held as a byte array. A leading byte order mark selects UTF-32,
 * UTF-16 or UTF-8 decoding; all other bytes are decoded with the PDF document charset.
 */
public class PdfString extends PdfBaseObject implements PdfValue {
    private byte[] bytes;
    protected boolean hexEncoded;
    private String text;

    /**
     * Writes each character, or the code the encoder gives for it, as lowercase hex padded with
     * zeros to 2 or 4 digits. For example, "A" in 16-bit form gives <0041>. Longer values are not
     * cut, so 0x20AC at width 2 still writes 20ac.
     */
    public static String hexEncode(String text, boolean is16bit, CharEncoder encoder) {
        int width = 2;
        if (is16bit) {
            width = 4;
        }
        StringBuilder buffer = new StringBuilder();
        buffer.append('<');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int value = 0;
            if (encoder == null) {
                value = c;
            }
            else {
                value = encoder.encode(c);
            }
            String valueString = Integer.toHexString(value);
            if (valueString.length() < width) {
                for (int j = valueString.length(); j < width; j++)
                    buffer.append("0");
            }
            buffer.append(valueString);
        }
        buffer.append('>');
        return buffer.toString();
    }

    public PdfString(String hexVal) {
        // An odd-length hex string gets a trailing 0, so "ABC" becomes "ABC0" and decodes to the
        // two bytes AB C0.
        if (hexVal.length() % 2 > 0) {
            hexVal = (hexVal + '0');
        }
        bytes = HexUtils.decode(hexVal);
        this.text = hexVal;
    }

    public PdfString(byte[] text) {
        this(text, false);
    }

    protected PdfString(byte[] text, boolean hextext) {
        bytes = text;
        hexEncoded = hextext;
    }

    /**
     * @return the bytes of this object. These are usually interpreted as text.
     */
    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public String getText() {
        return this.decodeText(false, null);
    }

    public String decodeText(boolean hasCharset, String charsetName) {
        // The byte order mark is matched on the hex form of the bytes: for example, bytes FE FF 00
        // 41 give a string that starts with FEFF.
        String text = HexUtils.encode(bytes);
        // Check if byte order mark present
        Charset charset = new PdfDocCharset();
        // The UTF-32 checks come first, because the UTF-32LE mark FF FE 00 00 also begins with the
        // UTF-16LE mark.
        if (text.startsWith("0000FEFF") || text.startsWith("FFFE0000")) {
            // utf-32 , big endian, little endian
            try {
                if (text.startsWith("0000FEFF")) {
                    charset = Charset.forName("UTF-32BE");
                }
                else {
                    charset = Charset.forName("UTF-32LE");
                }
            } catch (Exception e) {
                // The endian-neutral UTF-32 decoder is used if the specific one cannot be
                // obtained.
                charset = Charset.forName("UTF-32");
            }

        }
        else if (text.startsWith("FEFF")) {
            charset = StandardCharsets.UTF_16BE;
        }
        else if (text.startsWith("FFFE")) {
            charset = StandardCharsets.UTF_16LE;
        }
        else if (text.startsWith("EFBBBF")) {
            charset = StandardCharsets.UTF_8;
        }

        String t = this.decodeWithCharset(charset);
        // the decoders keep the byte order mark as a character
        if (t.startsWith("\uFEFF")) {
            t = t.substring(1);
        }

        // If any decoded character is at or above 0xD800, which covers surrogates and the
        // replacement character U+FFFD, all the bytes are decoded again with the named charset.
        // That result bypasses the byte-order-mark handling above, and an unknown name makes
        // Charset.forName throw.
        if (hasCharset) {
            boolean unicode = false;
            for (int i = 0; i < t.length(); i++) {
                char c = t.charAt(i);
                if (c >= 0xd800) {
                    unicode = true;
                    break;
                }
            }
            if (unicode && charsetName != null) {
                t = decodeWithCharset(Charset.forName(charsetName));
            }
        }

        return t;
    }

    /**
     * Decode using the given charset.
     */
    public String decodeWithCharset(Charset charset) {
        // A null charset falls back to the PDF document charset.
        if (charset == null) {
            charset = new PdfDocCharset();
        }
        return new String(bytes, charset);
    }

    /**
     * Write this object to the output stream
     */
    public void writeTo(OutputStream out, WriteContext context) throws IOException {
        // The output is always in hex form between the HEX_OPEN and HEX_CLOSE markers, even for
        // strings built as literals.
        out.write(PdfConstants.HEX_OPEN);
        // The byte order mark is written with the text, so a reader decodes it the same way.
        String text = HexUtils.encode(bytes);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.write(PdfConstants.HEX_CLOSE);
    }

    public boolean equals(Object object) {
        if (this == object) return true;
        if (object instanceof PdfString) {
            PdfString pdfString = (PdfString) object;
            // Compares raw bytes, so the same text stored in two different encodings counts as
            // unequal.
            return ByteUtils.equals(bytes, pdfString.bytes);
        }
        return false;
    }

    public boolean equalsText(String matcher) {
        // Compares against getText, which decodes without a caller charset; a null matcher throws
        // NullPointerException.
        return matcher.equals(this.getText());
    }

    public boolean endsWithText(String matcher) {
        return this.getText().endsWith(matcher);
    }

    public boolean startsWithText(String matcher) {
        return this.getText().startsWith(matcher);
    }

    public String toString() {
        return HexUtils.encode(bytes);
    }
    
    public PdfString copy() {
        // The byte array is duplicated so the copy and the original can change independently; the
        // copy has hexEncoded false.
        byte[] newBytes = new byte[bytes.length];
        System.arraycopy(bytes, 0, newBytes, 0, newBytes.length);
        PdfString copy = new PdfString(newBytes);
        copy.setIds(objectNumber, generationNumber);
        return copy;
    }
}
