/*
 * Checks ImageUtils on encoded image bytes. It reads the size and PDF colour space name from PNG,
 * JPEG and a bare JPEG frame header, expects a null size for data it cannot read, and maps decode
 * and encode arrays over raw component bytes.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ImageUtilsTest {
    /**
     * Encodes a blank 7 by 5 image of the given type with ImageIO, so only the image type and the
     * format vary between cases.
     */
    private static byte[] image(int type, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, type), format, out);
        return out.toByteArray();
    }

    @Test
    void sizeAndColourSpaceOfImages() throws Exception {
        byte[] png = image(BufferedImage.TYPE_INT_RGB, "png");
        assertEquals("7 x 5", ImageUtils.getImageSize(png).toString());
        assertEquals("/DeviceRGB", ImageUtils.getColorSpaceName(png));
        // The grey buffered image type gives /DeviceGray in both PNG and JPEG.
        assertEquals("/DeviceGray", ImageUtils.getColorSpaceName(image(BufferedImage.TYPE_BYTE_GRAY, "png")));
        byte[] jpeg = image(BufferedImage.TYPE_BYTE_GRAY, "jpg");
        assertEquals("7 x 5", ImageUtils.getImageSize(jpeg).toString());
        assertEquals("/DeviceGray", ImageUtils.getColorSpaceName(jpeg));
        // a JPEG frame header with four components
        byte[] cmyk = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xc0, 0, 14, 8, 0, 2, 0, 3, 4, 1, 0x11, 0, 2, 0x11, 0};
        assertEquals("/DeviceCMYK", ImageUtils.getColorSpaceName(cmyk));
        assertEquals("3 x 2", ImageUtils.getImageSize(cmyk).toString());
    }

    @Test
    void unreadableDataHasNoSize() {
        // A bare GIF signature, and a PNG signature followed only by zero bytes, carry no readable
        // size, so null comes back instead of an exception.
        assertNull(ImageUtils.getImageSize("GIF89a".getBytes()));
        assertNull(ImageUtils.getImageSize(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 0, 0, 0, 0, 0}));
    }

    @Test
    void decodeAndEncodeArraysMapEachComponent() {
        byte[] data = {0, (byte) 255, (byte) 255, (byte) 255};
        // Four decode values make two ranges used in turn. Bytes 0 and 2 map through 1 to 0 and
        // bytes 1 and 3 through 0 to 0.5, so 0 becomes 255, the second 255 becomes 0, and the
        // others become half of 255, stored as 128.
        byte[] decoded = ImageUtils.applyDecodeArray(data, new float[] {1, 0, 0, 0.5f});
        assertArrayEquals(new byte[] {(byte) 255, (byte) 128, 0, (byte) 128}, decoded);
        // Encoding with the same array gives back the input: 128 in the 0 to 0.5 range comes out
        // as 255 again, and 0 in the 1 to 0 range as 255.
        assertArrayEquals(new byte[] {0, (byte) 255, (byte) 255, (byte) 255},
                ImageUtils.applyEncodeArray(decoded, new float[] {1, 0, 0, 0.5f}));
    }
}
