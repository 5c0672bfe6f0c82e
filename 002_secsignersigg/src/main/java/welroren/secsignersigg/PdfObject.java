package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A PDF object with the object and generation number it is stored under (0 for direct objects).
 */
public abstract class PdfObject {
    protected int objectNumber;
    protected int generationNumber;

    public int getObjectNumber() {
        return objectNumber;
    }

    public int getGenerationNumber() {
        return generationNumber;
    }

    public void setIds(int objectNumber, int generationNumber) {
        this.objectNumber = objectNumber;
        this.generationNumber = generationNumber;
    }

    public abstract void writeTo(OutputStream out, WriteContext context) throws IOException;

    public abstract PdfObject copy();

    /**
     * @return <code>true</code> if the object's text form is the given text.
     */
    public abstract boolean equalsText(String matcher);
}
