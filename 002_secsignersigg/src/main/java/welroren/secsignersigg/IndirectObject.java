/*
 * Wraps one PDF value together with its object number and generation, reads it from the form "N G
 * obj … endobj" and writes it back in that form. parseIndirectObject reads the number, the
 * generation and the obj keyword in that order, and throws ParseException at the first one
 * missing. It then parses the body through PdfBaseObject.parse and checks for the closing keyword,
 * only logging if it is absent. The constructor that takes explicit ids also pushes them into the
 * content, so the wrapper and the content carry the same numbers.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public class IndirectObject extends PdfObject {
    /**
     * May be null; writeTo then emits an empty dictionary in its place.
     */
    private PdfBaseObject content;

    public static IndirectObject parseIndirectObject(PdfReader reader, ObjectStore store, boolean relaxedParsing)
            throws ParseException {

        PdfTokenizer tokens = null;
        int objectNr, objectGeneration;
        tokens = new PdfTokenizer(reader);
        tokens.next();
        objectNr = -1;
        if (tokens.type == -3) {
            PdfNumber objectNumber = PdfNumber.parseToken(tokens.value);
            // Only an integer counts, so a token such as 12.5 leaves objectNr at -1 and ends in
            // the ParseException below.
            if (objectNumber instanceof PdfInteger) {
                objectNr = objectNumber.toInt();
            }
        }

        if (objectNr >= 0) {
            tokens.next();
            objectGeneration = -1;
            if (tokens.type == -3) {
                PdfNumber objectNumber = PdfNumber.parseToken(tokens.value);
                if (objectNumber instanceof PdfInteger) {
                    objectGeneration = objectNumber.toInt();
                }
            }
            if (objectGeneration >= 0) {
                tokens.next();
                if (tokens.type == -3) {
                    String o = tokens.value;
                    if ("obj".equals(o)) {
                        PdfBaseObject content = PdfBaseObject.parse(tokens, reader, store, true, false, false,
                                relaxedParsing);
                        IndirectObject indirect = new IndirectObject(content, objectNr, objectGeneration);
                        tokens.next();
                        // If the token after the body is not the kind expected for a keyword,
                        // tokens are skipped until one reads endobj.
                        if (tokens.type != -3) {
                            Log.info("PDF object tokenizer found type " + tokens.type
                                    + " where an endobj was expected (obj=" + objectNr + ")");
                            // recover by skipping over
                            while (!("endobj".equals(tokens.value))) {
                                tokens.next();
                            }
                        }
                        o = tokens.value;
                        // A wrong closing keyword is only logged, and the parsed object is still
                        // returned.
                        if (!("endobj".equals(o))) {
                            Log.info("Found '" + o + "' where 'endobj' was expected for object " + objectNr);
                        }
                        tokens.close();
                        return indirect;
                    }
                    else {
                        throw new ParseException("Found '" + o + "' where 'obj' was expected", 0);
                    }
                }
                else {
                    throw new ParseException("PDF object tokenizer found type '" + tokens.type + "'='" + tokens.value
                            + "' where an object start tag was expected", 0);
                }
            }
            else {
                throw new ParseException("PDF object tokenizer found type '" + tokens.type + "'='" + tokens.value
                        + "' where an object generation was expected", 0);
            }
        }
        else {
            throw new ParseException("PDF object tokenizer found type '" + tokens.type + "'='" + tokens.value
                    + "' where an object number was expected at offset " + tokens.offset, 0);
        }
    }

    public IndirectObject(PdfBaseObject content) {
        this.content = content;
        // Copies the ids from the content; with null content the ids keep their inherited default
        // values.
        if (content != null) {
            objectNumber = content.getObjectNumber();
            generationNumber = content.getGenerationNumber();
        }
    }

    public IndirectObject(PdfBaseObject content, int objectNumber, int generationNumber) {
        this.content = content;
        if (this.content != null) {
            // Overwrites the content's own ids so they match the wrapper.
            this.content.setIds(objectNumber, generationNumber);
        }
        this.objectNumber = objectNumber;
        this.generationNumber = generationNumber;
    }

    public PdfBaseObject getContent() {
        return content;
    }

    public void writeTo(OutputStream out, WriteContext context) throws IOException {
        // Writes a header such as "12 0 obj\n" before the body.
        out.write((objectNumber + " " + generationNumber + " " + "obj\n").getBytes(StandardCharsets.UTF_8));

        if (content != null) {
            content.writeTo(out, context);
        }
        else {
            out.write("<<>>\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write("\nendobj\n".getBytes(StandardCharsets.UTF_8));
    }

    public String toString() {
        return objectNumber + " " + generationNumber + " " + "obj";
    }

    public IndirectObject copy() {
        // Deep-copies the content through content.copy, so the copy can be changed without
        // affecting this object, and keeps the same ids.
        return new IndirectObject(content == null ? null : content.copy(), objectNumber, generationNumber);
    }

    /**
     * Indirect object is equal only if the content is the same and object number and generation are identical
     */
    public boolean equals(Object thatObj) {
        if (thatObj instanceof IndirectObject) {
            IndirectObject that = (IndirectObject) thatObj;
            return this.objectNumber == that.objectNumber && this.generationNumber == that.generationNumber
                    && java.util.Objects.equals(this.content, that.content);
        }
        return false;
    }

    public boolean equalsText(String matcher) {
        // An indirect object has no text of its own, so this never matches.
        return false;
    }
}
