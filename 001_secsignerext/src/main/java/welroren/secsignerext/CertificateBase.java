package welroren.secsignerext;

import java.math.BigInteger;
import java.util.Date;

/**
 * What the certificate chain validation reads of a certificate or another signed object.
 */
public abstract class CertificateBase {
  /** date and reason code of a known revocation, <code>null</code> if none is known */
  protected Date revocationDate;
  protected Integer revocationReason;

  public abstract Date getNotBefore();

  public abstract Date getNotAfter();

  public abstract DistinguishedName getIssuer();

  public abstract BigInteger getSerialNumber();

  /**
   * @return the extensions with the object identifier, or <code>null</code> if there is none.
   */
  public abstract X509Extension[] getExtensions(ExtensionOid oid);

  /**
   * @return <code>true</code> if the signature of this object verifies with the key of the issuer.
   * @throws ValidationException if the signature cannot be checked at all.
   */
  public abstract boolean isIssuedBy(X509Certificate issuer) throws ValidationException;

  public Date getRevocationDate() {
    return revocationDate;
  }

  public Integer getRevocationReason() {
    return revocationReason;
  }

  /**
   * Records a revocation, as an online check reported it.
   */
  public void setRevocation(Date date, Integer reason) {
    revocationDate = date;
    revocationReason = reason;
  }
}
