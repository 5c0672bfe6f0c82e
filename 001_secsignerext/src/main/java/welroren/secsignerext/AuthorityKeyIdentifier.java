/*
 * Reads the authority key identifier extension from its parsed value into a key identifier, an
 * issuer name and a serial number, each left null when its element is absent.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Authority key identifier extension: <code>SEQUENCE { [0] keyIdentifier, [1] authorityCertIssuer,
 * [2] authorityCertSerialNumber }</code>, all optional.
 */
public class AuthorityKeyIdentifier extends X509Extension {
  private byte[] keyIdentifier;
  private DistinguishedName issuerName;
  private BigInteger serialNumber;

  @Override
  protected void parseValue() throws ParseException {
    Asn1Sequence seq = (Asn1Sequence)value;
    for (int i = 0; i < seq.size(); i++) {
      Asn1Object item = seq.get(i);
      // 0x80 is the primitive [0] keyIdentifier, whose content bytes are the identifier itself.
      if (item.getTag() == 0x80) {
        keyIdentifier = item.getContent();
      } else if (item.getTag() == 0xa1) {
        // GeneralNames: the first directoryName [4]
        Asn1Object name = ((Asn1TaggedObject)item).getObject();
        // Only the first GeneralName inside [1] is looked at; 0xa4 is directoryName, whose
        // explicit content is the Name SEQUENCE.
        if (name.getTag() == 0xa4) {
          issuerName = new DistinguishedName((Asn1Sequence)((Asn1TaggedObject)name).getObject());
        }
      } else if (item.getTag() == 0x82) {
        // 0x82 is the primitive [2] serial number, read as a signed number just like an INTEGER.
        serialNumber = new BigInteger(item.getContent());
      }
    }
  }

  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }

  public DistinguishedName getIssuerName() {
    return issuerName;
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  @Override
  public String toIndentedString(String indent, boolean isAlNum) {
    // A missing key identifier prints as "null"; issuer and serial number are printed only when
    // the issuer was found.
    return (isAlNum ? indent : "") + "keyIdentifier=" + CollectionUtil.toHex(keyIdentifier)
        + (issuerName != null ? ", issuer=" + issuerName + ", serialNumber=" + serialNumber : "");
  }
}
