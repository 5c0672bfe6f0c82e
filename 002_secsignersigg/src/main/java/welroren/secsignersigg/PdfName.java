/*
 * Holds a PDF name without its slash and writes it back in escaped PDF syntax, while toString
 * gives the bare name.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A PDF name such as /Type; the name is held without the slash.
 */
public class PdfName extends PdfBaseObject implements PdfValue {
    private final String name;

    public PdfName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void writeTo(OutputStream out, WriteContext context) throws IOException {
        StringBuilder b = new StringBuilder("/");
        for (char c : name.toCharArray()) {
            // delimiters, white space and the escape character itself are written as #xx
            if (c <= ' ' || c > '~' || "()<>[]{}/%#".indexOf(c) >= 0) {
                b.append(String.format("#%02X", c & 0xff));
            }
            else {
                b.append(c);
            }
        }
        out.write(b.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    public PdfName copy() {
        PdfName copy = new PdfName(name);
        copy.setIds(objectNumber, generationNumber);
        return copy;
    }

    public boolean equals(Object o) {
        return o instanceof PdfName && ((PdfName) o).name.equals(name);
    }

    public boolean equalsText(String matcher) {
        return name.equals(matcher);
    }

    /**
     * Unlike the other objects, this returns no PDF syntax: /Type gives "Type", which is the form
     * that appears in messages such as the unsupported-filter error.
     */
    public String toString() {
        return name;
    }
}
