/*
 * Turns component values into an AWT Color for a PDF colour space family. A space is made by type
 * or family name and filled through setters, then getColor switches on the type. Separation runs
 * its tint transform and passes the result to a new space of its base family. An ICCBased space
 * without a profile, or an unsupported base, falls back to a device space chosen by component
 * count. A sampled tint needs setSeparationStream, size and range set first, or it falls back to
 * gray.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.color.ICC_ColorSpace;

/**
 * A PDF colour space with what its array gives (ICC profile, lookup table, tint transform, white
 * point and gamma), and the colour of component values in it.
 */
public class ColorSpace {
    /**
     * Each constant is the index of its family name in NAMES.
     */
    public static final int DEVICE_GRAY = 1, DEVICE_RGB = 2, DEVICE_CMYK = 3, PATTERN = 4, SEPARATION = 5,
            ICC_BASED = 6, INDEXED = 7, CAL_RGB = 8, CAL_GRAY = 9, LAB = 10, DEVICE_N = 11;
    /**
     * Index 0 is a placeholder, so typeOf searches from 1.
     */
    private static final String[] NAMES = {"", "DeviceGray", "DeviceRGB", "DeviceCMYK", "Pattern", "Separation",
            "ICCBased", "Indexed", "CalRGB", "CalGray", "Lab", "DeviceN"};

    private final int type;
    private String baseName, colorantName;
    private ICC_ColorSpace icc;
    /** N: the component count of an ICC space, the exponent of an exponential tint function */
    private double n = 1;
    private int hival, functionType, order;
    private int[] lookup, size;
    private float[] range, domain, bounds, c0, c1, decode, encode, whitePoint, gamma, samples;
    private byte[] stream;

    private ColorSpace(int type) {
        this.type = type;
    }

    public static ColorSpace create(int type) {
        return new ColorSpace(type);
    }

    public static ColorSpace create(String name) {
        return new ColorSpace(typeOf(name));
    }

    /**
     * @return the type of a colour space family name (also the inline image abbreviations G, RGB,
     *         CMYK, I); DeviceGray for unknown names.
     */
    public static int typeOf(String name) {
        for (int i = 1; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) return i;
        }
        // Reached only when no full family name matched; any other string becomes DeviceGray.
        switch (name) {
            case "RGB": return DEVICE_RGB;
            case "CMYK": return DEVICE_CMYK;
            case "I": return INDEXED;
            default: return DEVICE_GRAY;
        }
    }

    public void setIcc(ICC_ColorSpace icc) { this.icc = icc; }
    public void setBaseName(String baseName) { this.baseName = baseName; }
    public void setComponents(double n) { this.n = n; }
    public void setHival(int hival) { this.hival = hival; }
    public void setLookup(int[] lookup) { this.lookup = lookup; }
    public void setColorantName(String colorantName) { this.colorantName = colorantName; }
    public void setRange(float[] range) { this.range = range; }
    public void setDomain(float[] domain) { this.domain = domain; }
    public void setBounds(float[] bounds) { this.bounds = bounds; }
    public void setC0(float[] c0) { this.c0 = c0; }
    public void setC1(float[] c1) { this.c1 = c1; }
    public void setSize(int[] size) { this.size = size; }
    public void setDecode(float[] decode) { this.decode = decode; }
    public void setEncode(float[] encode) { this.encode = encode; }
    public void setFunctionType(int functionType) { this.functionType = functionType; }
    public void setOrder(int order) { this.order = order; }
    public void setWhitePoint(float[] whitePoint) { this.whitePoint = whitePoint; }
    public void setGamma(float[] gamma) { this.gamma = gamma; }
    public void setStream(byte[] stream) { this.stream = stream; }

    /**
     * Unpacks the samples of a sampled tint function, each scaled to 0..1.
     */
    public void setSeparationStream(byte[] values, int bitsPerSample) {
        if (bitsPerSample < 1 || bitsPerSample > 32) throw new IllegalArgumentException("BitsPerSample " + bitsPerSample);
        // Trailing bits that do not fill a sample are dropped: 3 bytes give 2 samples at 12 bits
        // and 3 at 8 bits.
        samples = new float[(int) ((long) values.length * 8 / bitsPerSample)];
        double max = Math.pow(2, bitsPerSample) - 1;
        for (int i = 0; i < samples.length; i++) {
            // Bits are read most significant first across byte boundaries; at 4 bits, sample 1 is
            // the low nibble of byte 0.
            long bit = (long) i * bitsPerSample, value = 0;
            for (int b = 0; b < bitsPerSample; b++, bit++) {
                value = value << 1 | ((values[(int) (bit / 8)] >> (7 - bit % 8)) & 1);
            }
            // Dividing by 2^bits − 1 maps the largest code to 1, for example 255 at 8 bits.
            samples[i] = (float) (value / max);
        }
    }

    /**
     * @return the colour of the component values in this space.
     */
    public Color getColor(float[] v) {
        switch (type) {
            case DEVICE_RGB:
                return new Color(clamp(v[0]), clamp(v[1]), clamp(v[2]));
            case DEVICE_CMYK:
                // Each RGB part is (1 − ink)(1 − K); C = 1 with M = Y = K = 0 gives (0, 1, 1).
                float k = 1 - clamp(v[3]);
                return new Color((1 - clamp(v[0])) * k, (1 - clamp(v[1])) * k, (1 - clamp(v[2])) * k);
            case CAL_RGB:
                float[] linear = new float[3];
                for (int i = 0; i < 3; i++) {
                    // Only the per-component gamma is applied, 1 by default, and the result is
                    // taken as linear RGB.
                    linear[i] = (float) Math.pow(clamp(v[i]), gamma != null ? gamma[i] : 1);
                }
                return new Color(java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_LINEAR_RGB), linear, 1);
            case LAB:
                return lab(v);
            case ICC_BASED:
                if (icc != null) {
                    float[] values = new float[icc.getNumComponents()];
                    // Surplus input values are ignored and missing ones stay 0.
                    for (int i = 0; i < values.length && i < v.length; i++) values[i] = clamp(v[i]);
                    return new Color(icc, values, 1);
                }
                return byCount((int) n, v);
            case INDEXED:
                // The index is truncated and clamped to 0..hival; lookup entries are packed
                // 0xRRGGBB ints, and an index past the table gives black.
                int index = Math.max(0, Math.min(hival, (int) v[0]));
                return lookup != null && index < lookup.length ? new Color(lookup[index]) : Color.black;
            case SEPARATION:
                float[] alternate = tint(v[0]);
                // Without a base name the type is 0, which matches none of the listed bases, so
                // the output count picks the space.
                int base = baseName == null ? 0 : typeOf(baseName);
                return base == DEVICE_RGB || base == DEVICE_CMYK || base == CAL_RGB || base == LAB
                        ? create(base).getColor(alternate) : byCount(alternate.length, alternate);
            default:
                // DeviceGray, CalGray, Pattern and DeviceN all land here and show the first
                // component as gray.
                return new Color(clamp(v[0]), clamp(v[0]), clamp(v[0]));
        }
    }

    private static float clamp(float x) {
        return Math.max(0, Math.min(1, x));
    }

    private static Color byCount(int count, float[] v) {
        return create(count == 3 ? DEVICE_RGB : count == 4 ? DEVICE_CMYK : DEVICE_GRAY).getColor(v);
    }

    /**
     * CIE L*a*b* through XYZ (relative to the white point) to sRGB.
     */
    private Color lab(float[] v) {
        float[] white = whitePoint != null ? whitePoint : new float[] {0.9505f, 1, 1.089f};
        // L* = 100 with a* = b* = 0 gives fx = fy = fz = 1, so XYZ equals the white point and the
        // matrix below gives about (1, 1, 1).
        double fy = (v[0] + 16) / 116.0, fx = fy + v[1] / 500.0, fz = fy - v[2] / 200.0;
        double x = white[0] * labInverse(fx), y = white[1] * labInverse(fy), z = white[2] * labInverse(fz);
        float[] rgb = {(float) (3.2406 * x - 1.5372 * y - 0.4986 * z), (float) (-0.9689 * x + 1.8758 * y + 0.0415 * z),
                (float) (0.0557 * x - 0.2040 * y + 1.0570 * z)};
        for (int i = 0; i < 3; i++) rgb[i] = clamp(rgb[i]);
        return new Color(java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_LINEAR_RGB), rgb, 1);
    }

    private static double labInverse(double f) {
        // Cube above 6/29 and a linear segment below it, so f = 4/29 gives 0.
        return f > 6 / 29.0 ? f * f * f : 3 * (6 / 29.0) * (6 / 29.0) * (f - 4 / 29.0);
    }

    /**
     * The tint transform of a separation: an exponential function (type 2) or a sampled one
     * (type 0, linear interpolation); other functions give the tint as gray.
     */
    private float[] tint(float t) {
        float d0 = domain != null ? domain[0] : 0, d1 = domain != null ? domain[1] : 1;
        t = Math.max(d0, Math.min(d1, t));
        if (functionType == 2) {
            float[] from = c0 != null ? c0 : new float[] {0}, to = c1 != null ? c1 : new float[] {1};
            float[] out = new float[from.length];
            for (int i = 0; i < out.length; i++) {
                // c0 + t^N (c1 − c0); with the defaults c0 = 0, c1 = 1 and N = 1, t = 0.5 gives
                // 0.5.
                out[i] = (float) (from[i] + Math.pow(t, n) * (to[i] - from[i]));
            }
            return out;
        }
        if (functionType == 0 && samples != null && size != null && range != null) {
            // Range holds a minimum and maximum per output, so half its length is the output
            // count.
            int outputs = range.length / 2;
            float e0 = encode != null ? encode[0] : 0, e1 = encode != null ? encode[1] : size[0] - 1;
            float[] dec = decode != null ? decode : range;
            // Maps the tint through Encode onto a sample position; with size 5, the default Encode
            // 0..4 and domain 0..1, t = 0.5 gives x = 2.
            float x = Math.max(0, Math.min(size[0] - 1, e0 + (t - d0) * (e1 - e0) / (d1 - d0)));
            int i0 = (int) Math.floor(x), i1 = Math.min(i0 + 1, size[0] - 1);
            float[] out = new float[outputs];
            // Stops early when the sample table is too short, leaving the remaining outputs at 0.
            for (int j = 0; j < outputs && i1 * outputs + j < samples.length; j++) {
                // Interpolates linearly between neighbouring samples, then scales by Decode, or by
                // Range when Decode is absent.
                float s = samples[i0 * outputs + j] + (x - i0) * (samples[i1 * outputs + j] - samples[i0 * outputs + j]);
                out[j] = dec[2 * j] + s * (dec[2 * j + 1] - dec[2 * j]);
            }
            return out;
        }
        // Any other function gives 1 − t as one gray value, so full tint shows black.
        return new float[] {1 - t};
    }

    public String toString() {
        return NAMES[type] + (colorantName != null ? " /" + colorantName : "")
                + (baseName != null ? " (base " + baseName + ")" : "");
    }
}
