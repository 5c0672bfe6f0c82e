/*
 * Keeps the entries of a PDF dictionary in the order they were put, resolves references on lookup,
 * and decodes an attached stream on request. The parser fills it with put and setStream.
 * getStreamBytes undoes a single FlateDecode filter and hands predictor rows to
 * PredictorInputStream. writeTo, copy and equals work on the raw entries and the still-encoded
 * stream bytes.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

/**
 * A PDF dictionary, with the raw bytes of its stream if it has one.
 */
public class PdfDictionary extends PdfBaseObject {
    /**
     * Insertion order is kept, so writeTo emits keys in the order they were read; putting an
     * existing key replaces its value in place.
     */
    private final LinkedHashMap<String, PdfBaseObject> entries = new LinkedHashMap<String, PdfBaseObject>();
    private byte[] stream;

    public void put(String key, PdfBaseObject value) {
        entries.put(key, value);
    }

    /**
     * @return the value of the key, a reference resolved to its object; <code>null</code> if absent.
     */
    public PdfObject get(String key) {
        PdfBaseObject value = entries.get(key);
        return value instanceof PdfReference ? ((PdfReference) value).resolve() : value;
    }

    /**
     * @throws ParseException if the value is there but not a number.
     */
    public PdfNumber getNumber(String key) throws ParseException {
        PdfObject value = get(key);
        // An absent key gives null rather than an error, and so does a reference whose object
        // cannot be found.
        if (value != null && !(value instanceof PdfNumber)) throw new ParseException("/" + key + " is not a number", 0);
        return (PdfNumber) value;
    }

    void setStream(byte[] stream) {
        this.stream = stream;
    }

    /**
     * @return the decoded stream, <code>null</code> if the dictionary has none. FlateDecode is
     *         undone, with the predictor its DecodeParms name.
     * @throws ParseException if the stream uses another filter or cannot be inflated.
     */
    public byte[] getStreamBytes() throws ParseException {
        if (stream == null) return null;
        PdfObject filter = get("Filter");
        PdfObject params = get("DecodeParms");
        // A one-element filter array is treated as the bare filter, with its parameters taken from
        // the first DecodeParms entry; a longer chain stays an array and fails the FlateDecode
        // test below.
        if (filter instanceof PdfArray && ((PdfArray) filter).size() == 1) {
            filter = ((PdfArray) filter).get(0);
            params = params instanceof PdfArray ? ((PdfArray) params).get(0) : params;
        }
        // Unfiltered data is returned as the stored array itself.
        if (filter == null) return stream;
        if (!filter.equalsText("FlateDecode")) throw new ParseException("Unsupported stream filter " + filter, 0);
        try {
            byte[] data = new InflaterInputStream(new ByteArrayInputStream(stream)).readAllBytes();
            PdfNumber predictor = params instanceof PdfDictionary ? ((PdfDictionary) params).getNumber("Predictor") : null;
            // A Predictor below 2 means the inflated bytes are already the data.
            if (predictor == null || predictor.toInt() < 2) return data;
            Map<String, String> values = new HashMap<String, String>();
            for (String key : new String[] {"Colors", "BitsPerComponent", "Columns"}) {
                // The cast holds because predictor is only non-null when params is a dictionary;
                // each parameter is passed as its written text, for example Columns 4 as "4", and
                // absent ones are left out of the map.
                PdfObject value = ((PdfDictionary) params).get(key);
                if (value != null) values.put(key, value.toString());
            }
            return new PredictorInputStream(data, predictor.toInt(), values).readAllBytes();
        } catch (IOException e) {
            // A ZipException from corrupt data is an IOException, so it also ends here, with
            // offset 0.
            throw new ParseException("Cannot inflate stream: " + e.getMessage(), 0);
        }
    }

    public void writeTo(OutputStream out, WriteContext context) throws IOException {
        out.write("<<".getBytes(StandardCharsets.ISO_8859_1));
        for (Map.Entry<String, PdfBaseObject> entry : entries.entrySet()) {
            new PdfName(entry.getKey()).writeTo(out, context);
            out.write(' ');
            entry.getValue().writeTo(out, context);
            out.write('\n');
        }
        out.write(">>".getBytes(StandardCharsets.ISO_8859_1));
        if (stream != null) {
            // The stored bytes are written unchanged and the Length entry is written as it stands,
            // so the two must already agree.
            out.write("\nstream\n".getBytes(StandardCharsets.ISO_8859_1));
            out.write(stream);
            out.write("\nendstream".getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    public PdfDictionary copy() {
        PdfDictionary copy = new PdfDictionary();
        for (Map.Entry<String, PdfBaseObject> entry : entries.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        copy.stream = stream == null ? null : stream.clone();
        copy.setIds(objectNumber, generationNumber);
        return copy;
    }

    public boolean equals(Object o) {
        return o instanceof PdfDictionary && ((PdfDictionary) o).entries.equals(entries)
                && Arrays.equals(((PdfDictionary) o).stream, stream);
    }

    public boolean equalsText(String matcher) {
        return false;
    }
}
