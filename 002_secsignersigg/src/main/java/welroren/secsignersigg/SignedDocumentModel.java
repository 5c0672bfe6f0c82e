package welroren.secsignersigg;

import java.text.ParseException;
import java.util.List;

import welroren.secsignerext.CertificateChainValidator;
import welroren.secsignerext.X509Certificate;

/**
 * The model of signed files given to the program.
 */
public class SignedDocumentModel extends DocumentModel {
    private final boolean saveAll;

    public SignedDocumentModel(CertificateChainValidator validator, List<SignatureRecord> documents, boolean saveAll) {
        super(validator, documents);
        this.saveAll = saveAll;
    }

    public SignedDocumentModel(CertificateChainValidator validator, String signatureUrl, byte[] rawSignature,
            byte[] plainSignature, X509Certificate[] certificates) {
        super(validator, signatureUrl, rawSignature, plainSignature, certificates);
        saveAll = false;
    }

    /**
     * @return <code>true</code> once a new signature was loaded.
     */
    public boolean wasReloaded() {
        return reloaded;
    }

    /**
     * @return the document's path, or for a signature with its content inside the signature's path
     *         without its extension.
     */
    public String getDocumentName() {
        String url = getSignatureUrl();
        return url == null || url.lastIndexOf('.') < 1 ? url : url.substring(0, url.lastIndexOf('.'));
    }

    public void setSignatureName(String name) {
        currentRecord().setSignatureName(name);
    }

    /**
     * Whether the overview lists documents without signature: the files given all are signed, so
     * there are none to show or hide.
     */
    public void setShowUnsigned(boolean showUnsigned) {
    }

    /**
     * @return <code>true</code> if the current document has several signers to step through.
     */
    public boolean hasSignerNavigation() {
        try {
            return getSignatureContainer() != null && getSignatureContainer().getSignerCount() > 1;
        } catch (ParseException e) {
            return false;
        }
    }

    public boolean isSaveAll() {
        return saveAll;
    }

    /**
     * @return an extra text of the document; signed files carry none.
     */
    public String getExtraInfo() {
        return null;
    }
}
