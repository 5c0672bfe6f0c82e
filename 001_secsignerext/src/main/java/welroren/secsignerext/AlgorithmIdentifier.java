package welroren.secsignerext;

import java.text.ParseException;

/**
 * ASN.1 type <code>AlgorithmIdentifier ::= SEQUENCE { algorithm OID, parameters ANY (0..1) }</code>.
 */
public class AlgorithmIdentifier {
  private final String algorithm;
  private final Asn1Object parameters;

  public AlgorithmIdentifier(Asn1Sequence seq) {
    algorithm = ((Asn1ObjectIdentifier)seq.get(0)).getId();
    parameters = seq.get(1);
  }

  public String toIndentedString(String indent, boolean isAlNum) throws ParseException {
    String text = (isAlNum ? indent : "") + algorithm;
    // absent or NULL parameters are not printed
    if (parameters != null && parameters.getTag() != 0x05) {
      text += " " + parameters.toIndentedString(indent, false);
    }
    return text;
  }
}
