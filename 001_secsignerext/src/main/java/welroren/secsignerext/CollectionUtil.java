package welroren.secsignerext;

import java.util.Arrays;
import java.util.Collection;

/**
 * Small helpers for collections and byte arrays.
 */
public class CollectionUtil {
  /**
   * Appends all elements of <code>from</code> to <code>to</code>; does nothing if either is <code>null</code>.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void appendTo(Collection from, Collection to) {
    if (from != null && to != null) to.addAll(from);
  }

  public static boolean bytesEqual(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }

  /**
   * @return the bytes as upper-case hex digits, "null" for <code>null</code>.
   */
  public static String toHex(byte[] bytes) {
    if (bytes == null) return "null";
    StringBuilder b = new StringBuilder();
    for (byte x : bytes) b.append(String.format("%02X", x & 0xff));
    return b.toString();
  }
}
