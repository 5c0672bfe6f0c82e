package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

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
