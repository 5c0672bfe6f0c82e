package welroren.secsignersigg;

import java.util.Date;
import java.util.List;

import welroren.secsignerext.MessageCatalog;
import welroren.secsignerext.X509Certificate;

/**
 * The result of verifying one signer: the status (1 valid, 2 signature value wrong, -2 chain not
 * valid or not trusted, 3 certificate not valid at the signing time, 5 plain signature that cannot
 * be checked, 7 raw signature whose certificate is valid, 11 certificate valid, 12 certificate not
 * valid), the certificate validity, the trust level and the chain messages.
 */
public class VerificationResult {
    private final int status;
    private final CertificateValidity validity;
    private final Integer trustLevel;
    private final List<String> messages;
    private final List<String> chainInfos;
    private final X509Certificate signer;
    private final Date signingTime;

    public VerificationResult(int status, CertificateValidity validity, Integer trustLevel, List<String> messages,
            List<String> chainInfos, X509Certificate signer, Date signingTime) {
        this.status = status;
        this.validity = validity;
        this.trustLevel = trustLevel;
        this.messages = messages;
        this.chainInfos = chainInfos;
        this.signer = signer;
        this.signingTime = signingTime;
    }

    public int getStatus() {
        return status;
    }

    /**
     * @return the text of an error status; this model reports none.
     */
    public String getErrorText() {
        return null;
    }

    public CertificateValidity getValidity() {
        return validity;
    }

    public Integer getTrustLevel() {
        return trustLevel;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getChainInfos() {
        return chainInfos;
    }

    public X509Certificate getSigner() {
        return signer;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    public String getStatusText() {
        int[][] texts = {{1, 10250015}, {2, 10250016}, {-2, 10250017}, {3, 10250023}, {5, 10250029}, {7, 10250040},
            {11, 10250044}, {12, 10250046}};
        for (int[] text : texts) {
            if (text[0] == status) return MessageCatalog.getMessage(text[1]);
        }
        return MessageCatalog.getMessage(10250033);
    }
}
