package welroren.secsignersigg;

/*
 * Utility functions for image operations.
 */
public class ImageUtils {
    
    /**
     * Returns null when the parser yields no image or throws. A thrown exception is logged, once
     * as a warning and once as an error, and is not passed on to the caller.
     */
    public static ImageSize getImageSize(byte[] data) {
        try {
            Image img = ImageParser.parse(data);
            if (img == null) {
                return null;
            }
            else {
                return new ImageSize(img.getWidth(), img.getHeight());
            }
        } catch (Exception e) {
            Log.warn("Cannot parse PDF imagedata: " + e);
            Log.error(e);
        }
        return null;
    }

    /**
     * Apply a PDF decode array to the image data.
     *
     * @param data    byte array of the color values
     * @param decoded decode float array
     * @return the transformed data
     */
    public static byte[] applyDecodeArray(byte[] data, float[] decoded) {
        return ColorTransforms.decode(data, decoded);
    }

    /**
     * Apply an encode array to the image data.
     */
    public static byte[] applyEncodeArray(byte[] data, float[] encoded) {
        return ColorTransforms.encode(data, encoded);
    }

    // the device colour space by the image's component count: 1 gray, 3 RGB, else CMYK
    public static String getColorSpaceName(byte[] image) {
        int count = ImageParser.componentCount(image);
        if (count == 1) {
            return "/DeviceGray";
        }
        else if (count == 3) {
            return "/DeviceRGB";
        }
        else {
            return "/DeviceCMYK";
        }
    }

}
