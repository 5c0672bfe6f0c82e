/*
 * Checks the PDF object parser and writer. One indirect object with most value kinds and a stream
 * is parsed, its values read back, written out, parsed again into an equal object and deep-copied.
 * Broken headers must raise ParseException, and a wrong stream Length is accepted only in relaxed
 * mode. The static reader and written helpers are also used by PdfStringTest.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

class IndirectObjectTest {
    /**
     * ISO-8859-1 maps each char to one byte, so test text can hold any byte value.
     */
    static PdfReader reader(String pdf) {
        return new PdfReader(pdf.getBytes(StandardCharsets.ISO_8859_1));
    }

    static String written(PdfObject object) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        object.writeTo(out, new WriteContext());
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    void parsesWritesAndCopiesAnObject() throws Exception {
        // Length 5 matches HELLO, and the CRLF after the stream keyword belongs to the keyword, so
        // the data starts at H.
        String pdf = "7 0 obj\n<< /Type /Test /Kids [1 -2.5 (a\\)b) <41 42> /N#20x true null] /Ref 8 0 R /Length 5 >>\n"
                + "stream\r\nHELLO\nendstream\nendobj\n8 0 obj\n(target) endobj\n";
        PdfReader reader = reader(pdf);
        // The ObjectStore over the same reader lets the 8 0 R reference resolve to the string in
        // object 8.
        IndirectObject object = IndirectObject.parseIndirectObject(reader, new ObjectStore(reader), false);

        assertEquals(7, object.getObjectNumber());
        PdfDictionary dict = (PdfDictionary) object.getContent();
        assertTrue(dict.get("Type").equalsText("Test"));
        PdfArray kids = (PdfArray) dict.get("Kids");
        assertEquals(7, kids.size());
        assertEquals(-2.5, ((PdfNumber) kids.get(1)).getValue());
        assertTrue(kids.get(2).equalsText("a)b"));
        // #20 in a name is the hex escape for a space.
        assertEquals("N x", ((PdfName) kids.get(4)).getName());
        assertTrue(dict.get("Ref").equalsText("target"));
        assertArrayEquals("HELLO".getBytes(), dict.getStreamBytes());

        String text = written(object);
        // The literal string is written back in hex form, and each dictionary entry ends its own
        // line.
        assertTrue(text.startsWith("7 0 obj\n<</Type /Test\n/Kids [1 -2.5 <612962> <4142> /N#20x true null]\n/Ref 8 0 R\n"), text);
        assertTrue(text.endsWith("stream\nHELLO\nendstream\nendobj\n"), text);
        PdfReader again = reader(text);
        // Equality is by value: parsing the written text again gives an object equal to the first.
        assertEquals(object, IndirectObject.parseIndirectObject(again, new ObjectStore(again), false));

        IndirectObject copy = object.copy();
        assertEquals(object, copy);
        ((PdfDictionary) copy.getContent()).put("Type", new PdfName("Other"));
        assertNotEquals(object, copy);
        // The copy is deep, so changing its dictionary leaves the original's Type as it was.
        assertTrue(dict.get("Type").equalsText("Test"));
    }

    @Test
    void rejectsBrokenObjectHeaders() {
        // In order, these are a misspelt obj keyword, a non-numeric object number, a negative
        // generation number and a key with no value.
        assertThrows(ParseException.class, () -> IndirectObject.parseIndirectObject(reader("7 0 ob << >> endobj"), null, false));
        assertThrows(ParseException.class, () -> IndirectObject.parseIndirectObject(reader("x 0 obj 1 endobj"), null, false));
        assertThrows(ParseException.class, () -> IndirectObject.parseIndirectObject(reader("7 -1 obj 1 endobj"), null, false));
        assertThrows(ParseException.class, () -> IndirectObject.parseIndirectObject(reader("7 0 obj << /A >> endobj"), null, false));
    }

    @Test
    void wrongStreamLengthIsFoundOnlyWhenRelaxed() throws Exception {
        String pdf = "3 0 obj << /Length 99 >>\nstream\nABC\nendstream\nendobj";
        // Strict parsing follows the Length of 99 and fails; relaxed parsing finds the data ABC
        // before endstream.
        assertThrows(ParseException.class, () -> IndirectObject.parseIndirectObject(reader(pdf), null, false));
        IndirectObject object = IndirectObject.parseIndirectObject(reader(pdf), null, true);
        assertArrayEquals("ABC".getBytes(), ((PdfDictionary) object.getContent()).getStreamBytes());
    }
}
