/*
 * Parses an ASN.1 sequence into the fields of a certificate revocation list and hands encoding
 * requests back to that same sequence. The constructor calls parseFields, which walks the sequence
 * with a single index and moves past an optional item (version, next update, revoked list,
 * extensions) only when its type matches. The encoding methods delegate to the stored sequence
 * rather than re-encoding the parsed fields. toIndentedString renders the parsed fields as nested,
 * indented text.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * ASN.1 type:<br>
 * <code>CertificateRevocationList ::= SEQUENCE {</code><br>
 * <code>version    = Zahl (v1) (0..1)</code><br>
 * <code>signature  = Algorithmus</code><br>
 * <code>issuer     = Name</code><br>
 * <code>thisUpdate = Zeit</code><br>
 * <code>nextUpdate = Zeit (0..1)</code><br>
 * <code>certList   = SEQUENCE (0..1)</code><br>
 * <code>crlExts    = [0] EXPLICIT extensions (0..1)</code><br>
 * <code>}</code><br>
 *
 */
public class CertificateRevocationList extends Asn1Object implements Encodable {
  private ArrayList<X509Extension> extensions = new ArrayList<X509Extension>();
  /**
   * Stays 0 (v1) when the leading integer is absent, so a list without a version field counts as
   * v1.
   */
  private BigInteger version = BigInteger.valueOf(0);
  private AlgorithmIdentifier signatureAlgorithm;
  private DistinguishedName issuer;
  private Date thisUpdate;
  private Date nextUpdate;
  /**
   * Kept as the raw sequence and left null when the list has no revoked entries.
   */
  private Asn1Sequence revokedCertificates;
  private Asn1Sequence sequence;

  public CertificateRevocationList(Asn1Sequence seq) throws ParseException {
    sequence = seq;
    parseFields();
  }

  /**
   * Signature, issuer and this-update are cast without type checks, so they must appear in that
   * order. Each optional item advances i only when it is present.
   */
  public void parseFields() throws ParseException {
    int i = 0;
    Asn1Object item = sequence.get(i);
    if (item instanceof Asn1Integer) {
      version = ((Asn1Integer)item).getValue();
      i++;
    }

    // signature
    signatureAlgorithm = new AlgorithmIdentifier((Asn1Sequence)sequence.get(i));
    i++;

    // issuer
    issuer = new DistinguishedName((Asn1Sequence)sequence.get(i));
    i++;

    // this update
    thisUpdate = ((Asn1GeneralizedTime)sequence.get(i)).getDate();
    i++;

    // next update
    item = sequence.get(i);
    if (item instanceof Asn1GeneralizedTime) {
      nextUpdate = ((Asn1GeneralizedTime)item).getDate();
      i++;
    }

    // The size check lets a list end right after the update times without reading past the last
    // item.
    if (i < sequence.size()) {
      item = sequence.get(i);
      if (item instanceof Asn1Sequence) {
        revokedCertificates = (Asn1Sequence)item;
        i++;
      }
    }

    // Extensions are read only for a version above 0 (v2 and later). With version 0, a trailing
    // tagged item is left unparsed and the extension list stays empty.
    if (version.intValue() > 0) {
      if (i < sequence.size()) {
        item = sequence.get(i);
        if (item instanceof Asn1TaggedObject) {
          int j = 0;
          try {
            Asn1TaggedObject tagged = (Asn1TaggedObject)item;
            Asn1Sequence extensionSequence = (Asn1Sequence)tagged.getObject();

            for (j = 0; j < extensionSequence.size(); j++) {
              X509Extension ext = X509Extension.parse((Asn1Sequence)extensionSequence.get(j));
              extensions.add(ext);
            }
          }
          catch (IOException eex) {
            // The error offset is the index of the failing extension; a failure in the third one
            // reports 2.
            throw new ParseException("Cannot parse certificate extension:  " + eex.getMessage(), j);
          }
        }
      }
    }
  }

  public BigInteger getVersion() {
    return version;
  }

  public AlgorithmIdentifier getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  public DistinguishedName getIssuer() {
    return issuer;
  }

  public Date getThisUpdate() {
    return thisUpdate;
  }

  public Date getNextUpdate() {
    return nextUpdate;
  }

  @Override
  public byte[] getEncoded() {
    return sequence.getEncoded();
  }

  @Override
  public void encode(OutputStream out) throws IOException {
    sequence.encode(out);
  }

  @Override
  public long getEncodedLength() {
    return sequence.getEncodedLength();
  }

  @Override
  public long getEncodedOffset() {
    return sequence.getEncodedOffset();
  }

  @Override
  public String toIndentedString(String indent, boolean isAlNum) throws ParseException {
    String indent1 = indent + "    ";
    String indent2 = indent + "        ";
    StringBuffer b = new StringBuffer();

    if (isAlNum) {
      b.append(indent);
    }
    b.append("{\n");
    b.append(indent1 + "version = ");
    // The stored value is zero-based, so a stored 1 prints as v2.
    b.append("v" + (getVersion().intValue() + 1) + '\n');
    b.append(indent1 + "signature =\n");
    b.append(getSignatureAlgorithm().toIndentedString(indent1, true) + '\n');
    b.append(indent1 + "issuer =\n");
    b.append(getIssuer().toIndentedString(indent1, true) + '\n');
    b.append(indent1 + "this update = ");
    b.append(getThisUpdate() + "\n");
    b.append(indent1 + "next update = ");
    // A missing next update prints as null through string concatenation.
    b.append(getNextUpdate() + "\n");
    if (revokedCertificates != null) {
      b.append(indent1 + "revoked certificates =\n");
      b.append(revokedCertificates.toIndentedString(indent1, true) + '\n');
    }

    // The braces are written even when the list has no extensions, so the block is never omitted.
    b.append(indent1 + "extensions = \n");
    b.append(indent1 + "{\n");

    for (X509Extension e : extensions) {
      b.append(e.getOid().toIndentedString(indent2, true));
      b.append(" = ");
      b.append(e.toIndentedString(indent2, false) + '\n');
    }
    b.append(indent1 + "}\n");
    b.append(indent);
    b.append("}");


    return b.toString();
  }
}
