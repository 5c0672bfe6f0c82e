/*
 * Parses CMS SignedData with Bouncy Castle and answers questions about each signer, chosen by its
 * index in the signer list. The constructor collects the certificates the signature carries, and
 * addCertificate can add more. getSignerCertificate, and through it verifySignature and
 * getSignerDetails, searches this shared list, as does getIssuerCertificates. For a detached
 * signature, the content passed in is the data the signature value is checked against.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

import welroren.secsignerext.X509Certificate;

/**
 * A CMS signature (SignedData) with its signers and certificates; the signed content is given
 * beside it for a detached signature.
 */
public class SignatureContainer {
    final CMSSignedData cms;
    /** the signed content, <code>null</code> if it is not known */
    protected byte[] content;
    private final List<SignerInformation> signers;
    private final ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();

    public SignatureContainer(byte[] signature, byte[] content) throws ParseException {
        try {
            // With content, the signature is read as detached and the given bytes become its
            // signed data; with null, the signature must carry its own content.
            cms = content == null ? new CMSSignedData(signature)
                    : new CMSSignedData(new CMSProcessableByteArray(content), signature);
            // getMatches(null) selects every certificate in the signature's store.
            for (X509CertificateHolder holder : cms.getCertificates().getMatches(null)) {
                certificates.add(new X509Certificate(holder.getEncoded()));
            }
        } catch (CMSException | IOException | RuntimeException e) {
            // Runtime exceptions from malformed input are caught too, so every parse failure
            // reaches the caller as one ParseException at offset 0.
            throw new ParseException("Not a CMS signature: " + e.getMessage(), 0);
        }
        this.content = content;
        // Held as a list so that signers can be addressed by a fixed index in all later calls.
        signers = new ArrayList<SignerInformation>(cms.getSignerInfos().getSigners());
    }

    /**
     * @return a text if the signature locks the document against further signatures, else <code>null</code>.
     */
    public String getLockInfo() {
        return null;
    }

    public int getSignerCount() {
        return signers.size();
    }

    /**
     * @return the name the signature gives itself, <code>null</code> for a CMS signature.
     */
    public String getSignatureName(int signer) {
        return null;
    }

    public byte[] getContent() {
        return content;
    }

    public void addCertificate(X509Certificate certificate) {
        // A certificate equal to one already present is not added twice.
        if (!certificates.contains(certificate)) certificates.add(certificate);
    }

    public X509Certificate getSignerCertificate(int signer) throws ParseException {
        try {
            // Returns the first certificate that matches the signer's SignerId; if none matches,
            // the ParseException below is thrown.
            for (X509Certificate certificate : certificates) {
                if (signers.get(signer).getSID().match(new X509CertificateHolder(certificate.getEncoded()))) return certificate;
            }
        } catch (IOException e) {
            throw new ParseException(e.getMessage(), 0);
        }
        throw new ParseException("The signature holds no certificate of signer " + signer, 0);
    }

    private Attribute attribute(int signer, boolean signed, String oid) {
        AttributeTable table = signed ? signers.get(signer).getSignedAttributes() : signers.get(signer).getUnsignedAttributes();
        // A signer with no attributes of the requested kind has a null table, which yields null,
        // as a missing attribute does.
        return table == null ? null : table.get(new org.bouncycastle.asn1.ASN1ObjectIdentifier(oid));
    }

    /**
     * @return the time stamp tokens of the signer, <code>null</code> if it has none.
     */
    public SignatureBlock[] getSignatureBlocks(int signer) {
        // Time stamp tokens are unsigned attributes, and each value of the attribute becomes one
        // block.
        Attribute stamps = attribute(signer, false, PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId());
        if (stamps == null) return null;
        ASN1Encodable[] values = stamps.getAttributeValues();
        SignatureBlock[] blocks = new SignatureBlock[values.length];
        try {
            for (int i = 0; i < values.length; i++) blocks[i] = new SignatureBlock(values[i].toASN1Primitive().getEncoded());
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot encode a time stamp of the signature", e);
        }
        return blocks;
    }

    /**
     * @return the signing time the signer states, <code>null</code> if it states none.
     */
    public Date getSigningTime(int signer) throws ParseException {
        Attribute time = attribute(signer, true, CMSAttributes.signingTime.getId());
        try {
            // Only the first value of the attribute is read; a value Time cannot turn into a date
            // becomes a ParseException.
            return time == null ? null : Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate();
        } catch (IllegalArgumentException e) {
            throw new ParseException("Bad signing time: " + e.getMessage(), 0);
        }
    }

    /**
     * @return <code>true</code> if the signature value of the signer verifies over the content.
     */
    public boolean verifySignature(int signer) {
        // Any failure, including a missing signer certificate, is logged and reported as false
        // rather than thrown.
        try {
            // verified with the key alone: the certificate's validity is the chain validation's part
            X509CertificateHolder holder = new X509CertificateHolder(getSignerCertificate(signer).getEncoded());
            return signers.get(signer).verify(new JcaSimpleSignerInfoVerifierBuilder()
                    .build(new JcaX509CertificateConverter().getCertificate(holder).getPublicKey()));
        } catch (ParseException | IOException | CMSException | OperatorCreationException | java.security.cert.CertificateException e) {
            Log.warn("Signature of signer " + signer + " does not verify: " + e.getMessage());
            return false;
        }
    }

    /**
     * @return the signature value of the signer, which a signature time stamp covers.
     */
    public byte[] getSignatureValue(int signer) {
        return signers.get(signer).getSignature();
    }

    /**
     * @return rows that describe the signer.
     */
    public String[] getSignerDetails(int signer) throws ParseException {
        Date time = getSigningTime(signer);
        // A signing time that is missing shows as "-" in the rows passed to CertificateText.
        return CertificateText.describe(getSignerCertificate(signer), new String[] {
            "Digest algorithm: " + signers.get(signer).getDigestAlgOID(),
            "Signing time: " + (time == null ? "-" : time)});
    }

    /**
     * @return the certificates of the signature that lead from the certificate's issuer upward.
     */
    public Enumeration<X509Certificate> getIssuerCertificates(X509Certificate certificate, int signer) {
        Vector<X509Certificate> chain = new Vector<X509Certificate>();
        // Climbs one issuer at a time, taking the last certificate whose subject equals the
        // current issuer, but never one already in the chain or the start certificate. For leaf,
        // CA and root this yields CA and then root; the root's issuer is the root itself, already
        // in the chain, so next becomes null and the walk stops.
        for (X509Certificate current = certificate; current != null; ) {
            X509Certificate next = null;
            for (X509Certificate candidate : certificates) {
                if (candidate.getSubject().equals(current.getIssuer()) && !chain.contains(candidate) && !candidate.equals(certificate)) {
                    next = candidate;
                }
            }
            if (next != null) chain.add(next);
            current = next;
        }
        return chain.elements();
    }

    public String toString() {
        // Signer numbers in this text start at 1, while the indices the other methods take start
        // at 0.
        StringBuilder text = new StringBuilder("CMS signature (" + cms.getSignedContentTypeOID() + ") with "
                + signers.size() + " signer(s), " + certificates.size() + " certificate(s)\n");
        for (int i = 0; i < signers.size(); i++) {
            text.append("\nSigner ").append(i + 1).append(":\n");
            try {
                for (String row : getSignerDetails(i)) text.append("  ").append(row).append('\n');
            } catch (ParseException e) {
                text.append("  ").append(e.getMessage()).append('\n');
            }
        }
        return text.toString();
    }
}
