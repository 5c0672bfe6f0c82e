package welroren.secsignerext;

/**
 * Selects certificates by a name and optional bytes: with a name alone, the certificates with that
 * subject; with bytes, those with that subject and subject key identifier, or with that issuer and
 * serial number.
 */
public class CertSelector {
  private final DistinguishedName name;
  private final byte[] id;

  public CertSelector(DistinguishedName name, byte[] id) {
    this.name = name;
    this.id = id;
  }

  public boolean matches(X509Certificate cert) {
    if (id == null) return name.equals(cert.getSubject());
    if (name.equals(cert.getIssuer()) && CollectionUtil.bytesEqual(id, cert.getSerialNumber().toByteArray())) return true;
    if (!name.equals(cert.getSubject())) return false;
    X509Extension[] keyIds = cert.getExtensions(new ExtensionOid(ExtensionOid.SUBJECT_KEY_IDENTIFIER));
    return keyIds != null && CollectionUtil.bytesEqual(id, ((DerOctetString)keyIds[0]).getOctets());
  }
}
