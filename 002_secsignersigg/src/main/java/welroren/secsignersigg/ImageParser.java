package welroren.secsignersigg;

/**
 * Reads size and colour components from the header of PNG and JPEG data.
 */
public class ImageParser {
    /**
     * @return the image header, or <code>null</code> if the data is neither PNG nor JPEG.
     * @throws ArrayIndexOutOfBoundsException if the header is cut short.
     */
    public static Image parse(byte[] data) {
        if (data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            // IHDR: width, height, bit depth, colour type; types 0 and 4 are gray, 2, 3 and 6 colour
            int colorType = data[25];
            return new Image(int32(data, 16), int32(data, 20), colorType == 0 || colorType == 4 ? 1 : 3);
        }
        if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            // walk the segments up to the start of frame (SOF0 to SOF15 without DHT, JPG and DAC)
            for (int i = 2; i + 9 < data.length; ) {
                int marker = data[i + 1] & 0xff;
                if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                    return new Image(int16(data, i + 7), int16(data, i + 5), data[i + 9] & 0xff);
                }
                i += 2 + int16(data, i + 2);
            }
        }
        return null;
    }

    /**
     * @return the number of colour components (1 gray, 3 RGB, 4 CMYK), 0 if unknown.
     */
    public static int componentCount(byte[] data) {
        Image image = parse(data);
        return image == null ? 0 : image.components;
    }

    private static int int16(byte[] data, int i) {
        return (data[i] & 0xff) << 8 | (data[i + 1] & 0xff);
    }

    private static int int32(byte[] data, int i) {
        return int16(data, i) << 16 | int16(data, i + 2);
    }
}
