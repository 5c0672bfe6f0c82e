/*
 * Reverses a PDF predictor (TIFF 2 or PNG 10 to 15) over a byte array and hands out the result one
 * decoded row at a time through the InputStream read methods. The constructor takes Colors,
 * BitsPerComponent and Columns from the parameter map, sizes two row buffers and decodes the first
 * row. decodeRow then swaps the buffers so the row above stays available to the filters that look
 * up. Each buffer starts with bytesPerPixel bytes that are never written, so the left neighbours
 * of the first pixel read as zero, and reads begin after them.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

class PredictorInputStream extends InputStream {
    ByteArrayInputStream source;

    /**
     * Defaults are one colour, 8 bits per component and one column; rowLength includes the leading
     * pad bytes.
     */
    int predictor, colors = 1, bitsPerComponent = 8, columns = 1, bytesPerPixel,
            rowLength, readPos;

    byte[] currentRow, previousRow;

    boolean eof;

    public PredictorInputStream(byte[] source, int predictor,
            Map<String, String> params) {
        this.source = new ByteArrayInputStream(source);
        this.predictor = predictor;
        if (params != null) {
            try {
                String x = params.get("Colors");
                if (x != null)
                    colors = Integer.parseInt(x);
                x = params.get("BitsPerComponent");
                if (x != null)
                    bitsPerComponent = Integer.parseInt(x);
                x = params.get("Columns");
                if (x != null)
                    columns = Integer.parseInt(x);
            } catch (NumberFormatException nfe) {
                // ignore and use defaults
            }
        }
        if (colors < 1)
            colors = 1;
        if (bitsPerComponent < 1)
            bitsPerComponent = 8;
        if (columns < 1)
            columns = 1;

        long rowBits;
        try {
            // Computed in long with overflow checks; on overflow the row becomes too long to fit,
            // so the stream starts at end. Example: 100 columns, 3 colours and 8 bits give 2400
            // bits, so rowBytes is 300, pixelBytes is (24 + 7) / 8 = 3 and rowLength is 303.
            rowBits = Math.multiplyExact(
                    Math.multiplyExact((long) columns, (long) colors),
                    (long) bitsPerComponent);
        } catch (ArithmeticException ae) {
            rowBits = Long.MAX_VALUE;
        }
        // Rounds up to whole bytes, so 10 bits need 2 bytes.
        long rowBytes = (rowBits - 1) / 8 + 1;
        long pixelBytes = ((long) colors * bitsPerComponent + 7) / 8;
        if (rowBytes > source.length
                || rowBytes + pixelBytes > Integer.MAX_VALUE) {
            // the data cannot hold a single complete row
            bytesPerPixel = 0;
            rowLength = 0;
            currentRow = new byte[0];
            previousRow = new byte[0];
            eof = true;
            return;
        }

        bytesPerPixel = (int) pixelBytes;
        rowLength = (int) (rowBytes + pixelBytes);
        currentRow = new byte[rowLength];
        previousRow = new byte[rowLength];
        decodeRow();
    }

    private final void decodeRow() {
        // Swaps the buffers instead of allocating, so the previous decoded row remains in
        // previousRow; for the first row it holds zeros.
        byte[] temp = previousRow;
        previousRow = currentRow;
        currentRow = temp;
        byte[] line = currentRow;
        byte[] lastLine = previousRow;
        readPos = bytesPerPixel;
        int c = predictor;
        int len, offset, i;
        if (c == 15) {
            // PNG optimum: every row starts with its own filter byte
            try {
                // In predictor 15 each row carries its own filter byte; adding 10 maps filter
                // bytes 0 to 4 onto cases 10 to 14, for example 2 becomes 12. Other byte values
                // fall into the default case and leave the row as read.
                c = source.read();
            } catch (Exception e) {
                Log.error(e);
            }
            if (c == -1) {
                eof = true;
                return;
            }
            c += 10;
        }
        else {
            if (c >= 10) {
                // skip the filter byte of the row
                try {
                    // The fixed PNG predictors 10 to 14 still carry a filter byte per row; it is
                    // discarded and the predictor value is used instead.
                    source.read();
                } catch (Exception e) {
                    Log.error(e);
                }
            }
        }
        offset = bytesPerPixel;
        len = rowLength;
        // Loops because a single read may return fewer bytes than asked. If the data ends mid-row,
        // eof is set and that partial row is never served.
        while (offset < len) {
            int bytesRead = 0;
            try {
                bytesRead = source.read(line, offset, len - offset);
            } catch (Exception e) {
                Log.error(e);
            }
            if (bytesRead == -1) {
                eof = true;
                return;
            }
            offset += bytesRead;
        }
        int bpp = bytesPerPixel;
        switch (c) {
            case 10:
                break;
            case 11:
                // Byte addition wraps modulo 256, matching the modular sums PNG filters use.
                for (i = bytesPerPixel; i < offset; i++)
                    line[i] += line[i - bpp];
                break;
            case 12:
                for (i = bytesPerPixel; i < offset; i++)
                    line[i] += lastLine[i];
                break;
            case 13:
                for (i = bytesPerPixel; i < offset; i++)
                    line[i] += ((line[i - bpp] & 0xff) + (lastLine[i] & 0xff)) / 2;
                break;
            case 14:
                // Adds whichever of left, up and upper-left lies closest to left + up -
                // upper-left, with ties going to left and then up. Example: left 10, up 20 and
                // upper-left 15 give 15, with distances 5, 5 and 0, so 15 is added.
                for (i = bytesPerPixel; i < offset; i++) {
                    int a = line[i - bpp] & 0xff;
                    int b = lastLine[i] & 0xff;
                    int ab = lastLine[i - bpp] & 0xff;
                    int pb = a + b - ab;
                    int pa = pb - a;
                    b = pb - b;
                    ab = pb - ab;
                    if (pa < 0)
                        pa = -pa;
                    if (b < 0)
                        b = -b;
                    if (ab < 0)
                        ab = -ab;
                    if (pa <= b && pa <= ab)
                        c = a;
                    else if (b <= ab)
                        c = lastLine[i] & 0xff;
                    else
                        c = lastLine[i - bpp] & 0xff;
                    line[i] += c;
                }
                break;
            // Predictor 2 reads no filter byte and adds the byte one pixel to the left, just like
            // case 11.
            case 2:
                // TIFF predictor: horizontal differencing
                for (i = bytesPerPixel; i < offset; i++)
                    line[i] += line[i - bpp];
                break;
            // Predictor 1 and any unlisted value pass the row through unchanged.
            default:
                break;
        }
    }

    public int read(byte[] b, int off, int len) {
        if (eof)
            return -1;
        // When the row is used up the next one is decoded and the read retried. This recursion
        // ends because decodeRow either resets readPos below rowLength or sets eof.
        if (readPos == rowLength) {
            decodeRow();
            return read(b, off, len);
        }
        // Returns no more than what is left of the current row, so callers wanting more must call
        // again.
        if (len > rowLength - readPos)
            len = rowLength - readPos;
        System.arraycopy(currentRow, readPos, b, off, len);
        readPos += len;
        return len;
    }

    public int read() {
        if (eof)
            return -1;
        if (readPos >= rowLength) {
            decodeRow();
            return read();
        }
        return currentRow[readPos++] & 0xff;
    }

    public int available() {
        // Counts the encoded source bytes still unread, not the decoded bytes.
        return source.available();
    }

    public void close() {
        try {
            // Closing a ByteArrayInputStream has no effect, but the source is closed anyway.
            source.close();
        } catch (Exception e) {
            // ignore
        }
    }
}
