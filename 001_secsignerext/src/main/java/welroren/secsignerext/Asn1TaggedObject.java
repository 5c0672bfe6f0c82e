package welroren.secsignerext;

import java.text.ParseException;

/**
 * A constructed context-specific value such as <code>[0] EXPLICIT</code>.
 */
public class Asn1TaggedObject extends Asn1Object {
  Asn1TaggedObject(byte[] data, int offset, int tag, int contentOffset, int length) {
    super(data, offset, tag, contentOffset, length);
  }

  /**
   * @return the value inside the tag.
   */
  public Asn1Object getObject() throws ParseException {
    return Asn1Object.parse(data, contentOffset, offset + length);
  }

  @Override
  public String toIndentedString(String indent, boolean isAlNum) throws ParseException {
    return (isAlNum ? indent : "") + "[" + (tag & 0x1f) + "] " + getObject().toIndentedString(indent, false);
  }
}
