/*
 * Checks CertificateChainValidator.validateChain against a three-level PKI made once per class: a
 * self-signed root, a sub CA under it and an end-entity signer under the sub CA. Each test writes
 * CA data into its temporary folder through TestPki.store, with flags such as anchor,
 * trustcenter=1 or invalid per certificate. It then checks the returned code, the messages and
 * info rows, the built chain and the last validation event. The four vectors are instance fields,
 * so each test starts with them empty.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateChainValidatorTest {
  private static final String ROOT = "CN=Test Root CA,O=Test Trust,C=DE";
  private static final String SUB = "CN=Test Sub CA,O=Test Trust,C=DE";
  private static KeyPair rootKey, subKey, userKey;
  private static byte[] root, sub, signer;

  @TempDir
  Path dir;
  /**
   * A test that validates more than once clears messages before a check that searches all of them,
   * since rows from earlier runs would match too.
   */
  private final Vector<String> messages = new Vector<String>();
  private final Vector<String> infos = new Vector<String>();
  private final Vector<CertificateBase> chain = new Vector<CertificateBase>();
  private final Vector<ValidationEvent> events = new Vector<ValidationEvent>();

  @BeforeAll
  static void pki() throws Exception {
    rootKey = TestPki.key();
    subKey = TestPki.key();
    userKey = TestPki.key();
    // Integer.MAX_VALUE makes TestPki add CA basic constraints without a path length.
    root = TestPki.cert(ROOT, rootKey, ROOT, rootKey, Integer.MAX_VALUE, 3650);
    // Path length 0 allows no CA below the sub CA, which pathLengthLimitsTheCasBelowAnIssuer
    // relies on.
    sub = TestPki.cert(SUB, subKey, ROOT, rootKey, 0, 1800);
    // null leaves out basic constraints, so the signer is no CA; it is valid from yesterday for
    // 365 days.
    signer = TestPki.cert("CN=Alice,C=DE", userKey, SUB, subKey, null, 365);
  }

  /**
   * Every test passes the two false flags unchanged; only the date and the qualified and
   * secure-device requirements vary.
   */
  private int validate(CaCertificateStore store, X509Certificate cert, Date at, boolean qualified, boolean secureDevice) {
    return new CertificateChainValidator(store).validateChain(cert, at, messages, infos, chain, events, false, false,
        qualified, secureDevice);
  }

  private int validate(CaCertificateStore store, byte[] cert) throws Exception {
    return validate(store, new X509Certificate(cert), new Date(), false, false);
  }

  private CaCertificateStore trusted() throws Exception {
    // The root is both anchor and of trust centre 1, named "Test Trust" in the written data; the
    // sub CA is only of trust centre 1.
    return TestPki.store(dir, root, "anchor trustcenter=1", sub, "trustcenter=1");
  }

  private String lastEvent() {
    return events.lastElement().toString();
  }

  @Test
  void chainToTrustedRootIsValid() throws Exception {
    // A complete chain returns 1 and lists signer, sub CA and root, with the root last.
    assertEquals(1, validate(trusted(), signer));
    assertEquals(3, chain.size());
    assertEquals(new X509Certificate(root), chain.lastElement());
    assertEquals(3, infos.size());
    assertTrue(messages.lastElement().contains("self-signed root"), messages.toString());
    assertEquals("24", lastEvent());
  }

  @Test
  void trustDecidesBetweenMissingAndUntrustedRoots() throws Exception {
    // a trust anchor below a missing root completes the chain
    assertEquals(1, validate(TestPki.store(dir, sub, "anchor"), signer));
    // no issuer known at all
    assertEquals(-1, validate(TestPki.store(dir), signer));
    assertEquals("6003", lastEvent());
    // a root in the data that is neither trusted nor of a trust centre
    assertEquals(-1, validate(TestPki.store(dir, root, "", sub, ""), signer));
    // the root of a known trust centre that is not trusted
    events.clear();
    // A root flagged only as of a trust centre gives -2 instead of -1, and the event and message
    // carry the centre's name read from the data.
    assertEquals(-2, validate(TestPki.store(dir, root, "trustcenter=1", sub, ""), signer));
    assertEquals("5012 Test Trust", lastEvent());
    assertTrue(messages.lastElement().contains("Test Trust"), messages.toString());
  }

  @Test
  void signerMustBeValidAtTheTestDate() throws Exception {
    X509Certificate cert = new X509Certificate(signer);
    // 400 days ahead lies past the signer's 365-day end and 2 days back lies before its start,
    // yesterday; both give -3.
    assertEquals(-3, validate(trusted(), cert, new Date(System.currentTimeMillis() + 400 * TestPki.DAY), false, false));
    assertEquals("6000", lastEvent());
    assertEquals(-3, validate(trusted(), cert, new Date(System.currentTimeMillis() - 2 * TestPki.DAY), false, false));
  }

  @Test
  void issuerMustBeAMatchingCa() throws Exception {
    // issuer without basic constraints
    KeyPair eeKey = TestPki.key();
    // Signed by the root but without basic constraints, so it cannot issue the next certificate.
    byte[] notCa = TestPki.cert("CN=Not A CA", eeKey, ROOT, rootKey, null, 365);
    assertEquals(-3, validate(TestPki.store(dir, root, "anchor", notCa, ""),
        TestPki.cert("CN=Bob", userKey, "CN=Not A CA", eeKey, null, 30)));
    assertTrue(messages.toString().contains("not a CA"), messages.toString());

    // authority key identifier of another key
    messages.clear();
    // No certificate's subject key identifier matches 01 02 03 04; TestPki adds no authority key
    // identifier of its own when one is given.
    Extension otherKeyId = new Extension(Extension.authorityKeyIdentifier, false,
        new AuthorityKeyIdentifier(new byte[] {1, 2, 3, 4}).getEncoded());
    assertEquals(-3, validate(trusted(), TestPki.cert("CN=Carol", userKey, SUB, subKey, null, 30, otherKeyId)));
    assertTrue(messages.toString().contains("key identifier"), messages.toString());

    // signed by another key than the named issuer's
    messages.clear();
    Extension subKeyId = new Extension(Extension.authorityKeyIdentifier, false,
        new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(subKey.getPublic()).getEncoded());
    // Names the sub CA and carries its key identifier, yet is signed with the user key, so the
    // signature check fails.
    assertEquals(-3, validate(trusted(), TestPki.cert("CN=Dave", userKey, SUB, userKey, null, 30, subKeyId)));
    assertTrue(messages.toString().contains("does not verify"), messages.toString());
  }

  @Test
  void pathLengthLimitsTheCasBelowAnIssuer() throws Exception {
    KeyPair lowKey = TestPki.key();
    // A CA under the sub CA breaks the sub CA's path length 0 once Erin's chain runs through it.
    byte[] low = TestPki.cert("CN=Low CA", lowKey, SUB, subKey, Integer.MAX_VALUE, 365);
    assertEquals(-3, validate(TestPki.store(dir, root, "anchor", sub, "", low, ""),
        TestPki.cert("CN=Erin", userKey, "CN=Low CA", lowKey, null, 30)));
    assertEquals("6006", lastEvent());
  }

  @Test
  void signerChecksFollowDataAndExtensions() throws Exception {
    // marked invalid in the CA data
    CaCertificateStore store = TestPki.store(dir, root, "anchor", sub, "", signer, "invalid");
    X509Certificate listed = new X509Certificate(signer);
    // The signer is looked up in the store by issuer and serial number bytes, and that stored
    // instance is validated.
    listed = store.find(new CertSelector(listed.getIssuer(), listed.getSerialNumber().toByteArray()))[0];
    assertEquals(-3, validate(store, listed, new Date(), false, false));
    assertEquals("5000", lastEvent());

    // restriction extension
    Extension restriction = new Extension(new ASN1ObjectIdentifier("1.3.36.8.3.8"), false,
        new DERPrintableString("only for tests").getEncoded());
    assertEquals(-3, validate(trusted(), TestPki.cert("CN=Frank", userKey, SUB, subKey, null, 30, restriction)));
    assertEquals("5001", lastEvent());

    // qualified and secure signature device from the QC statements
    X509Certificate plain = new X509Certificate(signer);
    // The signer has no QC statements, so requiring a qualified certificate or a secure signature
    // device each fails on its own.
    assertEquals(-3, validate(trusted(), plain, new Date(), true, false));
    assertEquals("1010", lastEvent());
    assertEquals(-3, validate(trusted(), plain, new Date(), false, true));
    assertEquals("1040", lastEvent());
    // Two QC statements, each a sequence holding only a statement identifier; with both present
    // both requirements pass.
    Extension qcStatements = new Extension(Extension.qCStatements, false, new DERSequence(new DERSequence[] {
        new DERSequence(new ASN1ObjectIdentifier("0.4.0.1862.1.1")),
        new DERSequence(new ASN1ObjectIdentifier("0.4.0.1862.1.4"))}).getEncoded());
    X509Certificate qualified = new X509Certificate(TestPki.cert("CN=Grace", userKey, SUB, subKey, null, 30, qcStatements));
    assertEquals(1, validate(trusted(), qualified, new Date(), true, true));
  }
}
