package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

import welroren.secsignerext.CertificateChainValidator;
import welroren.secsignerext.X509Certificate;

/**
 * Reads the signer certificate and the signing time of a CMS signature or of a time stamp token.
 */
public class SignatureParser {
    private final SignatureContainer container;

    public SignatureParser(InputStream in) throws ParseException, IOException {
        container = new SignatureContainer(in.readAllBytes(), null);
    }

    public SignatureParser(SignatureBlock block) throws ParseException {
        container = new SignatureContainer(block.getEncoded(), null);
    }

    /**
     * @return the certificate of the first signer.
     */
    public X509Certificate getSignerCertificate() throws ParseException {
        return container.getSignerCertificate(0);
    }

    /**
     * Validates a time stamp token: its imprint of the data (or the given hash), its signature, its
     * time no later than the date plus the skew, and its signer's chain at the date, whose
     * certificates go to <code>certificates</code>. Revocation data of the chain is not looked up:
     * the URL and response lists stay as they are.
     *
     * @return <code>true</code> if all holds; <code>false</code> also for a signature that is no time stamp.
     */
    public boolean validateTimestamp(byte[] data, byte[] hash, Date date, CertificateChainValidator validator, Vector<String> crlUrls,
            Vector<String> ocspUrls, Vector certificates, Vector ocspResponses, int skewSeconds, boolean addCrls,
            boolean qualified) {
        try {
            TimeStampToken token = new TimeStampToken(container.cms);
            byte[] imprint = hash;
            if (imprint == null && data != null) {
                DigestCalculator digest = new JcaDigestCalculatorProviderBuilder().build().get(token.getTimeStampInfo().getHashAlgorithm());
                digest.getOutputStream().write(data);
                imprint = digest.getDigest();
            }
            if (imprint == null || !Arrays.equals(imprint, token.getTimeStampInfo().getMessageImprintDigest())) return false;
            X509Certificate signer = getSignerCertificate();
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(signer.getEncoded())));
            if (token.getTimeStampInfo().getGenTime().getTime() > date.getTime() + skewSeconds * 1000L) return false;
            return validator.validateChain(signer, date, new Vector<String>(), new Vector<String>(), certificates, null,
                    false, false, qualified, false) == 1;
        } catch (Exception e) {
            Log.warn("The time stamp is not valid: " + e);
            return false;
        }
    }

    /**
     * @return the time of a time stamp token, else the signing time the first signer states, or
     *         <code>null</code>.
     */
    public Date getSigningTime() throws ParseException {
        CMSSignedData cms = container.cms;
        if (PKCSObjectIdentifiers.id_ct_TSTInfo.getId().equals(cms.getSignedContentTypeOID())) {
            try {
                return new TimeStampToken(cms).getTimeStampInfo().getGenTime();
            } catch (TSPException | IOException e) {
                throw new ParseException("Bad time stamp: " + e.getMessage(), 0);
            }
        }
        return container.getSigningTime(0);
    }
}
