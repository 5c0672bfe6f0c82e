package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;

/**
 * ASN.1 type <code>Extension ::= SEQUENCE { extnID OID, critical BOOLEAN DEFAULT FALSE, extnValue OCTET STRING }</code>.
 * The kinds that are read further are subclasses.
 */
public class X509Extension {
  private ExtensionOid oid;
  private boolean critical;
  /** the DER value inside the extnValue octet string */
  protected Asn1Object value;

  /**
   * Reads an extension as the kind its object identifier names.
   *
   * @throws IOException if the extension is not well formed.
   */
  public static X509Extension parse(Asn1Sequence seq) throws IOException {
    try {
      String id = ((Asn1ObjectIdentifier)seq.get(0)).getId();
      X509Extension ext;
      if (id.equals(ExtensionOid.AUTHORITY_KEY_IDENTIFIER)) {
        ext = new AuthorityKeyIdentifier();
      } else if (id.equals(ExtensionOid.SUBJECT_KEY_IDENTIFIER)) {
        ext = new DerOctetString();
      } else if (id.equals(ExtensionOid.CERT_GENERATION_DATE)) {
        ext = new ExtensionDate();
      } else {
        ext = new X509Extension();
      }
      ext.oid = new ExtensionOid(id);
      Asn1Object last = seq.get(seq.size() - 1);
      ext.critical = seq.size() == 3 && seq.get(1).getTag() == 0x01 && seq.get(1).getContent()[0] != 0;
      ext.value = Asn1Object.parse(last.getContent());
      ext.parseValue();
      return ext;
    }
    catch (ParseException | ClassCastException | NullPointerException e) {
      throw new IOException("Bad extension: " + e.getMessage(), e);
    }
  }

  /**
   * Reads the kind's fields from {@link #value}.
   */
  protected void parseValue() throws ParseException {
  }

  public ExtensionOid getOid() {
    return oid;
  }

  public String toIndentedString(String indent, boolean isAlNum) throws ParseException {
    return (critical ? "critical " : "") + value.toIndentedString(indent, isAlNum);
  }
}
