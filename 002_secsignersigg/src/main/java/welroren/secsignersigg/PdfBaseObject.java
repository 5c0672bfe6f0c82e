package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * A PDF object that can stand inside another one: dictionary, array, name, number, string,
 * keyword or reference.
 */
public abstract class PdfBaseObject extends PdfObject {
    /**
     * Reads the object that starts at the next token.
     *
     * @param streamAllowed  a dictionary may be followed by its stream
     * @param inDictionary   a "&gt;&gt;" ends the enclosing dictionary: <code>null</code> is returned
     * @param inArray        a "]" ends the enclosing array: <code>null</code> is returned
     * @param relaxed        a stream whose Length is missing or wrong ends at "endstream", an
     *                       unknown keyword is kept, and a key without value ends its dictionary
     */
    public static PdfBaseObject parse(PdfTokenizer tokens, PdfReader reader, ObjectStore store, boolean streamAllowed,
            boolean inDictionary, boolean inArray, boolean relaxed) throws ParseException {
        tokens.next();
        switch (tokens.type) {
            case PdfTokenizer.DICT_OPEN:
                PdfDictionary dict = new PdfDictionary();
                while (true) {
                    tokens.next();
                    if (tokens.type == PdfTokenizer.DICT_CLOSE) break;
                    if (tokens.type != '/') {
                        throw new ParseException("Found '" + tokens.value + "' where a dictionary key was expected", tokens.offset);
                    }
                    String key = tokens.value;
                    PdfBaseObject value = parse(tokens, reader, store, false, true, false, relaxed);
                    if (value == null) {
                        if (!relaxed) throw new ParseException("Dictionary key /" + key + " has no value", tokens.offset);
                        break;
                    }
                    dict.put(key, value);
                }
                if (streamAllowed) readStream(dict, tokens, reader, relaxed);
                return dict;
            case '[':
                PdfArray array = new PdfArray();
                for (PdfBaseObject item = parse(tokens, reader, store, false, false, true, relaxed); item != null;
                        item = parse(tokens, reader, store, false, false, true, relaxed)) {
                    array.add(item);
                }
                return array;
            case ']':
                if (inArray) return null;
                break;
            case PdfTokenizer.DICT_CLOSE:
                if (inDictionary) return null;
                break;
            case '/':
                return new PdfName(tokens.value);
            case '(':
                return new PdfString(tokens.bytes);
            case '<':
                return new PdfHexString(tokens.value);
            case -3:
                PdfNumber number = PdfNumber.parseToken(tokens.value);
                if (number instanceof PdfInteger) {
                    // "number generation R" is a reference
                    int mark = reader.getPosition();
                    tokens.next();
                    PdfNumber generation = tokens.type == -3 ? PdfNumber.parseToken(tokens.value) : null;
                    if (generation instanceof PdfInteger) {
                        tokens.next();
                        if (tokens.type == -3 && "R".equals(tokens.value)) {
                            return new PdfReference(store, number.toInt(), generation.toInt());
                        }
                    }
                    reader.seek(mark);
                }
                if (number != null) return number;
                if (relaxed || PdfKeyword.isKeyword(tokens.value)) return new PdfKeyword(tokens.value);
                break;
            case -1:
                throw new ParseException("Unexpected end of the PDF data", tokens.offset);
        }
        throw new ParseException("Unexpected '" + tokens.value + "' in PDF object", tokens.offset);
    }

    /**
     * Reads the stream that follows a dictionary, if there is one: the bytes between "stream" and
     * "endstream", as many as its Length says.
     */
    private static void readStream(PdfDictionary dict, PdfTokenizer tokens, PdfReader reader, boolean relaxed)
            throws ParseException {
        int mark = reader.getPosition();
        tokens.next();
        if (tokens.type != -3 || !"stream".equals(tokens.value)) {
            reader.seek(mark);
            return;
        }
        // the keyword is followed by CR LF or LF
        int c = reader.read();
        if (c == '\r') c = reader.read();
        if (c != '\n') reader.seek(reader.getPosition() - 1);
        int start = reader.getPosition();
        PdfObject length = dict.get("Length");
        int end = length instanceof PdfInteger ? start + ((PdfInteger) length).toInt() : -1;
        if (end >= start && end <= reader.length()) {
            reader.seek(end);
            tokens.next();
        }
        if (end < start || !"endstream".equals(tokens.value)) {
            if (!relaxed) throw new ParseException("Stream length " + length + " does not end at endstream", start);
            String rest = new String(reader.getBytes(start, reader.length()), StandardCharsets.ISO_8859_1);
            int found = rest.indexOf("endstream");
            if (found < 0) throw new ParseException("Stream without endstream", start);
            end = start + found;
            // the line break before endstream is not part of the data
            if (end > start && rest.charAt(found - 1) == '\n') end--;
            if (end > start && rest.charAt(end - start - 1) == '\r') end--;
            reader.seek(start + found);
            tokens.next();
        }
        dict.setStream(reader.getBytes(start, end));
    }

    @Override
    public abstract PdfBaseObject copy();

    /**
     * @return the object as written in PDF syntax.
     */
    @Override
    public String toString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out, new WriteContext());
        } catch (IOException e) {
            Log.error(e);
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
