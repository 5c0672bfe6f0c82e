/*
 * Holds the items of a PDF array in order and returns them with references resolved, while
 * writing, copying and comparing keep references as they are.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A PDF array.
 */
public class PdfArray extends PdfBaseObject {
    private final ArrayList<PdfBaseObject> items = new ArrayList<PdfBaseObject>();

    public void add(PdfBaseObject item) {
        items.add(item);
    }

    /**
     * @return the item at the index, a reference resolved to its object.
     */
    public PdfObject get(int index) {
        PdfBaseObject item = items.get(index);
        // The reference is looked up on each call, so the result is null when it cannot be
        // resolved.
        return item instanceof PdfReference ? ((PdfReference) item).resolve() : item;
    }

    public int size() {
        return items.size();
    }

    /**
     * @throws ClassCastException if an item is not a number.
     */
    public float[] toFloatArray() {
        float[] values = new float[items.size()];
        for (int i = 0; i < values.length; i++) {
            // Goes through get, so a reference to a number works too; for example [0 0 612 792]
            // gives {0, 0, 612, 792}.
            values[i] = (float) ((PdfNumber) get(i)).getValue();
        }
        return values;
    }

    public void writeTo(OutputStream out, WriteContext context) throws IOException {
        out.write('[');
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) out.write(' ');
            items.get(i).writeTo(out, context);
        }
        out.write(']');
    }

    public PdfArray copy() {
        PdfArray copy = new PdfArray();
        // Each item is copied in turn, and the copy keeps this array's own object and generation
        // numbers.
        for (PdfBaseObject item : items) copy.add(item.copy());
        copy.setIds(objectNumber, generationNumber);
        return copy;
    }

    public boolean equals(Object o) {
        return o instanceof PdfArray && ((PdfArray) o).items.equals(items);
    }

    public boolean equalsText(String matcher) {
        return false;
    }
}
