package welroren.secsignerext;

/**
 * A signed object other than a certificate whose signer chain is validated, such as a time stamp.
 */
public abstract class SignedObject extends CertificateBase {
  /**
   * @return a short text that names the object in the validation messages.
   */
  public abstract String getDescription();
}
