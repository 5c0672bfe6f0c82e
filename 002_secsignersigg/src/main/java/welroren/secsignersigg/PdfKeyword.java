/*
 * Holds a bare PDF keyword token and writes, copies and compares it by its exact text.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The PDF values true, false and null, and in relaxed parsing any other keyword.
 */
public class PdfKeyword extends PdfBaseObject implements PdfValue {
    private final String word;

    public PdfKeyword(String word) {
        this.word = word;
    }

    /**
     * Strict parsing accepts only these three words as values, while relaxed parsing keeps any
     * other word as well.
     */
    static boolean isKeyword(String word) {
        return word.equals("true") || word.equals("false") || word.equals("null");
    }

    public void writeTo(OutputStream out, WriteContext context) throws IOException {
        out.write(word.getBytes(StandardCharsets.ISO_8859_1));
    }

    public PdfKeyword copy() {
        PdfKeyword copy = new PdfKeyword(word);
        copy.setIds(objectNumber, generationNumber);
        return copy;
    }

    public boolean equals(Object o) {
        return o instanceof PdfKeyword && ((PdfKeyword) o).word.equals(word);
    }

    public boolean equalsText(String matcher) {
        // Matching is case-sensitive, so "True" does not match true.
        return word.equals(matcher);
    }
}
