package welroren.secsignersigg;

import java.util.List;

import welroren.secsignerext.CertificateChainValidator;

/**
 * A model whose caller ends the run itself: the dialog finishes in place instead of completing
 * the verification.
 */
public class ControlledDocumentModel extends SignedDocumentModel {
    public ControlledDocumentModel(CertificateChainValidator validator, List<SignatureRecord> documents) {
        super(validator, documents, false);
    }
}
