package welroren.secsignerext;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test certificates and CA data folders, made with BouncyCastle.
 */
final class TestPki {
  static final long DAY = 24L * 3600 * 1000;
  private static long serial = 1000;

  static KeyPair key() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    return generator.generateKeyPair();
  }

  /**
   * A certificate valid from yesterday for the given days, with a subject key identifier and an
   * authority key identifier of the issuer key (unless <code>extra</code> holds one).
   *
   * @param pathLen <code>null</code>: no basic constraints; <code>Integer.MAX_VALUE</code>: CA without path length
   */
  static byte[] cert(String subject, KeyPair subjectKey, String issuer, KeyPair issuerKey, Integer pathLen, int days,
      Extension... extra) throws Exception {
    long now = System.currentTimeMillis();
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial++),
        new Date(now - DAY), new Date(now + days * DAY), new X500Name(subject), subjectKey.getPublic());
    JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
    if (pathLen != null) {
      b.addExtension(Extension.basicConstraints, true,
          pathLen == Integer.MAX_VALUE ? new BasicConstraints(true) : new BasicConstraints(pathLen));
    }
    b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(subjectKey.getPublic()));
    boolean ownAuthorityKey = false;
    for (Extension e : extra) {
      b.addExtension(e);
      ownAuthorityKey |= e.getExtnId().equals(Extension.authorityKeyIdentifier);
    }
    if (!ownAuthorityKey) {
      b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuerKey.getPublic()));
    }
    return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey.getPrivate())).getEncoded();
  }

  /**
   * Writes a CA data folder (trust centre 1 "Test Trust") and loads it.
   *
   * @param certAndFlags pairs of DER certificate and its flags
   */
  static CaCertificateStore store(Path dir, Object... certAndFlags) throws Exception {
    StringBuilder data = new StringBuilder("trustcenter.1=Test Trust\n");
    for (int i = 0; i < certAndFlags.length; i += 2) {
      Files.write(dir.resolve("c" + i + ".der"), (byte[])certAndFlags[i]);
      data.append("c" + i + ".der=" + certAndFlags[i + 1] + "\n");
    }
    Files.writeString(dir.resolve("cadata.properties"), data);
    return CaCertificateStore.load(dir.toFile());
  }
}
