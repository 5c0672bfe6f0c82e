/*
 * Compares byte arrays by content; two nulls count as equal.
 */
package welroren.secsignersigg;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
public class ByteUtils {
    public static boolean equals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
