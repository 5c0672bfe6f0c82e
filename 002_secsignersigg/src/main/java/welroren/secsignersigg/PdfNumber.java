package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A PDF real number; integers are {@link PdfInteger}.
 */
public class PdfNumber extends PdfBaseObject implements PdfValue {
    private final String text;
    private final double value;

    protected PdfNumber(String text, double value) {
        this.text = text;
        this.value = value;
    }

    /**
     * @return the number the token holds, or <code>null</code> if it is not a number.
     */
    public static PdfNumber parseToken(String token) {
        if (token.matches("[+-]?\\d+")) {
            try {
                return new PdfInteger(token, Integer.parseInt(token));
            } catch (NumberFormatException e) {
                // too large for an integer: kept as a real
            }
        }
        if (token.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)")) {
            return new PdfNumber(token, Double.parseDouble(token));
        }
        return null;
    }

    public double getValue() {
        return value;
    }

    public int toInt() {
        return (int) value;
    }

    public void writeTo(OutputStream out, WriteContext context) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public PdfNumber copy() {
        PdfNumber copy = parseToken(text);
        copy.setIds(objectNumber, generationNumber);
        return copy;
    }

    public boolean equals(Object o) {
        return o instanceof PdfNumber && ((PdfNumber) o).value == value;
    }

    public boolean equalsText(String matcher) {
        return text.equals(matcher);
    }

    /**
     * @return the number as written, for example "0.5".
     */
    public String toString() {
        return text;
    }
}
