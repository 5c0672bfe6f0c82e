/*
 * Decodes the base-128 content of an OBJECT IDENTIFIER into its dotted text, which is also how the
 * value is printed.
 */
package welroren.secsignerext;

import java.math.BigInteger;

/**
 * ASN.1 OBJECT IDENTIFIER.
 */
public class Asn1ObjectIdentifier extends Asn1Object {
  Asn1ObjectIdentifier(byte[] data, int offset, int tag, int contentOffset, int length) {
    super(data, offset, tag, contentOffset, length);
  }

  /**
   * @return the dotted form, for example "2.5.29.35".
   */
  public String getId() {
    StringBuilder b = new StringBuilder();
    BigInteger value = BigInteger.ZERO;
    boolean first = true;
    // Each arc is built from 7-bit groups, and a byte with the top bit clear ends the arc.
    for (int i = contentOffset; i < offset + length; i++) {
      value = value.shiftLeft(7).or(BigInteger.valueOf(data[i] & 0x7f));
      if ((data[i] & 0x80) == 0) {
        if (first) {
          // The first encoded number holds two arcs as 40*X+Y with X at most 2: byte 0x55 (85)
          // gives min(85,80)/40 = 2 and 85-80 = 5, so "2.5".
          int arc = value.min(BigInteger.valueOf(80)).intValue() / 40;
          b.append(arc).append('.').append(value.subtract(BigInteger.valueOf(arc * 40)));
          first = false;
        } else {
          b.append('.').append(value);
        }
        value = BigInteger.ZERO;
      }
    }
    return b.toString();
  }

  @Override
  public String toIndentedString(String indent, boolean isAlNum) {
    return (isAlNum ? indent : "") + getId();
  }
}
