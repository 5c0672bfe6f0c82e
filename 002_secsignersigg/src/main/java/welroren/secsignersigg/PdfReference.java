package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A reference "number generation R" to an indirect object, resolved through the object store.
 */
public class PdfReference extends PdfBaseObject {
    private final ObjectStore store;
    private final int number;
    private final int generation;

    public PdfReference(ObjectStore store, int number, int generation) {
        this.store = store;
        this.number = number;
        this.generation = generation;
    }

    /**
     * @return the content of the referenced object, <code>null</code> if it is not in the store.
     */
    public PdfBaseObject resolve() {
        return store == null ? null : store.get(number);
    }

    public void writeTo(OutputStream out, WriteContext context) throws IOException {
        out.write((number + " " + generation + " R").getBytes(StandardCharsets.ISO_8859_1));
    }

    public PdfReference copy() {
        PdfReference copy = new PdfReference(store, number, generation);
        copy.setIds(objectNumber, generationNumber);
        return copy;
    }

    public boolean equals(Object o) {
        return o instanceof PdfReference && ((PdfReference) o).number == number
                && ((PdfReference) o).generation == generation;
    }

    public boolean equalsText(String matcher) {
        return false;
    }
}
