package welroren.secsignerext;

/**
 * The object identifier of a certificate or CRL extension.
 */
public class ExtensionOid {
  public static final String SUBJECT_KEY_IDENTIFIER = "2.5.29.14";
  public static final String AUTHORITY_KEY_IDENTIFIER = "2.5.29.35";
  /** Common PKI date of certificate generation */
  public static final String CERT_GENERATION_DATE = "1.3.36.8.3.1";

  private final String id;

  public ExtensionOid(String id) {
    this.id = id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ExtensionOid && id.equals(((ExtensionOid)o).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  public String toIndentedString(String indent, boolean isAlNum) {
    return (isAlNum ? indent : "") + id;
  }
}
