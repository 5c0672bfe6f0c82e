package welroren.secsignerext;

/**
 * An extension whose value is an OCTET STRING, such as the subject key identifier.
 */
public class DerOctetString extends X509Extension {
  public byte[] getOctets() {
    return value.getContent();
  }

  @Override
  public String toIndentedString(String indent, boolean isAlNum) {
    return (isAlNum ? indent : "") + CollectionUtil.toHex(getOctets());
  }
}
