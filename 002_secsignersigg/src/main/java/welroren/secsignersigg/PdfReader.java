package welroren.secsignersigg;

import java.util.Arrays;

/**
 * The bytes of a PDF file with a read position.
 */
public class PdfReader {
    private final byte[] data;
    private int position;

    public PdfReader(byte[] data) {
        this.data = data;
    }

    /**
     * @return the next byte, or -1 at the end.
     */
    public int read() {
        return position < data.length ? data[position++] & 0xff : -1;
    }

    public int getPosition() {
        return position;
    }

    public void seek(int position) {
        this.position = position;
    }

    public int length() {
        return data.length;
    }

    /**
     * @return a copy of the bytes from <code>start</code> to before <code>end</code>.
     */
    public byte[] getBytes(int start, int end) {
        return Arrays.copyOfRange(data, start, end);
    }
}
