/*
 * Checks how PdfString turns bytes into text by their byte order mark, falling back to
 * PDFDocEncoding without one, and how strings are written as hex with any mark kept.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PdfStringTest {
    private static String text(String hex) {
        return new PdfString(HexUtils.decode(hex)).getText();
    }

    @Test
    void decodesByTheByteOrderMark() {
        // The marks tried here are UTF-16 big and little endian, UTF-32 big and little endian,
        // then UTF-8; all of them give the same two characters.
        assertEquals("J\u00fc", text("FEFF004A00FC"));
        assertEquals("J\u00fc", text("FFFE4A00FC00"));
        assertEquals("J\u00fc", text("0000FEFF0000004A000000FC"));
        assertEquals("J\u00fc", text("FFFE00004A000000FC000000"));
        assertEquals("J\u00fc", text("EFBBBF4AC3BC"));
        // without a mark: PDFDocEncoding, which differs from Latin-1 at 18-1F and 80-A0
        assertEquals("\u2022J\u00fc\u20ac\u02d8", text("804AFCA018"));
        assertTrue(new PdfString(HexUtils.decode("FEFF004A")).equalsText("J"));
    }

    @Test
    void writesHexWithTheByteOrderMark() throws Exception {
        assertEquals("<FEFF004A>", IndirectObjectTest.written(new PdfString(HexUtils.decode("FEFF004A"))));
        assertEquals("<EFBBBF4AC3BC>", IndirectObjectTest.written(new PdfString(HexUtils.decode("EFBBBF4AC3BC"))));
        // An odd count of hex digits is written with a trailing 0.
        assertEquals("<4A80>", IndirectObjectTest.written(new PdfString("4A8")));
        // With the flag true, each character takes two bytes and no mark is written; with false,
        // the given charset maps the euro sign to a single byte.
        assertEquals("<0041263a>", PdfString.hexEncode("A\u263a", true, null));
        assertEquals("<41a0>", PdfString.hexEncode("A\u20ac", false, new PdfDocCharset()));
    }
}
