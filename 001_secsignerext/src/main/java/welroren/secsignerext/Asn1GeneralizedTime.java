/*
 * Turns the text of a UTCTime or GeneralizedTime value into a Date in UTC, and prints that date
 * for the ASN.1 dump.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * ASN.1 GeneralizedTime, and UTCTime (two-digit years, 1950 to 2049), which is read the same way.
 */
public class Asn1GeneralizedTime extends Asn1Object {
  Asn1GeneralizedTime(byte[] data, int offset, int tag, int contentOffset, int length) {
    super(data, offset, tag, contentOffset, length);
  }

  public Date getDate() throws ParseException {
    String text = getText();
    // UTCTime has two-digit years: "491231235959Z" sorts below "50" and becomes 2049, while
    // "500101000000Z" becomes 1950.
    if (tag == 0x17) {
      text = (text.compareTo("50") < 0 ? "20" : "19") + text;
    }
    // fractions of a second are dropped
    int dot = text.indexOf('.');
    // Appending Z puts back the suffix the pattern needs once the fraction is cut off; the parse
    // is strict, so any other layout throws ParseException.
    if (dot > 0) text = text.substring(0, dot) + "Z";
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    format.setLenient(false);
    return format.parse(text);
  }

  @Override
  public String toIndentedString(String indent, boolean isAlNum) throws ParseException {
    return (isAlNum ? indent : "") + getDate();
  }
}
