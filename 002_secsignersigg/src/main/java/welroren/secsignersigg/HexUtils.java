package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

import welroren.secsignerext.CollectionUtil;

/**
 * Hex text of byte arrays.
 */
public class HexUtils {
    /**
     * @return two upper-case hex digits per byte, "null" for <code>null</code>.
     */
    public static String encode(byte[] bytes) {
        return CollectionUtil.toHex(bytes);
    }

    /**
     * Reads pairs of hex digits; white space between them is skipped and a missing last digit is
     * taken as 0.
     *
     * @throws NumberFormatException for other characters.
     */
    public static byte[] decode(String hex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int high = -1;
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            if (Character.isWhitespace(c)) continue;
            int digit = Character.digit(c, 16);
            if (digit < 0) throw new NumberFormatException("Not a hex digit: " + c);
            if (high < 0) {
                high = digit;
            }
            else {
                out.write(high << 4 | digit);
                high = -1;
            }
        }
        if (high >= 0) out.write(high << 4);
        return out.toByteArray();
    }
}
