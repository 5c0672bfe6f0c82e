/*
 * Checks predictor decoding behind FlateDecode. Each case deflates the given bytes, wraps them in
 * a one-object PDF stream with the DecodeParms text, parses it and reads getStreamBytes. The cases
 * cover the five PNG row filters, predictor 12, the TIFF predictor and a short final row.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

class PredictorInputStreamTest {
    /** Flate stream of the bytes with the DecodeParms, read back through the dictionary. */
    private static byte[] decoded(byte[] encoded, String params) throws Exception {
        ByteArrayOutputStream flate = new ByteArrayOutputStream();
        // Closing the deflater before flate.size() is read flushes the last compressed block, so
        // Length matches the data written.
        try (DeflaterOutputStream out = new DeflaterOutputStream(flate)) {
            out.write(encoded);
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write(("1 0 obj << /Filter /FlateDecode /DecodeParms << " + params + " >> /Length " + flate.size()
                + " >>\nstream\n").getBytes(StandardCharsets.ISO_8859_1));
        flate.writeTo(pdf);
        pdf.write("\nendstream\nendobj".getBytes(StandardCharsets.ISO_8859_1));
        PdfReader reader = new PdfReader(pdf.toByteArray());
        // No object store is passed, since the dictionary holds no references to resolve.
        return ((PdfDictionary) IndirectObject.parseIndirectObject(reader, null, false).getContent()).getStreamBytes();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    void pngFiltersOfEachRow() throws Exception {
        // two-byte pixels, two per row; rows: None, Sub, Up, Average, Paeth
        byte[] encoded = bytes(0, 10, 20, 30, 40,
                1, 5, 6, 1, 250,
                2, 1, 1, 1, 1,
                3, 10, 10, 10, 10,
                4, 1, 2, 3, 4);
        // Sub adds the byte two places left: 1+5 gives 6, and 250+6 wraps to 0. Average adds half
        // of left plus up: the third byte is 10 + (13+7)/2 = 20. Paeth picks whichever of left, up
        // and upper-left is nearest to left+up-upper-left. For the third byte that is 14+20-13 =
        // 21, nearest to up 20, so 3 becomes 23.
        byte[] expected = bytes(10, 20, 30, 40,
                5, 6, 6, 0,
                6, 7, 7, 1,
                13, 13, 20, 17,
                14, 15, 23, 21);
        // Predictor 12 is checked next. With two columns each row is a filter byte plus two data
        // bytes, and the second row 1, 2 adds the first to give 2, 4.
        assertArrayEquals(expected, decoded(encoded, "/Predictor 15 /Colors 2 /Columns 2"));
        // predictor 12 applies Up to every row and ignores the rows' filter bytes
        assertArrayEquals(bytes(1, 2, 2, 4), decoded(bytes(9, 1, 2, 9, 1, 2), "/Predictor 12 /Columns 2"));
    }

    @Test
    void tiffAddsTheLeftPixel() throws Exception {
        // With one colour and three columns, each byte adds the decoded byte before it in its row:
        // 1, 2, 3 becomes 1, 3, 6, and 4, 0, 0 becomes 4, 4, 4.
        assertArrayEquals(bytes(1, 3, 6, 4, 4, 4), decoded(bytes(1, 2, 3, 4, 0, 0), "/Predictor 2 /Columns 3"));
    }

    @Test
    void shortLastRowIsDropped() throws Exception {
        // Each row is one filter byte and three data bytes. The two bytes left after the first row
        // make no full row and are not returned.
        assertArrayEquals(bytes(1, 2, 3), decoded(bytes(0, 1, 2, 3, 0, 5), "/Predictor 10 /Columns 3"));
    }
}
