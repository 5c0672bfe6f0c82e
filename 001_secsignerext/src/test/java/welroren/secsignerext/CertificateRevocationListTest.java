/*
 * Builds signed v2 CRLs with BouncyCastle, parses their to-be-signed part through Asn1Object.parse
 * and CertificateRevocationList, and checks the printed fields, the update dates and that the
 * parsed object re-encodes exactly the bytes it came from. Malformed DER must raise
 * ParseException.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CertificateRevocationListTest {
  /**
   * Whole seconds, so the date survives the seconds precision of the ASN.1 time encodings and
   * compares equal after parsing.
   */
  private static final Date THIS_UPDATE = new Date(1800000000000L);
  /** after 2049: encoded as GeneralizedTime, thisUpdate as UTCTime */
  private static final Date NEXT_UPDATE = new Date(2560000000000L);

  private static byte[] crl(Date nextUpdate, boolean revoked) throws Exception {
    X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name("CN=Test CRL CA,C=DE"), THIS_UPDATE);
    if (nextUpdate != null) b.setNextUpdate(nextUpdate);
    if (revoked) b.addCRLEntry(BigInteger.valueOf(4711), THIS_UPDATE, CRLReason.keyCompromise);
    b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(42)));
    // Signed with a fresh key each time; the tests parse the CRL but never verify the signature.
    return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(TestPki.key().getPrivate())).getEncoded();
  }

  private static CertificateRevocationList parse(byte[] der) throws ParseException {
    // The outer sequence holds the to-be-signed list, the algorithm and the signature; element 0
    // is the list that CertificateRevocationList reads.
    return new CertificateRevocationList((Asn1Sequence)((Asn1Sequence)Asn1Object.parse(der)).get(0));
  }

  @Test
  void printsTheFieldsAndEncodesTheSameBytes() throws Exception {
    byte[] der = crl(NEXT_UPDATE, true);
    CertificateRevocationList crl = parse(der);

    String text = crl.toIndentedString("", false);
    assertTrue(text.contains("version = v2"), text);
    assertTrue(text.contains("CN=Test CRL CA, C=DE"), text);
    assertTrue(text.contains("revoked certificates =") && text.contains("4711"), text);
    assertTrue(text.contains("2.5.29.20 = 42"), text);
    assertEquals(THIS_UPDATE, crl.getThisUpdate());
    assertEquals(NEXT_UPDATE, crl.getNextUpdate());
    // The offset and length are positions in the whole CRL's bytes, so the slice they mark must
    // equal the list's own encoding.
    int from = (int)crl.getEncodedOffset();
    assertArrayEquals(Arrays.copyOfRange(der, from, from + (int)crl.getEncodedLength()), crl.getEncoded());
  }

  @Test
  void optionalFieldsMayBeAbsent() throws Exception {
    CertificateRevocationList crl = parse(crl(null, false));

    String text = crl.toIndentedString("", false);
    assertNull(crl.getNextUpdate());
    // Without next update the field prints as null, and with no entries the revoked certificates
    // heading is left out.
    assertTrue(text.contains("next update = null"), text);
    assertFalse(text.contains("revoked certificates"), text);
    assertTrue(text.contains("2.5.29.20 = 42"), text);
  }

  @Test
  void rejectsMalformedDer() throws Exception {
    byte[] der = crl(NEXT_UPDATE, true);
    assertThrows(ParseException.class, () -> Asn1Object.parse(Arrays.copyOf(der, der.length - 1)));
    // The length byte 0x80 is the indefinite form, which DER does not allow.
    assertThrows(ParseException.class, () -> Asn1Object.parse(new byte[] {0x30, (byte)0x80, 0, 0}));
    assertThrows(ParseException.class, () -> Asn1Object.parse(new byte[0]));
  }
}
