/*
 * Holds the elements of a SEQUENCE or SET, all parsed when the object is built, and prints them as
 * a nested block.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * ASN.1 SEQUENCE or SET with its elements.
 */
public class Asn1Sequence extends Asn1Object {
  private final ArrayList<Asn1Object> elements = new ArrayList<Asn1Object>();

  Asn1Sequence(byte[] data, int offset, int tag, int contentOffset, int length) throws ParseException {
    super(data, offset, tag, contentOffset, length);
    int end = offset + length;
    // Each element must end within this value; pos moves by the element's whole encoded length
    // (tag, length and content), and a malformed element makes construction throw ParseException.
    for (int pos = contentOffset; pos < end; ) {
      Asn1Object item = Asn1Object.parse(data, pos, end);
      elements.add(item);
      pos += item.length;
    }
  }

  /**
   * @return the element at the index, or <code>null</code> past the last one.
   */
  public Asn1Object get(int index) {
    return index < elements.size() ? elements.get(index) : null;
  }

  public int size() {
    return elements.size();
  }

  @Override
  public String toIndentedString(String indent, boolean isAlNum) throws ParseException {
    // Children go one per line, four spaces deeper, and the closing brace lines up with the given
    // indent.
    StringBuilder b = new StringBuilder(isAlNum ? indent : "");
    b.append("{\n");
    for (Asn1Object item : elements) {
      b.append(item.toIndentedString(indent + "    ", true)).append('\n');
    }
    return b.append(indent).append('}').toString();
  }
}
