package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The first signature field of a PDF document: its name, the signed byte range, the CMS signature
 * in /Contents and the revision of the file the signature covers. Each revision of the file ends
 * with %%EOF.
 */
public class PdfSignatureField {
    private String name;
    private boolean locked;
    private int[] byteRange;
    private byte[] contents;
    private int revision;
    private int revisionCount;

    static PdfSignatureField find(byte[] pdf) throws ParseException {
        ObjectStore store = new ObjectStore(new PdfReader(pdf));
        PdfSignatureField field = new PdfSignatureField();
        for (int number : store.getObjectNumbers()) {
            PdfBaseObject object = store.get(number);
            if (object instanceof PdfDictionary && field.contents == null) {
                PdfDictionary dict = (PdfDictionary) object;
                PdfObject type = dict.get("FT");
                if (type != null && type.equalsText("Sig") && dict.get("V") instanceof PdfDictionary) {
                    PdfDictionary signature = (PdfDictionary) dict.get("V");
                    PdfObject title = dict.get("T");
                    field.name = title instanceof PdfString ? ((PdfString) title).decodeText(false, null) : null;
                    field.locked = dict.get("Lock") != null;
                    float[] range = ((PdfArray) signature.get("ByteRange")).toFloatArray();
                    field.byteRange = new int[range.length];
                    for (int i = 0; i < range.length; i++) field.byteRange[i] = (int) range[i];
                    field.contents = der(((PdfString) signature.get("Contents")).getBytes());
                }
            }
        }
        if (field.contents == null || field.byteRange.length != 4) throw new ParseException("The PDF document holds no signature", 0);
        ArrayList<Integer> ends = new ArrayList<Integer>();
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        for (int i = text.indexOf("%%EOF"); i >= 0; i = text.indexOf("%%EOF", i + 5)) ends.add(i + 5);
        int signedEnd = field.byteRange[2] + field.byteRange[3];
        for (int i = 0; i < ends.size(); i++) {
            if (ends.get(i) <= signedEnd) field.revision = i;
        }
        field.revisionCount = ends.size();
        return field;
    }

    /**
     * @return the DER value at the start of the bytes, without the zeros that fill up /Contents.
     */
    private static byte[] der(byte[] contents) {
        if (contents.length < 2 || (contents[1] & 0xff) == 0x80) return contents;
        int count = (contents[1] & 0x80) == 0 ? 0 : contents[1] & 0x7f;
        long length = count == 0 ? contents[1] : 0;
        for (int i = 0; i < count && 2 + i < contents.length; i++) length = length << 8 | (contents[2 + i] & 0xff);
        return Arrays.copyOf(contents, (int) Math.min(contents.length, 2 + count + length));
    }

    /**
     * @return the bytes the signature covers.
     */
    byte[] getSignedBytes(byte[] pdf) {
        byte[] signed = new byte[byteRange[1] + byteRange[3]];
        System.arraycopy(pdf, byteRange[0], signed, 0, byteRange[1]);
        System.arraycopy(pdf, byteRange[2], signed, byteRange[1], byteRange[3]);
        return signed;
    }

    byte[] getContents() {
        return contents;
    }

    String getName() {
        return name;
    }

    boolean isLocked() {
        return locked;
    }

    /**
     * @return the number of the revision the signature covers, 0 for the first.
     */
    public int getRevision() {
        return revision;
    }

    int getRevisionCount() {
        return revisionCount;
    }
}
