/*
 * Reads an INTEGER's content bytes as a signed two's-complement number, so content 00 FF gives 255
 * and FF gives -1.
 */
package welroren.secsignerext;

import java.math.BigInteger;

/**
 * ASN.1 INTEGER.
 */
public class Asn1Integer extends Asn1Object {
  Asn1Integer(byte[] data, int offset, int tag, int contentOffset, int length) {
    super(data, offset, tag, contentOffset, length);
  }

  public BigInteger getValue() {
    return new BigInteger(getContent());
  }

  @Override
  public String toIndentedString(String indent, boolean isAlNum) {
    return (isAlNum ? indent : "") + getValue();
  }
}
