package welroren.secsignerext;

import java.text.ParseException;
import java.util.Date;

/**
 * An extension whose value is a GeneralizedTime, such as the date of certificate generation.
 */
public class ExtensionDate extends X509Extension {
  private Date date;

  @Override
  protected void parseValue() throws ParseException {
    date = ((Asn1GeneralizedTime)value).getDate();
  }

  public Date getDate() {
    return date;
  }

  @Override
  public String toIndentedString(String indent, boolean isAlNum) {
    return (isAlNum ? indent : "") + date;
  }
}
