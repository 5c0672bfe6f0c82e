/*
 * Builds signed test inputs from the card key and certificates under stubs/card: Bouncy Castle CMS
 * signatures, a minimal PDF whose signature field holds a detached one, and a CA data folder for
 * the card CA. pdf signs through cms, which reads each PEM key in addSigner. settings changes the
 * JVM-wide settings system property, which stays set for later tests in the same run.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signatures made with the simulated card's key and certificate (stubs/card), whose CA the test
 * CA data trusts.
 */
final class TestSignatures {
    /**
     * Resolved against the working directory, whose parent must hold stubs/card.
     */
    static final Path CARD = Path.of("../stubs/card").toAbsolutePath();

    static X509Certificate certificate(String file) throws Exception {
        return certificate(CARD.resolve(file));
    }

    static X509Certificate certificate(Path file) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(Files.newInputStream(file));
    }

    /** CA data with the card's CA as anchor, and settings that name it */
    static void settings(Path dir, boolean trusted) throws Exception {
        Path cadata = Files.createDirectories(dir.resolve("cadata"));
        Files.write(cadata.resolve("ca.der"), certificate("cardca.pem").getEncoded());
        // An empty value lists the CA certificate without marking it as anchor.
        Files.writeString(cadata.resolve("cadata.properties"), "ca.der=" + (trusted ? "anchor" : "") + "\n");
        // Properties.load reads a backslash as an escape, so Windows paths are written with
        // slashes.
        Files.writeString(dir.resolve("settings.properties"), "caData=" + cadata.toString().replace('\\', '/') + "\n");
        System.setProperty("settings", dir.resolve("settings.properties").toString());
    }

    static byte[] cms(byte[] content, Date signingTime, boolean encapsulate) throws Exception {
        return cms(content, signingTime, encapsulate, CARD.resolve("card-key.pem"), certificate("card-cert.pem"));
    }

    /** a CMS signature with the SHA-256 RSA signers (key file, certificate, key file, ...) and their certificates; a certificate without key file is only added */
    static byte[] cms(byte[] content, Date signingTime, boolean encapsulate, Object... signers) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // Signers come in pairs (key path, certificate). An odd count fails on signers[i + 1], and
        // a null key path only adds the certificate.
        for (int i = 0; i < signers.length; i += 2) {
            X509Certificate certificate = (X509Certificate) signers[i + 1];
            if (signers[i] != null) addSigner(generator, (Path) signers[i], certificate, signingTime);
            generator.addCertificates(new JcaCertStore(java.util.List.of(certificate)));
        }
        // With encapsulate false the content is left out: a detached signature that a verifier
        // must pair with the same bytes.
        return generator.generate(new CMSProcessableByteArray(content), encapsulate).getEncoded("DER");
    }

    private static void addSigner(CMSSignedDataGenerator generator, Path keyFile, X509Certificate certificate, Date signingTime) throws Exception {
        // Strips the armor lines and whitespace to leave the Base64 body, which must be
        // unencrypted PKCS#8 for PKCS8EncodedKeySpec.
        String pem = Files.readString(keyFile).replaceAll("-----[A-Z ]+-----|\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime))));
        // The default generator keeps this signingTime and adds content type and message digest,
        // so every signer carries the given time.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(key), certificate));
    }

    /** a one-page PDF with a signed signature field, and with <code>changed</code> a revision added after signing */
    static byte[] pdf(boolean changed) throws Exception {
        String placeholder = "0".repeat(8192);
        String head = "%PDF-1.7\n1 0 obj\n<< /Type /Catalog /AcroForm << /Fields [2 0 R] >> >>\nendobj\n"
                + "2 0 obj\n<< /FT /Sig /T (Approval) /V 3 0 R >>\nendobj\n"
                + "3 0 obj\n<< /Type /Sig /ByteRange [0 0000000000 0000000000 0000000000] /Contents <" + placeholder + "> >>\nendobj\n"
                + "trailer\n<< /Root 1 0 R >>\n%%EOF\n";
        // start is the index of '<' and end is just past '>', so ByteRange leaves out exactly the
        // bracketed hex contents.
        int start = head.indexOf("/Contents <") + 10, end = start + placeholder.length() + 2;
        // Each %010d field is ten digits, like the zeros it replaces, so the length and the
        // offsets stay valid. For example, start 150 gives 0000000150.
        head = head.replace("0 0000000000 0000000000 0000000000",
                String.format("0 %010d %010d %010d", start, end, head.length() - end));
        // ISO-8859-1 has one byte per char, so string indexes equal byte offsets.
        byte[] bytes = head.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.write(bytes, 0, start);
        signed.write(bytes, end, bytes.length - end);
        String hex = HexUtils.encode(cms(signed.toByteArray(), new Date(), false));
        // Padding with the remaining zeros keeps every offset. A CMS over 4096 bytes gives more
        // than 8192 hex digits, and substring throws.
        String pdf = head.substring(0, start + 1) + hex + placeholder.substring(hex.length()) + head.substring(end - 1);
        // The revision lies after the last signed byte, so the signature no longer covers the
        // whole file.
        if (changed) pdf += "4 0 obj\n<< /Note (added later) >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n";
        return pdf.getBytes(StandardCharsets.ISO_8859_1);
    }
}
