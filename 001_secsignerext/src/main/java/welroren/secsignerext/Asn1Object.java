package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

/**
 * A DER encoded ASN.1 value inside a byte array. The typed values (sequence, integer, time, object
 * identifier, tagged object) are subclasses; every other type is kept as this class with its
 * content bytes.
 */
public class Asn1Object implements Encodable {
  protected final byte[] data;
  protected final int offset;
  protected final int tag;
  protected final int contentOffset;
  protected final int length;

  /**
   * For a value that takes its encoding from another one.
   */
  protected Asn1Object() {
    this(null, 0, 0, 0, 0);
  }

  protected Asn1Object(byte[] data, int offset, int tag, int contentOffset, int length) {
    this.data = data;
    this.offset = offset;
    this.tag = tag;
    this.contentOffset = contentOffset;
    this.length = length;
  }

  /**
   * Reads the DER value that starts at the beginning of the given bytes.
   */
  public static Asn1Object parse(byte[] data) throws ParseException {
    return parse(data, 0, data.length);
  }

  /**
   * Reads the DER value that starts at <code>offset</code> and must end before <code>end</code>.
   */
  static Asn1Object parse(byte[] data, int offset, int end) throws ParseException {
    if (offset + 2 > end) throw new ParseException("ASN.1 value truncated", offset);
    int tag = data[offset] & 0xff;
    if ((tag & 0x1f) == 0x1f) throw new ParseException("Multi-byte ASN.1 tags are not supported", offset);
    int pos = offset + 1;
    int len = data[pos++] & 0xff;
    if (len == 0x80) throw new ParseException("Indefinite length is not DER", offset);
    if (len > 0x80) {
      int n = len & 0x7f;
      if (n > 3 || pos + n > end) throw new ParseException("Bad ASN.1 length", offset);
      len = 0;
      for (int i = 0; i < n; i++) len = (len << 8) | (data[pos++] & 0xff);
    }
    if (pos + len > end) throw new ParseException("ASN.1 value truncated", offset);
    int total = pos + len - offset;
    switch (tag) {
      case 0x30:
      case 0x31:
        return new Asn1Sequence(data, offset, tag, pos, total);
      case 0x02:
        return new Asn1Integer(data, offset, tag, pos, total);
      case 0x06:
        return new Asn1ObjectIdentifier(data, offset, tag, pos, total);
      case 0x17:
      case 0x18:
        return new Asn1GeneralizedTime(data, offset, tag, pos, total);
      default:
        if ((tag & 0xe0) == 0xa0) return new Asn1TaggedObject(data, offset, tag, pos, total);
        return new Asn1Object(data, offset, tag, pos, total);
    }
  }

  public int getTag() {
    return tag;
  }

  public byte[] getContent() {
    return Arrays.copyOfRange(data, contentOffset, offset + length);
  }

  /**
   * The text of a string type.
   */
  public String getText() {
    return new String(data, contentOffset, offset + length - contentOffset,
        tag == 0x1e ? StandardCharsets.UTF_16BE : tag == 0x0c ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
  }

  @Override
  public byte[] getEncoded() {
    return Arrays.copyOfRange(data, offset, offset + length);
  }

  @Override
  public void encode(OutputStream out) throws IOException {
    out.write(data, offset, length);
  }

  public long getEncodedLength() {
    return length;
  }

  public long getEncodedOffset() {
    return offset;
  }

  public String toIndentedString(String indent, boolean isAlNum) throws ParseException {
    String value;
    switch (tag) {
      case 0x01:
        value = data[contentOffset] != 0 ? "TRUE" : "FALSE";
        break;
      case 0x05:
        value = "NULL";
        break;
      case 0x0c: case 0x12: case 0x13: case 0x14: case 0x16: case 0x1a: case 0x1e:
        value = '"' + getText() + '"';
        break;
      default:
        value = "[" + Integer.toHexString(tag) + "] " + CollectionUtil.toHex(getContent());
    }
    return (isAlNum ? indent : "") + value;
  }
}
