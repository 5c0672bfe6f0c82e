/*
 * Parses a DER certificate once, at construction, into serial number, issuer, subject, validity
 * and extension objects, and keeps the bytes for equality and for JDK signature checks.
 * CaCertificateStore.load sets the trust flags, which are package fields. The accessors answer the
 * chain validation: extensions by object identifier, basic constraints, QC statements, restriction
 * text and issuer signature.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * An X.509 certificate read from its DER bytes, with what the CA data says of it (trust anchor,
 * trust centre, marked invalid).
 */
public class X509Certificate extends CertificateBase {
  private static final String BASIC_CONSTRAINTS = "2.5.29.19";
  private static final String QC_STATEMENTS = "1.3.6.1.5.5.7.1.3";
  /** Common PKI restriction */
  private static final String RESTRICTION = "1.3.36.8.3.8";
  private static final String QC_COMPLIANCE = "0.4.0.1862.1.1";
  private static final String QC_SSCD = "0.4.0.1862.1.4";

  private final byte[] encoded;
  private final BigInteger serialNumber;
  private final DistinguishedName issuer;
  private final DistinguishedName subject;
  private final Date notBefore;
  private final Date notAfter;
  private final ArrayList<X509Extension> extensions = new ArrayList<X509Extension>();

  boolean trustAnchor;
  Long trustedCaId;
  boolean markedInvalid;

  public X509Certificate(byte[] encoded) throws ParseException {
    this.encoded = encoded;
    try {
      // Element 0 of the outer Certificate SEQUENCE is the TBSCertificate; the signature algorithm
      // and signature value are not read.
      Asn1Sequence tbs = (Asn1Sequence)((Asn1Sequence)Asn1Object.parse(encoded)).get(0);
      // the version [0] is optional
      int i = tbs.get(0).getTag() == 0xa0 ? 1 : 0;
      // When the version is present, i is 1, so the serial is tbs[1], the issuer tbs[3], the
      // validity tbs[4] and the subject tbs[5]; the signature algorithm and public key info are
      // skipped.
      serialNumber = ((Asn1Integer)tbs.get(i)).getValue();
      issuer = new DistinguishedName((Asn1Sequence)tbs.get(i + 2));
      Asn1Sequence validity = (Asn1Sequence)tbs.get(i + 3);
      // The cast works for UTCTime and GeneralizedTime alike, because Asn1Object.parse builds
      // Asn1GeneralizedTime for both tags 0x17 and 0x18.
      notBefore = ((Asn1GeneralizedTime)validity.get(0)).getDate();
      notAfter = ((Asn1GeneralizedTime)validity.get(1)).getDate();
      subject = new DistinguishedName((Asn1Sequence)tbs.get(i + 4));
      // After the public key info come the optional unique identifiers and the [3] extensions;
      // matching on tag 0xa3 skips the unique identifiers.
      for (int j = i + 6; j < tbs.size(); j++) {
        if (tbs.get(j).getTag() == 0xa3) {
          Asn1Sequence list = (Asn1Sequence)((Asn1TaggedObject)tbs.get(j)).getObject();
          for (int k = 0; k < list.size(); k++) {
            extensions.add(X509Extension.parse((Asn1Sequence)list.get(k)));
          }
        }
      }
    }
    catch (ClassCastException | NullPointerException | IOException e) {
      // Wrong element types, missing elements and bad extensions all become one ParseException at
      // offset 0, while ParseExceptions from the DER reader pass through unchanged.
      throw new ParseException("Not an X.509 certificate: " + e.getMessage(), 0);
    }
  }

  public byte[] getEncoded() {
    return encoded.clone();
  }

  public DistinguishedName getSubject() {
    return subject;
  }

  public String getDisplayName() {
    return subject.getDisplayName();
  }

  /**
   * @return <code>true</code> if the subject is a pseudonym: a pseudonym attribute, or a common
   *         name that ends in ":PN".
   */
  public boolean hasSuffix() {
    return subject.getName().contains("2.5.4.65=") || subject.getDisplayName().endsWith(":PN");
  }

  @Override
  public DistinguishedName getIssuer() {
    return issuer;
  }

  @Override
  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  @Override
  public Date getNotBefore() {
    return notBefore;
  }

  @Override
  public Date getNotAfter() {
    return notAfter;
  }

  @Override
  public X509Extension[] getExtensions(ExtensionOid oid) {
    ArrayList<X509Extension> found = new ArrayList<X509Extension>();
    for (X509Extension e : extensions) {
      if (e.getOid().equals(oid)) found.add(e);
    }
    // Returns null rather than an empty array, so callers must test for null before reading [0].
    return found.isEmpty() ? null : found.toArray(new X509Extension[0]);
  }

  /**
   * @return the path length constraint of a CA certificate (<code>Integer.MAX_VALUE</code> if it
   *         has none), a negative value for a certificate that is not a CA.
   * @throws InvalidClassException if the basic constraints cannot be read.
   */
  public int getPathLengthConstraint() throws InvalidClassException {
    X509Extension[] ext = getExtensions(new ExtensionOid(BASIC_CONSTRAINTS));
    // With no extension, or with cA absent or FALSE, the result is -1; {TRUE, 2} gives 2, and
    // {TRUE} alone gives Integer.MAX_VALUE.
    if (ext == null) return -1;
    if (!(ext[0].value instanceof Asn1Sequence)) throw new InvalidClassException("Bad basic constraints of " + subject);
    Asn1Sequence seq = (Asn1Sequence)ext[0].value;
    Asn1Object ca = seq.get(0);
    if (ca == null || ca.getTag() != 0x01 || ca.getContent()[0] == 0) return -1;
    return seq.get(1) instanceof Asn1Integer ? ((Asn1Integer)seq.get(1)).getValue().intValue() : Integer.MAX_VALUE;
  }

  public boolean isTrustAnchor() {
    return trustAnchor;
  }

  /**
   * @return the id of the trust centre the CA data assigns this certificate to, or <code>null</code>.
   */
  public Long getTrustedCaId() {
    return trustedCaId;
  }

  public boolean isMarkedInvalid() {
    return markedInvalid;
  }

  /**
   * @return the text of the restriction extension, <code>null</code> if the certificate has none.
   */
  public Object getRestrictions() {
    X509Extension[] ext = getExtensions(new ExtensionOid(RESTRICTION));
    return ext == null ? null : ext[0].value.getText();
  }

  public boolean isQualified() {
    return hasQcStatement(QC_COMPLIANCE);
  }

  public boolean isOnSecureSignatureDevice() {
    return hasQcStatement(QC_SSCD);
  }

  private boolean hasQcStatement(String statement) {
    X509Extension[] ext = getExtensions(new ExtensionOid(QC_STATEMENTS));
    // Only the first QC statements extension is looked at; each statement is a SEQUENCE whose
    // first element is its identifier, and any other element is skipped.
    if (ext == null || !(ext[0].value instanceof Asn1Sequence)) return false;
    Asn1Sequence statements = (Asn1Sequence)ext[0].value;
    for (int i = 0; i < statements.size(); i++) {
      Asn1Object id = statements.get(i) instanceof Asn1Sequence ? ((Asn1Sequence)statements.get(i)).get(0) : null;
      if (id instanceof Asn1ObjectIdentifier && ((Asn1ObjectIdentifier)id).getId().equals(statement)) return true;
    }
    return false;
  }

  @Override
  public boolean isIssuedBy(X509Certificate issuerCertificate) throws ValidationException {
    try {
      // Both certificates are rebuilt as JDK certificates on every call.
      toJdkCertificate().verify(issuerCertificate.toJdkCertificate().getPublicKey());
      return true;
    }
    catch (SignatureException | InvalidKeyException e) {
      // A signature that does not match the issuer's key gives false.
      return false;
    }
    catch (GeneralSecurityException e) {
      // Other failures, such as an unknown algorithm or unreadable bytes, mean the signature
      // cannot be checked at all.
      throw new ValidationException("Cannot check the signature of " + subject, e);
    }
  }

  private java.security.cert.X509Certificate toJdkCertificate() throws GeneralSecurityException {
    return (java.security.cert.X509Certificate)CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(encoded));
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash use the full encoded bytes, so CaCertificateStore.addCertificates skips
    // only an identical encoding.
    return o instanceof X509Certificate && Arrays.equals(encoded, ((X509Certificate)o).encoded);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(encoded);
  }

  @Override
  public String toString() {
    return subject + "\n    issuer: " + issuer + "\n    serial number: 0x" + serialNumber.toString(16)
        + "\n    valid from " + notBefore + " to " + notAfter;
  }
}
