package welroren.secsignersigg;

/**
 * Maps 8-bit image samples through PDF decode arrays [min0 max0 min1 max1 ...], one pair per
 * colour component, in turn.
 */
public class ColorTransforms {
    /**
     * Each sample v becomes min + v * (max - min), all as fractions of 255.
     */
    public static byte[] decode(byte[] data, float[] decode) {
        return map(data, decode, false);
    }

    /**
     * The inverse of {@link #decode}: each sample v becomes (v - min) / (max - min).
     */
    public static byte[] encode(byte[] data, float[] encode) {
        return map(data, encode, true);
    }

    private static byte[] map(byte[] data, float[] pairs, boolean inverse) {
        byte[] out = new byte[data.length];
        int components = pairs.length / 2;
        for (int i = 0; i < data.length; i++) {
            float min = pairs[2 * (i % components)], max = pairs[2 * (i % components) + 1];
            float v = (data[i] & 0xff) / 255f;
            float x = inverse ? (max == min ? 0 : (v - min) / (max - min)) : min + v * (max - min);
            out[i] = (byte) Math.round(Math.max(0, Math.min(1, x)) * 255);
        }
        return out;
    }
}
